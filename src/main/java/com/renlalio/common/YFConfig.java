/*
 * Wraps the app's default SharedPreferences as a process-wide singleton for reading and writing
 * settings. init must run with a Context before instance() is used, since instance() only returns
 * the stored object and is null until then. Each write opens an editor and commits synchronously,
 * one key per call except saveConfig, which writes several pairs in one commit. Objects are stored
 * as Base64 text of their Java serialization and read back by key.
 */
package com.renlalio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Map;

public class YFConfig {
	
	private String TAG = YFConfig.class.getSimpleName();
	
	private static YFConfig config;
	private SharedPreferences preferences;

	private YFConfig(Context ctx) {
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static YFConfig init(Context ctx) {
		config = new YFConfig(ctx);
		return config;
	}

	public static YFConfig instance() {
		return config;
	}
	
	public String getConfig(String name) {
		// A missing key yields an empty string rather than null; a key stored with a non-string
		// type throws ClassCastException.
		return preferences.getString(name, "");
	}

	public Map<String, ?> getAllConfig() {
		return preferences.getAll();
	}

	
	public void saveConfig(String... strings) {
		SharedPreferences.Editor mEditor = preferences.edit();
		// Arguments alternate key then value, e.g. saveConfig("a","1","b","2") stores a=1 and b=2
		// in one commit; with an odd count the last strings[i++] runs past the end and throws
		// before commit, so nothing is saved.
		for (int i = 0; i < strings.length;) {
			mEditor.putString(strings[i++], strings[i++]);
		}
		mEditor.commit();
	}
	
	public void put(String key, String value) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putString(key, value);
		mEditor.commit();
		Log.d(TAG, "key:" + key + ",value:" + value);
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putString(key, value);
		mEditor.commit();
		Log.d(TAG, "key:" + key + ",value:" + value);
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putInt(key, value);
		mEditor.commit();
		Log.d(TAG, "key:" + key + ",value:" + value);
	}
	
	public void putLong(String key, long value) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putLong(key, value);
		mEditor.commit();
		Log.d(TAG, "key:" + key + ",value:" + value);
	}
	
	public void putFloat(String key, float value) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putFloat(key, value);
		mEditor.commit();
		Log.d(TAG, "key:" + key + ",value:" + value);
	}
	
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.putBoolean(key, value);
		mEditor.commit();
		Log.d(TAG, "key:" + key + ",value:" + value);
	}

	public String get(String key, String value) {
		return preferences.getString(key, value);
	}
	
	public String getString(String key, String value) {
		return preferences.getString(key, value);
	}
	
	public int getInt(String key, int value) {
		return preferences.getInt(key, value);
	}
	
	public long getLong(String key, long value) {
		return preferences.getLong(key, value);
	}
	
	public float getFloat(String key, long value) {
		return preferences.getFloat(key, value);
	}
	
	public boolean getBoolean(String key, boolean value) {
		return preferences.getBoolean(key, value);
	}

	public void removeConfig(String key) {
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.remove(key);
		mEditor.commit();
	}

	public String getXmlStringForRes(Context ctx, int stringId) {
		return ctx.getResources().getString(stringId);
	}

	public void putObject(String key, Object object) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(baos);
			// The object and everything it references must be Serializable; otherwise writeObject
			// throws, the exception is printed and nothing is stored.
			out.writeObject(object);

			String objectVal = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

			SharedPreferences.Editor mEditor = preferences.edit();
			mEditor.putString(key, objectVal);
			mEditor.commit();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null)
					baos.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public <T> T getObject(String key, Class<T> clazz) {
		T t = null;
		if (preferences.contains(key)) {

			// A key written by putString instead of putObject can fail here, since Base64.decode
			// throws IllegalArgumentException on bad input and the catches below do not cover it.
			byte[] buffer = Base64.decode(preferences.getString(key, null), Base64.DEFAULT);

			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(bais);
				// The cast is unchecked and clazz is never consulted, so a stored object of
				// another type shows up as ClassCastException at the caller's assignment, not
				// here.
				t = (T) ois.readObject();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (bais != null)
						bais.close();
					if (ois != null)
						ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return t;
	}
}
