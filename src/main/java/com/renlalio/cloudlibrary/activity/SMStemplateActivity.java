/*
 * Fills SMS texts from string-resource templates with data about one customer and the signed-in
 * user, and hands each text to AppUtils.sendSms for the customer's phone number. initParams takes
 * the customer from saved state or the intent. initData derives the name, the sex value, the visit
 * day and hour, the user name and the brand name from the customer and from preferences. Each
 * button in initEvents formats one template and sends it. The sex field is shared: the visit-time
 * button rewrites it, and templates used later get the rewritten value.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.DateFormatUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class SMStemplateActivity extends BaseActivity {
	
	private Customer customer;
	
	private String customerName;
	private Date ctime;
	private int day;
	private int hour;
	private String username;
	private String brandName;
	private String sex;
	/**
	 * Fixed fill-ins for the placeholders template; nothing changes them.
	 */
	private String placeholderFirst = "XXX";
	private String placeholderSecond = "XXX";
	
	private void sendSms(String content) {
		try {
			// When no app can take the send request, the exception is caught and the user sees a
			// toast instead of a crash.
			AppUtils.sendSms(this, customer.getCtel(), content);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			showToastRes(R.string.smsAppNotFound);
		}
	}

	@Override
	protected void initData(Intent intent) {
		super.initData(intent);
		customerName = customer.getCname();
		// A null sex becomes "", which the visit-time button keeps as "".
		sex = customer.getCsex() == null ? "" : customer.getCsex();
		try {
			// On a parse failure day and hour stay 0, and the templates print those zeros. getDate
			// and getHours give the day of month (1 to 31) and the hour (0 to 23) in the device's
			// time zone.
			ctime = DateFormatUtil.parseToDate(customer.getCtime(), "yyyy-MM-dd HH:mm:ss");
			day = ctime.getDate();
			hour = ctime.getHours();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Falls back to "XX" when no user name is stored.
		username = PreferenceStore.get().getStringValue("usernm", "XX");
				
		String b = PreferenceStore.get().getStringValue("userBrand", "");
		// Brand codes are compared ignoring case, and any other code leaves the brand name empty
		// in the templates.
		if (b.equalsIgnoreCase("SP")) {
			brandName = this.getString(R.string.brandNameSp);
		} else if (b.equalsIgnoreCase("WY")) {
			brandName = this.getString(R.string.brandNameWy);
		} else {
			brandName = "";
		}
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activitySmsTemplate);
	}

	@Override
	protected void initParams(Bundle savedInstanceState) {
		super.initParams(savedInstanceState);
		if (savedInstanceState != null) {
			customer = (Customer) savedInstanceState.getSerializable("customer");
		} else {
			Intent intent = getIntent();
			customer = (Customer) intent.getSerializableExtra("customer");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The whole customer is saved so that initParams can restore it after recreation without
		// the intent.
		outState.putSerializable("customer", customer);
	}

	@Override
	protected void initEvents() {
		super.initEvents();
		((Button) findViewById(R.id.smsVisitTimeButton)).setOnClickListener(
				new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Maps "男" and "女" to their titles, keeps a title already mapped, and maps anything
				// else to "". The result is stored back into sex, which the other templates also read.
				if ("男".equals(sex)) {
					sex = getString(R.string.maleTitle);
				} else if ("女".equals(sex)) {
					sex = getString(R.string.femaleTitle);
				} else if (!getString(R.string.maleTitle).equals(sex)
						&& !getString(R.string.femaleTitle).equals(sex)) {
					sex = "";
				}
				String content = SMStemplateActivity.this.getString(
						R.string.smsTemplateVisitTime,
						customerName,
						sex,
						username,
						day,
						hour,
						brandName
						);
				sendSms(content);
			}
		});
		((Button) findViewById(R.id.smsFixedFirstButton)).setOnClickListener(
				new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The three fixed templates take no arguments, so their text never depends on the
				// customer.
				String content = SMStemplateActivity.this.getString(
						R.string.smsTemplateFixedFirst
						);
				sendSms(content);
			}
		});
		((Button) findViewById(R.id.smsFixedSecondButton)).setOnClickListener(
				new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content = SMStemplateActivity.this.getString(
						R.string.smsTemplateFixedSecond
						);
				sendSms(content);
			}
		});
		((Button) findViewById(R.id.smsFixedThirdButton)).setOnClickListener(
				new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content = SMStemplateActivity.this.getString(
						R.string.smsTemplateFixedThird
						);
				sendSms(content);
			}
		});
		((Button) findViewById(R.id.smsDayButton)).setOnClickListener(
				new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the day of the customer's ctime, not today's date.
				String content = SMStemplateActivity.this.getString(
						R.string.smsTemplateDay,
						day
						);
				sendSms(content);
			}
		});
		((Button) findViewById(R.id.smsPlaceholdersButton)).setOnClickListener(
				new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses sex as it stands: until the visit-time button has been pressed it is the
				// raw stored value, not a title.
				String content = SMStemplateActivity.this.getString(
						R.string.smsTemplatePlaceholders,
						customerName,
						sex,
						placeholderFirst,
						placeholderSecond
						);
				sendSms(content);
			}
		});
		((Button) findViewById(R.id.smsDateButton)).setOnClickListener(
				new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adds four days to today and takes the day of month as a bare number, e.g. the
				// 10th gives "14". The same value fills two placeholders.
				Calendar target = Calendar.getInstance();
				target.add(Calendar.DAY_OF_MONTH, 4);
				String adate = String.valueOf(
						target.get(Calendar.DAY_OF_MONTH));
				String content = SMStemplateActivity.this.getString(
						R.string.smsTemplateDate,
						customerName,
						sex,
						adate,
						adate,
						username,
						brandName
						);
				sendSms(content);
			}
		});
		((Button) findViewById(R.id.smsGreetingButton)).setOnClickListener(
				new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Takes sex the same way as the placeholders template.
				String content = SMStemplateActivity.this.getString(
						R.string.smsTemplateGreeting,
						customerName,
						sex
						);
				sendSms(content);
			}
		});
	}

}
