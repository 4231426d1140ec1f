/*
 * Lets the user pick a room type from a list dialog, then builds a RoomBean with a fresh room id,
 * a generated name and the resource id that matches the type. The bean is sent to the caller's
 * handler as CREATE_NEW_ROOM_SUCCESS.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.dao.RoomManager;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.YFConfig;

public class RoomBusiness {

	public static final int CREATE_NEW_ROOM_SUCCESS = 2;

	public static void selectRoomToCreateDialog(final Context context,
			final Handler handler, final Customer customer) {

		final String[] roomTypes = StringValueUtil.getRoomTypeArr(context);
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context)
				.setItems(roomTypes,// 选项设置
						new DialogInterface.OnClickListener() {

							// 选项点击事件
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// which indexes the same array the dialog shows, so the chosen
								// label is passed on unchanged.
								String roomType = roomTypes[which];
								createNewRoom(context, handler, customer,
										roomType);
							}
						});
		final AlertDialog createNewRoomDialog = dialog.create();
		createNewRoomDialog.show();
	}

	public static void createNewRoom(final Context context,
			final Handler handler, Customer customer, String roomType) {
		String username = YFConfig.instance().get("userName", "");
		StatService.onEvent(context, "addRoom", username, 1);
		// Maps the type label back through the parallel resource arrays; a type with no match
		// yields an empty string.
		String rid = StringValueUtil.getRoomIdByType(context, roomType);
		String roomId = RoomManager.createRoomID();

		RoomManager roomManager = new RoomManager(customer.getCid(),
				customer.isTemp());
		String roomName = roomManager.getNewRoomName(roomType);
		RoomBean room = new RoomBean(roomId, roomName, roomType, rid);

		// The bean travels in obj, with both int arguments set to zero.
		handler.obtainMessage(CREATE_NEW_ROOM_SUCCESS, 0, 0, room)
				.sendToTarget();
	}

}
