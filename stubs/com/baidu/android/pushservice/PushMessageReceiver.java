/*
 * STAND-IN for Baidu Cloud Push's receiver base class (the push SDK can't be had): the app's
 * receiver extends it and is registered in the manifest for the two actions in PushConstants. It
 * hands a broadcast on to the callback its action names, with the values in the extras named
 * there. The stand-in SDK sends nothing itself: a binding result or a notification arrives only
 * when someone broadcasts it.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    /** The result of binding this device to push (errorCode 0 on success) with its ids. */
    public abstract void onBind(Context context, int errorCode, String appid, String userId,
                                String channelId, String requestId);

    /** A pushed notification has arrived. */
    public abstract void onNotificationArrived(Context context, String title, String description,
                                               String customContentString);

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (PushConstants.ACTION_BIND.equals(intent.getAction())) {
            onBind(context, intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, 0),
                    intent.getStringExtra(PushConstants.EXTRA_APP_ID),
                    intent.getStringExtra(PushConstants.EXTRA_USER_ID),
                    intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID),
                    intent.getStringExtra(PushConstants.EXTRA_REQUEST_ID));
        } else if (PushConstants.ACTION_NOTIFICATION.equals(intent.getAction())) {
            onNotificationArrived(context, intent.getStringExtra(PushConstants.EXTRA_TITLE),
                    intent.getStringExtra(PushConstants.EXTRA_DESCRIPTION),
                    intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT));
        }
    }
}
