/*
 * Lets the user tag one room of one customer and saves the choices as an XML file in that room's
 * folder. initParams takes the customer id, room id and temp flag from saved state or the intent.
 * initData needs those ids and the views bound in initView: it builds the option lists, reads any
 * earlier file, and adds one radio button per option with earlier picks checked. The header's save
 * action calls saveTags, which reads the checked buttons back, writes the file and finishes with
 * RESULT_OK; room-type tags are stored by name, the other three groups by id.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.MarkRenderer;
import com.renlalio.cloudlibrary.customview.FlowRadioGroup;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.entity.RoomLabel;
import com.renlalio.common.PreferenceStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class RoomTagActivity extends BaseActivity {
	
	public final String logTag = RoomTagActivity.class.getSimpleName();
	
	/**
	 * Holds option names under "r", "p", "s" and "m", and for the last three a parallel id array
	 * under the same key plus "_id". Index i of a name array matches index i of its id array.
	 */
	private HashMap<String, String[]> optionsMap = new HashMap<String, String[]>();
	
	private EditText commentEdit;
	
	private FlowRadioGroup rTagGroup;
	private FlowRadioGroup pTagGroup;
	private FlowRadioGroup sTagGroup;
	private FlowRadioGroup mTagGroup;
	
	private String customerId;
	private String roomId;
	
	/**
	 * Full path of the tag file, set by loadOptions and read by both initData and saveTags.
	 */
	private String xmlPath;
	
	private int roomType;
	
	private boolean isTemp;
	
	/**
	 * 通过标签名称查找与之对应的id
	 */
	private String lookupId(String tagType, String tagName) {
		// Walks the name array for the type and returns the id at the same index, so a name found
		// at index 2 gives idArray[2]. It returns "" when no name matches, and saveTags then
		// leaves that group out of the file.
		String[] tagArray = optionsMap.get(tagType);
		String[] idArray = optionsMap.get(tagType + "_id");
		for (int i = 0; i < tagArray.length; i ++) {
			if (tagArray[i].equals(tagName)) {
				return idArray[i];
			}
		}
		return "";
	}
	
	/**
	 * Builds the room folder path, creates the folder if missing, and fills optionsMap. The intent
	 * argument is not read; roomType comes from getIntent().
	 */
	private void loadOptions(Intent i) {
		
		// roomType is not kept in saved state, so it is always parsed again from the intent extra;
		// a missing or non-numeric extra throws NumberFormatException.
		roomType = Integer.parseInt(getIntent().getStringExtra("roomType"));
		
		StringBuffer dir = new StringBuffer(LocalPaths.getRoomDir());
		// Temp clients use a different base folder; the rest of the path is the same.
		if (isTemp) {
			dir = new StringBuffer(LocalPaths.getTempClientDir());
		}
		dir.append("/");
		dir.append(customerId);
		dir.append("/");
		dir.append(roomId);
		String dirString = dir.toString();
		File dirFile = new File(dirString);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
		// The file sits inside the room folder and is named after the room: customer "c1" and room
		// "r9" give <base>/c1/r9/r9tag.xml.
		dir.append("/");
		dir.append(roomId);
		dir.append("tag.xml");
		xmlPath = dir.toString();
		
		String[] rTags = null;
		// Only room types 65 to 70 and 73 have tag lists. Any other value leaves rTags null, and
		// initData then hides the room-type section.
		switch(roomType) {
		case 65:
			rTags = this.getResources().getStringArray(R.array.roomTagsType65);
			break;
		case 66:
			rTags = this.getResources().getStringArray(R.array.roomTagsType66);
			break;
		case 67:
			rTags = this.getResources().getStringArray(R.array.roomTagsType67);
			break;
		case 68:
			rTags = this.getResources().getStringArray(R.array.roomTagsType68);
			break;
		case 69:
			rTags = this.getResources().getStringArray(R.array.roomTagsType69);
			break;
		case 70:
			rTags = this.getResources().getStringArray(R.array.roomTagsType70);
			break;
		case 73:
			rTags = this.getResources().getStringArray(R.array.roomTagsType73);
			break;
		}
		optionsMap.put("r", rTags);

		String[] tagArray = this.getResources().getStringArray(R.array.pTagNames);
		optionsMap.put("p", tagArray);
		tagArray = this.getResources().getStringArray(R.array.pTagIds);
		optionsMap.put("p_id", tagArray);
		tagArray = this.getResources().getStringArray(R.array.sTagNames);
		optionsMap.put("s", tagArray);
		tagArray = this.getResources().getStringArray(R.array.sTagIds);
		optionsMap.put("s_id", tagArray);
		// The brand preference defaults to "sp" and is compared ignoring case, so a missing value
		// picks the Sp lists.
		if (PreferenceStore.get().getStringValue("userBrand", "sp").equalsIgnoreCase("sp")) {
			tagArray = this.getResources().getStringArray(R.array.mTagNamesSp);
			optionsMap.put("m", tagArray);
			tagArray = this.getResources().getStringArray(R.array.mTagIdsSp);
			optionsMap.put("m_id", tagArray);
		} else {
			tagArray = this.getResources().getStringArray(R.array.mTagNamesOther);
			optionsMap.put("m", tagArray);
			tagArray = this.getResources().getStringArray(R.array.mTagIdsOther);
			optionsMap.put("m_id", tagArray);
		}
		
	}
	
	/**
	 * Exact, case-sensitive match; a null or empty list gives false.
	 */
	private boolean containsTag(String tagName, List<String> tagNames) {
		if (tagNames == null || tagNames.size() <= 0) {
			return false;
		}
		for (String name : tagNames) {
			if (name.equals(tagName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Lets the view tree handle the touch first, then on each press decides where focus goes. A
	 * press outside the comment box's screen rectangle hides the soft keyboard and clears the
	 * box's focus; a press inside gives it focus, and the edges count as inside. The return value
	 * is whatever the normal dispatch returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = super.dispatchTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			double x = event.getRawX();
			double y = event.getRawY();
			int[] location = new int[2];
			commentEdit.getLocationOnScreen(location);
			InputMethodManager imm = (InputMethodManager) 
					getSystemService(Context.INPUT_METHOD_SERVICE);
			if (x < location[0]
					|| x > (location[0] + commentEdit.getWidth())
					|| y < location [1]
					|| y > (location [1] + commentEdit.getHeight())) {
				// getCurrentFocus is null when no view has focus, and the keyboard is then left
				// alone.
				if (getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);
				}
				commentEdit.clearFocus();
			} else {
				commentEdit.requestFocus();
			}
		}
		
		return ret;
	}
	
	/**
	 * Only the three values read by initParams are saved; roomType and the tag lists are rebuilt
	 * from the intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cid", customerId);
		outState.putString("roomId", roomId);
		outState.putBoolean("isTemp", isTemp);
	}
	
	/**
	 * Copies the screen into a RoomLabel, overwrites the file at xmlPath, and closes the screen
	 * only after a successful write.
	 */
	protected void saveTags() {
		StatService.onEvent(this, "roomTag", customerId, 1);
		RoomLabel label = new RoomLabel();
		label.setTag_comment(commentEdit.getText() == null ? "" : commentEdit.getText().toString());
		// Room-type tags may have several checked buttons, and each one is kept by its displayed
		// text.
		if (rTagGroup.getChildCount() > 0) {
			for (int i = 0; i < rTagGroup.getChildCount(); i ++) {
				RadioButton button = (RadioButton) rTagGroup.getChildAt(i);
				if (button.isChecked()) {
					label.getTag_r().add(button.getText().toString());
				}
			}
		}
		// For the single-choice groups only the first checked button counts, and lookupId turns it
		// into its id.
		if (pTagGroup.getChildCount() > 0) {
			for (int i = 0; i < pTagGroup.getChildCount(); i ++) {
				RadioButton button = (RadioButton) pTagGroup.getChildAt(i);
				if (button.isChecked()) {
					label.setTag_p(lookupId("p", button.getText().toString()));
					break;
				}
			}
		}
		if (sTagGroup.getChildCount() > 0) {
			for (int i = 0; i < sTagGroup.getChildCount(); i ++) {
				RadioButton button = (RadioButton) sTagGroup.getChildAt(i);
				if (button.isChecked()) {
					label.setTag_s(lookupId("s", button.getText().toString()));
					break;
				}
			}
		}
		if (mTagGroup.getChildCount() > 0) {
			for (int i = 0; i < mTagGroup.getChildCount(); i ++) {
				RadioButton button = (RadioButton) mTagGroup.getChildAt(i);
				if (button.isChecked()) {
					label.setTag_m(lookupId("m", button.getText().toString()));
					break;
				}
			}
		}
		
		// 保存数据
		try {
			File fXml = new File(xmlPath);
			// FileOutputStream truncates an existing file, so each save replaces the earlier tags
			// rather than adding to them.
			FileOutputStream fos = new FileOutputStream(fXml);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter writer = new BufferedWriter(outputStreamWriter);
			
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			// The output is a query element holding customer_id, room_id, comment, then a label
			// element with one group per non-empty selection. Each group is named from a string
			// resource and holds item elements.
			serializer.startDocument("utf-8", Boolean.valueOf(true));
			serializer.startTag(null, "query");
			
			serializer.startTag(null, "customer_id");
			serializer.text(customerId);
			serializer.endTag(null, "customer_id");
			
			serializer.startTag(null, "room_id");
			serializer.text(roomId);
			serializer.endTag(null, "room_id");
			
			serializer.startTag(null, "comment");
			serializer.text(label.getTag_comment());
			serializer.endTag(null, "comment");
			
			serializer.startTag(null, "label");
			if (label.getTag_r().size() > 0) {
				serializer.startTag(null, "group");
				serializer.attribute(null, "name", this.getString(R.string.rTagGroupName));
				for (String item : label.getTag_r()) {
					serializer.startTag(null, "item");
					serializer.text(item);
					serializer.endTag(null, "item");
				}
				serializer.endTag(null, "group");
			}
			if (!TextUtils.isEmpty(label.getTag_p())) {
				serializer.startTag(null, "group");
				serializer.attribute(null, "name", this.getString(R.string.pTagGroupName));
				serializer.startTag(null, "item");
				serializer.text(label.getTag_p());
				serializer.endTag(null, "item");
				serializer.endTag(null, "group");
			}
			if (!TextUtils.isEmpty(label.getTag_s())) {
				serializer.startTag(null, "group");
				serializer.attribute(null, "name", this.getString(R.string.sTagGroupName));
				serializer.startTag(null, "item");
				serializer.text(label.getTag_s());
				serializer.endTag(null, "item");
				serializer.endTag(null, "group");
			}
			if (!TextUtils.isEmpty(label.getTag_m())) {
				serializer.startTag(null, "group");
				serializer.attribute(null, "name", this.getString(R.string.mTagGroupName));
				serializer.startTag(null, "item");
				serializer.text(label.getTag_m());
				serializer.endTag(null, "item");
				serializer.endTag(null, "group");
			}
			serializer.endTag(null, "label");
			
			serializer.endTag(null, "query");
			
			serializer.endDocument();
			
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			showToast(getString(R.string.saveTagsFailed));
			return;
		} 
		showToast(getString(R.string.saveTagsSucceeded));
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * When the screen is opened from the cloud plan screen, the comment field and its section are
	 * hidden. saveTags still writes whatever text the hidden field holds.
	 */
	@Override
	protected void initEvents() {
		super.initEvents();
		Intent intent = getIntent();
		if (intent.getBooleanExtra("isFromCloudPlanActivity", false)) {
			commentEdit.setVisibility(View.GONE);
			findViewById(R.id.commentSection).setVisibility(View.GONE);
		}
	}

	/**
	 * Needs customerId, roomId and the bound views, and builds the four groups in the order r, p,
	 * s, m.
	 */
	@Override
	protected void initData(Intent intent) {
		super.initData(intent);
		loadOptions(intent);
		// A null result leaves every button unchecked and the comment empty.
		RoomLabel label = MarkRenderer.parseRoomLabel(this, xmlPath);
		
		if (optionsMap == null || optionsMap.isEmpty()) {
			return;
		}
		
		if (label != null) {
			commentEdit.setText(label.getTag_comment());
		}
		String[] tagArray = optionsMap.get("r");
		if (tagArray != null && tagArray.length > 0) {
			for (String tag: tagArray) {
				RadioButton button = new RadioButton(this);
				button.setTextColor(Color.BLACK);
				button.setText(tag);
				rTagGroup.addView(button);
				// Room-type picks are matched by name because saveTags stores them by name.
				if (label != null && label.getTag_r() != null) {
					button.setChecked(containsTag(tag, label.getTag_r()));
				}
			}
		} else {
			findViewById(R.id.rTagSection).setVisibility(View.GONE);
		}
		tagArray = optionsMap.get("p");
		String[] idArray = optionsMap.get("p_id");
		if (tagArray != null && tagArray.length > 0) {
			for (int i = 0; i < tagArray.length; i ++) {
				RadioButton button = new RadioButton(this);
				button.setTextColor(Color.BLACK);
				button.setText(tagArray[i]);
				pTagGroup.addView(button);
				// The other groups are matched by the id at the same index: a stored p id equal to
				// p_id[3] checks the fourth button.
				if (label != null && label.getTag_p() != null) {
					button.setChecked(idArray[i].equals(label.getTag_p()));
				}
			}
		} else {
			findViewById(R.id.pTagSection).setVisibility(View.GONE);
		}
		tagArray = optionsMap.get("s");
		idArray = optionsMap.get("s_id");
		if (tagArray != null && tagArray.length > 0) {
			for (int i = 0; i < tagArray.length; i ++) {
				RadioButton button = new RadioButton(this);
				button.setTextColor(Color.BLACK);
				button.setText(tagArray[i]);
				sTagGroup.addView(button);
				if (label != null && label.getTag_s() != null) {
					button.setChecked(idArray[i].equals(label.getTag_s()));
				}
			}
		} else {
			findViewById(R.id.sTagSection).setVisibility(View.GONE);
		}
		tagArray = optionsMap.get("m");
		idArray = optionsMap.get("m_id");
		if (tagArray != null && tagArray.length > 0) {
			for (int i = 0; i < tagArray.length; i ++) {
				RadioButton button = new RadioButton(this);
				button.setTextColor(Color.BLACK);
				button.setText(tagArray[i]);
				mTagGroup.addView(button);
				if (label != null && label.getTag_m() != null) {
					button.setChecked(idArray[i].equals(label.getTag_m()));
				}
			}
		} else {
			findViewById(R.id.mTagSection).setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the layout and wires the header's right-hand save action to saveTags. It also binds
	 * the comment box and the four groups that initData and saveTags use.
	 */
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activityRoomTag);
		YfHeader header = (YfHeader) findViewById(R.id.roomTagHeader);
		header.setRightText(getString(R.string.saveAction));
		header.setRightListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTags();
			}
		});
		header.setTitle(getString(R.string.roomTagTitle));
		
		commentEdit = (EditText) findViewById(R.id.commentEdit);
		rTagGroup = (FlowRadioGroup) findViewById(R.id.rTagGroup);
		pTagGroup = (FlowRadioGroup) findViewById(R.id.pTagGroup);
		sTagGroup = (FlowRadioGroup) findViewById(R.id.sTagGroup);
		mTagGroup = (FlowRadioGroup) findViewById(R.id.mTagGroup);
	}

	/**
	 * Saved state wins over the intent, so a recreated screen keeps the same customer, room and
	 * temp flag.
	 */
	@Override
	protected void initParams(Bundle savedInstanceState) {
		super.initParams(savedInstanceState);
		if (savedInstanceState != null) {
			customerId = savedInstanceState.getString("cid");
			roomId = savedInstanceState.getString("roomId");
			isTemp = savedInstanceState.getBoolean("isTemp", false);
		} else {
			Intent intent = getIntent();
			customerId = intent.getStringExtra("cid");
			roomId = intent.getStringExtra("roomId");
			isTemp = intent.getBooleanExtra("isTemp", false);
		}
	}

}
