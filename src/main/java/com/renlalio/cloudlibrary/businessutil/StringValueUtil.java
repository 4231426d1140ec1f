/*
 * Reads brand-specific strings and arrays from the app's resources. These are room type labels and
 * ids kept as two parallel arrays, the brand id with its case-insensitive checks, SDK keys, an
 * introduce count, and a login activity class resolved by name.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;

import com.renlalio.cloudlib.R;

/**
 * 获取字符串常量的方法
 * 
 * 
 */
public class StringValueUtil {


	/**
	 * 根据roomId来获取该房间的类型
	 * 
	 * @param context
	 * @param room_id
	 * @return
	 */
	public static String getRoomTypeById(Context context, String room_id) {
		// Index i in ids and in types refers to the same room, so a match in one array returns the
		// entry at that index in the other; no match returns "".
		String[] types = getRoomTypeArr(context);
		String[] ids = getRoomIdArr(context);
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(room_id)) {
				return types[i];
			}
		}
		return "";
	}
	
	/**
	 * 根据房间类型来获取该房间的id
	 * 
	 * @param context
	 * @param room_type
	 * @return
	 */
	public static String getRoomIdByType(Context context, String room_type) {
		String[] types = getRoomTypeArr(context);
		String[] ids = getRoomIdArr(context);
		// Example: with types {Hall, Kitchen} and ids {1, 2}, "Kitchen" matches at i = 1 and
		// returns "2". The loop is bounded by ids, so types must be at least as long.
		for (int i = 0; i < ids.length; i++) {
			if (types[i].equals(room_type)) {
				return ids[i];
			}
		}
		return "";
	}
	
	public static String[] getRoomTypeArr(Context context) {
		return context.getResources().getStringArray(R.array.room_type);
	}

	public static String[] getRoomIdArr(Context context) {
		return context.getResources().getStringArray(R.array.room_id);
	}

	public static String getBrandID(Context context) {
		return context.getResources().getString(R.string.BRAND_ID);
	}
	
	public static boolean isYf(Context context) {
		// Compared ignoring case, so "YF" and "yf" both match.
		return getBrandID(context).equalsIgnoreCase("yf");
	}
	
	public static boolean isWy(Context context) {
		return getBrandID(context).equalsIgnoreCase("wy");
	}
	
	public static boolean isSp(Context context) {
		return getBrandID(context).equalsIgnoreCase("sp");
	}

	public static String getQQAppKey(Context context) {
		return context.getString(R.string.QQ_APP_KEY);
	}
	
	public static String getBaiduttsAppKey(Context context) {
		return context.getString(R.string.BAIDUTTS_APPID_KEY);
	}
	
	public static String getWeixinShareKey(Context context) {
		return context.getString(R.string.WEIXIN_SHARE_KEY);
	}
	
	public static String getPushApiKey(Context context) {
		return context.getString(R.string.PUSH_API_KEY);
	}
	
	public static int getIntrudoceCount(Context context) {
		String intrudoce_count = context.getString(R.string.introduce_count);
		// Falls back to 3 when introduce_count does not parse as an integer, e.g. "three".
		int i = 3;
		try {
			i = Integer.parseInt(intrudoce_count);
		} catch (NumberFormatException e) {
		}
		return i;
	}
	
	@SuppressWarnings("rawtypes")
	public static Class getLoginClass(Context context) {
		String login_activity = context.getString(R.string.login_activity);
		Class c = null;
		try {
			// Returns null when the named class cannot be loaded, so callers receive null rather
			// than an exception.
			c = Class.forName(login_activity);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	public static String getBrandPrivatePermission(Context context) {
		return context.getString(R.string.brand_private_permission);
	}
}
