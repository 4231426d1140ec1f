/*
 * Starts or stops the push service according to the stored "SETTING_PUSH" flag, which counts as
 * true when never saved. Both methods act on the application context and do nothing when the flag
 * is false.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.renlalio.common.YFConfig;

/**
 * 根据推送设置开启或结束推送服务
 *
 */
public class YFPushManager {
	
	public static void stopPush(Activity activity) {

		boolean isRecieved = YFConfig.instance().getBoolean("SETTING_PUSH", true);
		if (isRecieved) {
			PushManager.stopWork(activity.getApplicationContext());
		}
	}

	public static void startPush(Activity activity) {
		
			boolean isRecieved = YFConfig.instance().getBoolean("SETTING_PUSH", true);
			if (isRecieved) {
				// The API key comes from StringValueUtil, and location-based push is enabled right
				// after starting.
				PushManager.startWork(activity.getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY,
						StringValueUtil.getPushApiKey(activity));
				PushManager.enableLbs(activity.getApplicationContext());
			}
		
	}

}
