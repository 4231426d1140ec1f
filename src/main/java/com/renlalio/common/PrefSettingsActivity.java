/*
 * Edits string preferences through EditText fields. The caller passes a layout id ("viewID") and a
 * "keyPrefs" bundle that maps each preference key to a view id. loadFields fills each matching
 * EditText from the default SharedPreferences and remembers which keys matched. onSave writes only
 * those keys back and returns RESULT_OK, while onCancel returns RESULT_CANCELED without writing.
 */
package com.renlalio.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

public class PrefSettingsActivity extends Activity
{
	public static final int REQUEST_PREFS = 1990;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int resID = intent.getIntExtra("viewID", R.layout.prefSettings);
		setContentView(resID);
		Bundle keyPrefs = intent.getBundleExtra("keyPrefs");
		loadFields(keyPrefs);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	public void onCancel(View view)
	{
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}
	
	public void onSave(View view)
	{
		saveFields();
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	/**
	 * Seeds defaults without overwriting: stored keys are skipped, only String values are written,
	 * and the commit happens only if at least one key was added. For example, {a:"1", b:2} with a
	 * already stored writes nothing.
	 */
	public static void saveDefaults(Bundle keyPrefs, Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		int counter = 0;
		for (String s: keyPrefs.keySet())
		{
			if (sharedPrefs.contains(s))
				continue;
			Object obj = keyPrefs.get(s);
			if (obj instanceof String)
			{
				++counter;
				editor.putString(s, (String)obj);
			}
		}
		if (counter > 0)
			editor.commit();
	}
	
	private void loadFields(Bundle keyPrefs)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		for (String s: keyPrefs.keySet())
		{
			// Keys whose view is missing or is not an EditText stay out of keyFields, so
			// saveFields never writes them; an unset key loads as the empty string.
			int ID = keyPrefs.getInt(s);
			View view = findViewById(ID);
			if (view == null || !(view instanceof EditText)) continue;
			String value = sharedPrefs.getString(s, "");
			EditText editText = (EditText)view;
			editText.setText(value);
			keyFields.putInt(s, ID);
		}
	}
	
	private void saveFields()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		for (String s: keyFields.keySet())
		{
			int ID = keyFields.getInt(s);
			View view = findViewById(ID);
			if (view == null || !(view instanceof EditText)) continue;
			EditText editText = (EditText)view;
			String value = editText.getEditableText().toString();
			editor.putString(s, value);
		}
		// commit writes synchronously, so the values are stored before the activity finishes.
		editor.commit();
	}
	
	private Bundle keyFields = new Bundle();
}
