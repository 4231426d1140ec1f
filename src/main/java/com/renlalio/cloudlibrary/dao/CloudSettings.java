package com.renlalio.cloudlibrary.dao;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.renlalio.common.utils.FileTextUtils;

import java.util.HashMap;
import java.util.Map;

import com.renlalio.common.utils.json.GsonUtil;

/**
 * Helps handle application settings, which are key-value string pairs.
 * Internally, settings are stored in Json files.
 */
public class CloudSettings {
	/* methods to read */
	/**
	 * Load a string map from application setting file
	 */
	public static Map<String, String> readMap(String app) {
		// An app with no settings file, or one that does not parse, reads as an empty map rather
		// than null.
		String path = LocalPaths.getAppJsonPath(app);
		return loadMap(path);
	}
	
	/**
	 * Get a string value from application setting file
	 */
	public static String readValue(String key, String app) {
		Map<String, String> map = readMap(app);
		// Returns null both when the key is absent and when the file is missing or unreadable.
		return map.get(key);
	}
	
	/**
	 * Load a string map from magazine setting file
	 */
	public static Map<String, String> readDefaultMap(Context context) {
		String path = LocalPaths.getMagazineJsonPath(context);
		return loadMap(path);
	}

	/**
	 * Get a string from magazine setting file
	 */
	public static String readDefaultValue(String key, Context context) {
		Map<String, String> map = readDefaultMap(context);
		return map.get(key);
	}

	/**
	 * Load a string map from a Json file
	 */
	public static Map<String, String> loadMap(String path) {
		// Never returns null. A missing file or text that does not parse as a string map yields a
		// new, empty, writable HashMap. This lets putValue and mergeMap start from nothing.
		String text = FileTextUtils.readFileText(path);
		if (text != null) {
			Map<String, String> map = 
					GsonUtil.fromJson(text, new TypeToken<Map<String, String> >(){});
			if (map != null) {
				return map;
			}
		}
		return new HashMap<String, String>();
	}

	/**
	 * Get a string value from a Json file
	 */
	public static String loadValue(String path, String key) {
		Map<String, String> map = loadMap(path);
		return map.get(key);
	}

	/**
	 * Check whether a download task is completed or not
	 */
	public static boolean isSizeComplete(Map<String, String> spec) {
		String source = spec.get("filesize");
		String target = spec.get("downloadsize");
		boolean complete = false;
		if (source != null && target != null) {
			try {
				long sourceSize = Long.parseLong(source);
				long targetSize = Long.parseLong(target);
				// Two zero sizes count as incomplete, so a task that has not reported any size is
				// not taken as done. For example, "0"/"0" gives false and "2048"/"2048" gives
				// true. A missing or non-numeric field also gives false.
				if (sourceSize != 0 || targetSize != 0) {
					complete = (sourceSize == targetSize);
				}
			} catch (NumberFormatException e) {
			}
		}
		return complete;
	}
	
	/**
	 * Check whether the downloading of current opened magazine is completed
	 */
	public static boolean isDownloadComplete(Context context) {
		Map<String, String> spec = readDefaultMap(context);
		return isSizeComplete(spec);
	}

	/* methods to write */
	/**
	 * Store a single setting, for a magazine
	 */
	public static void writeValue(String key, String value, String app) {
		String path = LocalPaths.getAppJsonPath(app);
		putValue(path, key, value);
	}

	/**
	 * Store a string map for a magazine
	 */
	public static void writeMap(Map<String, String> map, String app) {
		String path = LocalPaths.getAppJsonPath(app);
		mergeMap(path, map);
	}

	/**
	 * Store a single setting, for the opened magazine
	 */
	public static void writeDefaultValue(String key, String value, Context context) {
		String path = LocalPaths.getMagazineJsonPath(context);
		putValue(path, key, value);
	}

	/**
	 * Store a string map, for the opened magazine
	 */
	public static void writeDefaultMap(Map<String, String> map, Context context) {
		String path = LocalPaths.getMagazineJsonPath(context);
		mergeMap(path, map);
	}

	/**
	 * Store a single setting into a Json file
	 */
	public static void putValue(String path, String key, String value) {
		// The file is read, changed and rewritten as a whole, so all other keys are kept.
		Map<String, String> map = loadMap(path);
		map.put(key, value);
		String json = GsonUtil.toJson(map);
		FileTextUtils.writeTextFile(json, path);
	}

	/**
	 * Merge a string map into a Json file
	 */
	public static void mergeMap(String path, Map<String, String> map) {
		Map<String, String> oldMap = loadMap(path);
		// For keys present in both maps, the incoming values replace the stored ones.
		oldMap.putAll(map);
		String json = GsonUtil.toJson(oldMap);
		FileTextUtils.writeTextFile(json, path);
	}
	
	/**
	 * Replace a setting file with a new value
	 */
	public static void replaceValue(String key, String value, String app) {
		String path = LocalPaths.getAppJsonPath(app);
		replaceFileValue(path, key, value);
	}
	
	/**
	 * Replace a default setting file with a new value
	 */
	public static void replaceDefaultValue(String key, String value, Context context) {
		String path = LocalPaths.getMagazineJsonPath(context);
		replaceFileValue(path, key, value);
	}
	
	/**
	 * Overwrite a Json file so that it holds only the given setting
	 */
	public static void replaceFileValue(String path, String key, String value) {
		// Starts from an empty map, so every other key in the file is discarded.
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		String json = GsonUtil.toJson(map);
		FileTextUtils.writeTextFile(json, path);
	}
}
