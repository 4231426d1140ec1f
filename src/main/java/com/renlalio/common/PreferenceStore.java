/*
 * Wraps the default SharedPreferences behind a process-wide instance. init must be called with a
 * Context before get, which returns null until then, and each init call replaces the instance.
 * Typed getters read straight through with caller-supplied defaults. Putters open an editor,
 * commit synchronously and, for single values, log the key and value at debug level. Objects are
 * stored as Java-serialized bytes in a Base64 string, so a key written by putObject must be read
 * with getObject.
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

public class PreferenceStore {

	private SharedPreferences prefs;
	private static PreferenceStore instance;
	private String tag = PreferenceStore.class.getSimpleName();
	
	private PreferenceStore(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static PreferenceStore init(Context context) {
		instance = new PreferenceStore(context);
		return instance;
	}
	
	public static PreferenceStore get() {
		return instance;
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public Map<String, ?> getAll() {
		return prefs.getAll();
	}

	public boolean getBoolean(String key, boolean b) {
		return this.prefs.getBoolean(key, b);
	}

	public String getStringOrEmpty(String key) {
		return this.getStringValue(key, "");
	}

	/**
	 * The long default is widened to float before the lookup.
	 */
	public float getFloat(String key, long b) {
		return this.prefs.getFloat(key, b);
	}

	public int getInt(String key, int defaultValue) {
		return this.prefs.getInt(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return this.prefs.getLong(key, defaultValue);
	}

	/**
	 * Returns null when the key is absent or the bytes cannot be deserialized. The Class argument
	 * is never checked against the result, and the unchecked cast is erased, so a type mismatch
	 * surfaces as a ClassCastException where the caller uses the value. A stored string that is
	 * not valid Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
	 * here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getObject(String key, Class<T> c) {
		
		if (prefs.contains(key)) {
			String objectVal = prefs.getString(key, null);
            byte[] buffer = Base64.decode(objectVal, Base64.DEFAULT);

			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(bais);
				T t = (T) ois.readObject();
				return t;
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					bais.close();
					if (ois != null) {
						ois.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public String getStringValue(String key, String defaultValue) {
		return this.prefs.getString(key, defaultValue);
	}
	
	public String getStringRes(Context context, int id) {
		return context.getResources().getString(id);
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(key, value);
		editor.commit();
		
		Log.d(tag, "key:" + key + ",value:" + value);
	}
	
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();

		Log.d(tag, "key:" + key + ",value:" + value);
	}
	
	public void putFloat(String key, float value) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putFloat(key, value);
		editor.commit();

		Log.d(tag, "key:" + key + ",value:" + value);
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putInt(key, value);
		editor.commit();

		Log.d(tag, "key:" + key + ",value:" + value);
	}
	
	public void putLong(String key, long value) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putLong(key, value);
		editor.commit();

		Log.d(tag, "key:" + key + ",value:" + value);
	}

	/**
	 * A value that is not Serializable throws NotSerializableException, which is an IOException,
	 * so it is printed and nothing is written for the key.
	 */
	public void putObject(String key, Object value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(value);
			byte[] bytes = baos.toByteArray();
            String objectVal = new String(Base64.encode(bytes, 0));
            
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString(key, objectVal);
            editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				baos.close();
				if (oos != null) {
					oos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Behaves the same as putString.
	 */
	public void putStringAndLog(String key, String value) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(key, value);
		editor.commit();
		
		Log.d(tag, "key:" + key + ",value:" + value);
	}
	
    public void remove(String key) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.remove(key);
		editor.commit();
    }
    
	/**
	 * Takes alternating keys and values and commits them in one batch, e.g. ("a", "1", "b", "2")
	 * stores a=1 and b=2. An odd count throws ArrayIndexOutOfBoundsException before the commit, so
	 * none of the pairs are saved.
	 */
	public void putStringPairs(String... pairs) {
		SharedPreferences.Editor editor = this.prefs.edit();
		for (int i = 0; i < pairs.length;) {
			String key = pairs[i++];
			String value = pairs[i++];
			editor.putString(key, value);
		}
		editor.commit();
	}

}
