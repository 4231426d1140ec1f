/*
 * Starts or stops the third-party push service and its location feature when the SETTING_PUSH
 * preference is on (its default), using the application context and the key from StringValueUtil.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;

import com.baidu.android.pushservice.PushManager;
import com.renlalio.common.PreferenceStore;

public class PushHelper {

    public static void startPush(Activity activity) {
        boolean valued = PreferenceStore.get().getBoolean("SETTING_PUSH", true);
        if (valued) {
            PushManager.startWork(activity.getApplicationContext(),
                    0,
                    StringValueUtil.getPushApiKey(activity));
            PushManager.enableLbs(activity.getApplicationContext());
        }
    }

    /**
     * The setting is read again here, so turning it off after a start makes this a no-op.
     */
    public static void stopPush(Activity activity) {
        boolean valued = PreferenceStore.get().getBoolean("SETTING_PUSH", true);
        if (valued) {
            PushManager.stopWork(activity.getApplicationContext());
        }
    }
}
