/*
 * Lets a user fill in a registration record for one customer and send it to the server. The
 * customer comes from saved state or the launching intent, and the time field is filled from a
 * shared Calendar that the date/time dialog edits. On submit the form fields go into a
 * ScaleRegister, which is written as a single-element XML file in the customer directory, then
 * read back and POSTed as text/xml to a URL built from stored preferences. A SUCCESS retcode in
 * the reply marks the customer as scaled, saves it and closes the screen with RESULT_OK; other
 * outcomes only show a toast.
 */
package com.renlalio.cloudlibrary.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.ScaleRegister;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.XmlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 面积测绘登记.
 */
public class ScaleRegistrationActivity extends BaseActivity {
	
	/**
	 * Loaded in restoreState; its id goes into the URL, the XML id attribute and the file name,
	 * and its status is changed and saved after a successful upload.
	 */
	private Customer customer;
	
	private EditText timeEdit;
	private EditText hxfEdit;
	private EditText hxtEdit;
	private EditText hxwEdit;
	private EditText hxcEdit;
	private EditText hxOtherEdit;
	private EditText areaEdit;
	private EditText cmtEdit;
	private Spinner lcxzSpinner;
	private Button submitButton;
	
	/**
	 * Holds the chosen date and time; it starts at the moment the activity object is created, is
	 * changed by the picker dialog and is formatted into timeEdit.
	 */
	private Calendar calendar = Calendar.getInstance(Locale.CHINA);
	
