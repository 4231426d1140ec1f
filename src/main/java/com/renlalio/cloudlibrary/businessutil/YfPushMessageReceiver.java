package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.MessageDB;
import com.renlalio.cloudlibrary.entity.Message;
import com.renlalio.common.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's push receiver (registered in the manifest). A successful binding stores the push
 * user and channel ids, which registers this device with the cloud for the signed-in user; a
 * pushed notification is kept in MessageDB, unread, and raises the count of new messages that
 * the message centre's row shows until the list is opened.
 */
public class YfPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId,
                       String channelId, String requestId) {
        if (errorCode == 0) {
            YfApplication app = (YfApplication) context.getApplicationContext();
            app.getUserManager().updateNotiInfo(userId, channelId);
            app.getUserState().setPushParam(userId, channelId);
        }
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description,
                                      String customContentString) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        new MessageDB(context).insert(new Message(0, title, description, time, "", customContentString, 0));
        PreferenceStore store = PreferenceStore.get();
        store.putInt(ConfigKeys.remindXxtz, store.getInt(ConfigKeys.remindXxtz, 0) + 1);
    }
}
