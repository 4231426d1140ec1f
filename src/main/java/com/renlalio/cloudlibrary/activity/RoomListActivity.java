/*
 * Lists one customer's active rooms from RoomListStore and routes taps. A row opens the photo
 * wall; a room's drawing button opens DrawRoomActivity for a result. A room's camera button asks
 * for camera permission, and takePhoto then shoots into that room's folder. Rooms added through
 * RoomHelper's picker come back as messages on the main-thread handler, are stored for the
 * customer, and the list reloads. Location permission is requested on resume, startLocationScan
 * connects BluetoothConnectionHelper with the same handler, and that helper's handler is cleared
 * on destroy.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.CameraHelper;
import com.renlalio.cloudlibrary.businessutil.RoomHelper;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothConnectionHelper;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * The rooms of one customer (extra "customer"). A row opens the room's photo wall, each room's
 * drawing button opens DrawRoomActivity, the header's right button adds a room through the room
 * type chooser.
 */
public class RoomListActivity extends BaseActivity {
	private static final int DRAW_REQUEST = 1;
	private static final int PHOTO_REQUEST = 2;

	private Customer customer;
	private RoomListStore roomStore;
	/**
	 * The list is final and refilled in place because the adapter reads this very list;
	 * notifyDataSetChanged after each refill makes the ListView redraw.
	 */
	private final List<RoomBean> rooms = new ArrayList<>();
	/**
	 * Set by a row's camera button before the permission request, so takePhoto, which runs later,
	 * knows which room the photo belongs to.
	 */
	private RoomBean photoRoom;
	private YfHeader header;
	private ListView roomListView;
	private RoomAdapter adapter;
	/**
	 * Starts false for each new screen instance, so the first onResume always makes the request.
	 */
	private boolean locationRequested;

	/** Takes the rooms RoomHelper posts under ADD_ROOM_MESSAGE; laser meter messages are left alone. */
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
		if (msg.what == RoomHelper.ADD_ROOM_MESSAGE && msg.obj instanceof RoomBean) {
			roomStore.addRoomForCustomer((RoomBean) msg.obj, customer);
			reloadRooms();
		}
		// Returning true marks every message handled, including the ones the check above ignores.
		return true;
	});

	@Override
	protected void onCreateUi(Bundle savedInstanceState) {
		setContentView(R.layout.activity_room_list);
		header = findViewById(R.id.header);
		roomListView = findViewById(R.id.room_list);
	}

	@Override
	protected void onPrepareData(Intent intent) {
		customer = (Customer) intent.getSerializableExtra("customer");
		// The customer extra must be present; its id and temp flag select which stored rooms this
		// screen reads and adds to.
		roomStore = new RoomListStore(customer.getCid(), customer.isTemp());
		header.setTitle(customer.getCname());
		adapter = new RoomAdapter();
		roomListView.setAdapter(adapter);
		reloadRooms();
	}

	@Override
	protected void bindListeners() {
		header.setRightListener(v -> RoomHelper.showRoomPicker(this, handler, customer));
		roomListView.setOnItemClickListener((parent, view, position, id) -> {
			Intent intent = new Intent();
			intent.putExtra("customer", customer);
			intent.putExtra("roomBean", rooms.get(position));
			startActivityByName("com.renlalio.cloudlibrary.activity.PhotoWallActivity", intent);
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The prompt is shown once per screen; with the permission held, each resume reconnects.
		if (!locationRequested || PermissionUtils.hasSelfPermissions(this, RoomListPermissions.getLocationPermissions())) {
			locationRequested = true;
			RoomListPermissions.requestLocationPermission(this);
		}
	}

	@Override
	protected void onDestroy() {
		BluetoothConnectionHelper.clearHandler();
		super.onDestroy();
	}

	private void reloadRooms() {
		rooms.clear();
		// Only the rooms getActiveRooms returns are shown, and a row position is an index into
		// this list for the click listener.
		rooms.addAll(roomStore.getActiveRooms());
		adapter.notifyDataSetChanged();
	}

	private void openDrawRoom(RoomBean roomBean) {
		Intent intent = new Intent();
		intent.putExtra("roomBean", roomBean);
		intent.putExtra("customer", customer);
		startActivityByNameForResult("com.renlalio.cloudlibrary.drawing.DrawRoomActivity", intent, DRAW_REQUEST);
	}

	/**
	 * These methods are package-private, so classes in this package, such as RoomListPermissions,
	 * can call them.
	 */
	void startLocationScan() {
		BluetoothConnectionHelper.startConnect(handler, 1);
	}

	/** Photo of the room whose camera button was pressed, into that room's folder. */
	void takePhoto() {
		Intent intent = new Intent();
		// The photo root is the customer's room folder plus the room id, so for room_id 12 it is
		// that folder followed by a separator and 12.
		intent.putExtra("photoPathRoot", LocalPaths.getRoomFilePath(customer.getCid(), customer.isTemp())
				+ File.separator + photoRoom.room_id);
		intent.putExtra("cid", customer.getCid());
		intent.putExtra("isTemp", customer.isTemp());
		CameraHelper.capturePhoto(this, intent, PHOTO_REQUEST);
	}

	void onLocationShowRationale(PermissionRequest request) {
		showRationale(R.string.location_permission_rationale, request);
	}

	void onCameraShowRationale(PermissionRequest request) {
		showRationale(R.string.camera_permission_rationale, request);
	}

	void onLocationNeverAskAgain() {
		showPermissionSettingDialog(R.string.location_permission_never_ask);
	}

	void onLocationPermissionDenied() {
		showToast(R.string.location_permission_denied);
	}

	void onCameraNeverAskAgain() {
		showPermissionSettingDialog(R.string.camera_permission_never_ask);
	}

	void onCameraPermissionDenied() {
		showToast(R.string.camera_permission_denied);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RoomListPermissions.handleRequestResult(this, requestCode, grantResults);
	}

	/**
	 * Adapter over rooms that uses each row's position as its item id.
	 */
	private class RoomAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rooms.size();
		}

		@Override
		public RoomBean getItem(int position) {
			return rooms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, so the name, the drawing button's visibility and both
				// listeners are set again on every bind. Otherwise a reused row would act for the
				// room it showed before.
				convertView = getLayoutInflater().inflate(R.layout.item_room_list, parent, false);
			}
			final RoomBean room = getItem(position);
			((TextView) convertView.findViewById(R.id.room_name)).setText(room.room_name);
			View drawingButton = convertView.findViewById(R.id.drawing_button);
			// The drawing button shows unless ConfigKeys.drawingBtnOnList is stored as false; the
			// setting is read again for each row.
			drawingButton.setVisibility(PreferenceStore.get().getBoolean(ConfigKeys.drawingBtnOnList, true)
					? View.VISIBLE : View.GONE);
			drawingButton.setOnClickListener(v -> openDrawRoom(room));
			convertView.findViewById(R.id.camera_button).setOnClickListener(v -> {
				photoRoom = room;
				RoomListPermissions.requestCameraPermission(RoomListActivity.this);
			});
			return convertView;
		}
	}
}