	/**
	 * Builds a dialog seeded from calendar. The change listeners write into calendar while the
	 * user scrolls, so those changes stay in calendar even when Cancel is pressed; only Confirm
	 * reformats the text field.
	 */
	private void showDateTimePicker() {
		@SuppressLint("InflateParams")
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_date_time_picker, null);
		final DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker)view.findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
			}
		});
		
		DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			}
		};
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DAY_OF_MONTH), onDateChangedListener);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.select_time))
			.setView(view)
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing focus makes the pickers take any value typed into their fields
					// before the getters below read them.
					datePicker.clearFocus();
					timePicker.clearFocus();
					calendar.set(Calendar.YEAR, datePicker.getYear());
					calendar.set(Calendar.MONTH, datePicker.getMonth());
					calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
					calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
					// Copies the calendar value just set into the time field.
					setTimeToNow();
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}
	
	/**
	 * Reads back the XML file written by writeRegisterXml and POSTs its text as UTF-8 text/xml. If
	 * the text read back is empty, nothing is sent and nothing is shown. The handler shows a
	 * loading indicator from start to finish of the request.
	 */
	private void uploadRegistration(String url, String filePath) {
		String xmlString = FileTextUtils.readFileText(filePath);
		if(!TextUtils.isEmpty(xmlString)) {
			HttpClient httpClient = new HttpClient();
			StringEntity entity = null;
			try {
				entity = new StringEntity(xmlString, "UTF-8");
			} catch (UnsupportedCharsetException e) {
			}
			httpClient.post("RoomListActivity", url, entity, "text/xml;charset=utf-8", new StringMessageHandler() {
				
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					// An Unauthorized error message sends the user through ActivityRouter's
					// restart path instead of the generic failure toast.
					if("Unauthorized".equals(error.getLocalizedMessage())) {
						ActivityRouter.showMessageAndRestart(ScaleRegistrationActivity.this);
						return;
					}
					showToast(R.string.scale_register_request_failed, Toast.LENGTH_LONG);
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
					hideLoading();
				}
				
				@Override
				public void onStart() {
					super.onStart();
					showLoading();
				}

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					try {
						// The reply is XML; after conversion the code expects an object with a
						// mobileapi member that holds retcode.
						JSONObject result = XmlUtil.xml2JSON(content);
						if(result != null && result.has("mobileapi")) {
							JSONObject msgJsonObject = result.getJSONObject("mobileapi");
							if(msgJsonObject.has("retcode")) {
								Object retcode = msgJsonObject.get("retcode");
								// Only the exact string SUCCESS counts; any other retcode gives
								// the failed toast. A reply without mobileapi or retcode, or one
								// that throws while parsing, falls through to the response-error
								// toast below.
								if("SUCCESS".equals(retcode)) {
									customer.setCstatus(getString(R.string.customer_status_scaled));
									CustomerDao.updateCustomer(customer);
									showToast(R.string.scale_register_success, Toast.LENGTH_LONG);
									// RESULT_OK tells the caller that the customer's status has
									// changed.
									setResult(Activity.RESULT_OK);
									finish();
								} else {
									showToast(R.string.scale_register_failed, Toast.LENGTH_LONG);
								}
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					showToast(R.string.scale_register_response_error, Toast.LENGTH_LONG);
				}
			});
		}
	}
	
	/**
	 * Collects the form into a ScaleRegister, writes it to the customer directory as
	 * <cid>_register.xml, and uploads that file only if the write succeeded.
	 */
	private void submitRegistration() {

		PreferenceStore sp = PreferenceStore.get();
		String userName = sp.getString("userName", "");
		String userToken = sp.getString("userToken", "");
		String urlFormat = sp.getString(ConfigKeys.urlLcdj, "");
		// The configured pattern takes three string arguments in this order: user name, token,
		// customer id; a missing preference becomes an empty string.
		String url = String.format(urlFormat, userName, userToken, customer.getCid());
		
		ScaleRegister scaleRegister = new ScaleRegister();
		scaleRegister.setId(customer.getCid());
		scaleRegister.setArea(areaEdit.getText().toString());
		scaleRegister.setHxf(hxfEdit.getText().toString());
		scaleRegister.setHxt(hxtEdit.getText().toString());
		scaleRegister.setHxw(hxwEdit.getText().toString());
		scaleRegister.setHxc(hxcEdit.getText().toString());
		scaleRegister.setHxOther(hxOtherEdit.getText().toString());
		scaleRegister.setCmt(cmtEdit.getText().toString());
		// The selected item is one of the two labels added in initData.
		scaleRegister.setLcxz(lcxzSpinner.getSelectedItem().toString());
		String time = timeEdit.getText().toString();
		// The time text is sliced at the fixed positions of the yyyy-MM-dd HH:mm layout:
		// characters 0–9 are the date, 11–12 the hour and 14–15 the minute, so LC1, LC2 and LC3
		// get date, hour and minute.
		scaleRegister.setLC1(time.substring(0, 10));
		scaleRegister.setLC2(time.substring(11, 13));
		scaleRegister.setLC3(time.substring(14, 16));
		
		String filePath = LocalPaths.getCustomerDir() + File.separator + 
				customer.getCid() + "_register.xml";
		if(writeRegisterXml(scaleRegister, filePath)) {
			uploadRegistration(url, filePath);
		}
	}
	
	/**
	 * Formats calendar, not the system clock, as yyyy-MM-dd HH:mm into timeEdit;
	 * submitRegistration's substrings depend on that layout.
	 */
	private void setTimeToNow() {
		if(timeEdit != null) {
			@SuppressLint("SimpleDateFormat")
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			timeEdit.setText(df.format(calendar.getTime()));
		}
	}
	
	/**
	 * Writes one lcregister element whose attributes carry every ScaleRegister field, in UTF-8
	 * with a standalone declaration, replacing any earlier file at the same path. Returns false if
	 * any step throws, which stops submitRegistration from uploading.
	 */
	private boolean writeRegisterXml(ScaleRegister r, String filePath) {
		try {
			File xmlFile = new File(filePath);
			FileOutputStream fos = new FileOutputStream(xmlFile);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter  bw = new BufferedWriter (osw);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(bw);
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "lcregister");
			serializer.attribute(null, "id", r.getId());
			serializer.attribute(null, "LC1", r.getLC1());
			serializer.attribute(null, "LC2", r.getLC2());
			serializer.attribute(null, "LC3", r.getLC3());
			serializer.attribute(null, "area", r.getArea());
			serializer.attribute(null, "hxf", r.getHxf());
			serializer.attribute(null, "hxt", r.getHxt());
			serializer.attribute(null, "hxw", r.getHxw());
			serializer.attribute(null, "hxc", r.getHxc());
			serializer.attribute(null, "hxother", r.getHxOther());
			serializer.attribute(null, "lcxz", r.getLcxz());
			serializer.attribute(null, "cmt", r.getCmt());
			serializer.endTag(null, "lcregister");
			serializer.endDocument();
			bw.flush();
			bw.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Shows the starting calendar time and fills the spinner with the two lcxz labels; it uses
	 * timeEdit and lcxzSpinner, so initViews must already have found those views.
	 */
	@Override
	protected void initData(Intent intent) {
		super.initData(intent);
		@SuppressLint("SimpleDateFormat")
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		timeEdit.setText(df.format(calendar.getTime()));
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.lcxz_first_option));
		list.add(getString(R.string.lcxz_second_option));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lcxzSpinner.setAdapter(adapter);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_scale_registration);
		timeEdit = (EditText)findViewById(R.id.scale_time_edit);
		hxfEdit = (EditText)findViewById(R.id.scale_hxf_edit);
		hxtEdit = (EditText)findViewById(R.id.scale_hxt_edit);
		hxwEdit = (EditText)findViewById(R.id.scale_hxw_edit);
		hxcEdit = (EditText)findViewById(R.id.scale_hxc_edit);
		hxOtherEdit = (EditText)findViewById(R.id.scale_hx_other_edit);
		areaEdit = (EditText)findViewById(R.id.scale_area_edit);
		cmtEdit = (EditText)findViewById(R.id.scale_cmt_edit);
		lcxzSpinner = (Spinner)findViewById(R.id.scale_lcxz_spinner);
		submitButton = (Button)findViewById(R.id.btn_submit);
	}
	
	/**
	 * Saved state wins over the intent, so a recreated screen keeps the same customer.
	 */
	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		if(savedInstanceState != null) {
			customer = (Customer)savedInstanceState.getSerializable("customer");
		} else {
			customer = (Customer)getIntent().getSerializableExtra("customer");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only customer is saved here.
		outState.putSerializable("customer", customer);
	}

	/**
	 * Tapping the time field opens the picker, and the submit button runs submitRegistration.
	 */
	@Override
	protected void bindListeners() {
		super.bindListeners();
		timeEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDateTimePicker();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitRegistration();
			}
		});
	}
}
