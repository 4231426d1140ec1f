/*
 * Creates a new room and hands it to a caller's Handler, optionally after the user picks a room
 * label from a list dialog. showRoomPicker lists the labels from SettingsHelper and calls addRoom
 * with the chosen label. addRoom logs a stat event, maps the label to its type value, and asks
 * RoomListStore for a timestamp and the next room name. It then posts a RoomBean in an
 * ADD_ROOM_MESSAGE.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;

/**
 * 房间添加/选择的业务帮助类。
 * 负责房间创建及房间类型选择对话框。
 */
public class RoomHelper {

    /**
     * The Message.what that addRoom posts; the receiving Handler must check for this value, 2.
     */
    public static final int ADD_ROOM_MESSAGE = 2;

    public static void addRoom(Context context, Handler dataChangeHandler,
                               Customer currentCustomer, String value) {
        StatService.onEvent(context, "addRoom",
                PreferenceStore.get().getString("userName", ""), 1);
        // A label not in the option list maps to "", so the RoomBean then gets an empty type.
        String roomType = SettingsHelper.labelToValue(context, value);
        String timestamp = RoomListStore.currentTimestamp();
        String roomName = new RoomListStore(currentCustomer.getCid(),
                currentCustomer.isTemp()).nextRoomName(value);
        RoomBean r = new RoomBean(timestamp, roomName, value, roomType);
        // arg1 and arg2 are zero and unused; obj carries the RoomBean, delivered on the Handler's
        // own thread.
        dataChangeHandler.obtainMessage(ADD_ROOM_MESSAGE, 0, 0, r).sendToTarget();
    }

    public static void showRoomPicker(final Context context, final Handler dataChangeHandler,
                                      final Customer currentCustomer) {
        final String[] items = SettingsHelper.getOptionLabels(context);
        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // items[i] is the label shown at the tapped row, so addRoom gets the label, not
                // the type value.
                addRoom(context, dataChangeHandler, currentCustomer, items[i]);
            }
        }).create().show();
    }
}
