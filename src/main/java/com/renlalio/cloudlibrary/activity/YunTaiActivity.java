/*
 * Drives a device-control screen backed by YuntaiService. The activity starts and binds the
 * service, uses its binder as the presenter, and registers itself to receive IP, token, task ID,
 * status and log callbacks. The workflow runs in steps: scanning gives the MAC, which triggers the
 * IP lookup. The get-token button then connects with that IP, and the start-task button opens the
 * task channel with MAC, token and task ID. Picked or taken photos are uploaded through the
 * presenter. The saved bundle keeps this state across recreation and forwards it to the service.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.PhotoPicker;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.presenter.CloudDevicePresenter;
import com.renlalio.cloudlibrary.presenter.LibraryPresenter;
import com.renlalio.cloudlibrary.service.YuntaiService;

import java.util.UUID;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.RuntimePermissions;
import permissions.dispatcher.PermissionRequest;

/**
 * CameraPermissionHelper runs the permission flow for these annotated methods. The
 * scan button and onRequestPermissionsResult call it, so the annotated methods below must
 * keep their names and signatures.
 */
@RuntimePermissions
public class YunTaiActivity extends BaseActivity implements CloudDevicePresenter.PresenterView {
	/**
	 * Counts lines since the log was last cleared; it is saved with the instance so the cap in
	 * appendLog keeps counting after recreation.
	 */
	private int    m_TextViewLines = 0;
	/**
	 * Set from the scan result, then used for the IP lookup and the task channel.
	 */
	private String mac;
	private String ip;

	private TextView   m_ConnectStatusLabel;
	private TextView   m_TokenStatusLabel;
	private TextView   m_ScanButton;
	private TextView   m_ConnectButton;
	private TextView   m_GetTokenButton;
	private TextView   m_StartTaskButton;
	private EditText   m_InputEditText;
	private TextView   m_SpeakButton;
	private TextView   m_PhotoButton;
	private TextView   m_TextViewLog;
	/**
	 * taskId and token arrive through presenter callbacks and decide in setServerStatus whether
	 * the start-task button may appear.
	 */
	private String     taskId;
	private String     token;

	private LibraryPresenter presenter;
	private PhotoPicker photoHelper;
	/**
	 * True only after bindService succeeded, so onDestroy never unbinds a connection that was not
	 * bound.
	 */
	private boolean serviceBound;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read back in readArguments and forwarded to the service.
		outState.putInt("textViewLines", m_TextViewLines);
		outState.putString("mMac", mac);
		outState.putString("mIp", ip);
		outState.putString("mTaskId", taskId);
		outState.putString("mToken", token);
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		super.readArguments(savedInstanceState);

		Intent i = new Intent(this, YuntaiService.class);

		// Without a saved bundle the intent carries no extras.
		if (null != savedInstanceState) {
			m_TextViewLines = savedInstanceState.getInt("textViewLines", 0);
			mac = savedInstanceState.getString("mMac");
			ip = savedInstanceState.getString("mIp");
			taskId = savedInstanceState.getString("mTaskId");
			token = savedInstanceState.getString("mToken");

			i.putExtra("mMac", mac);
			i.putExtra("mIp", ip);
			i.putExtra("mTaskId", taskId);
			i.putExtra("mToken", token);
		}

		showLoadingMessage("正在启动云台服务");
		// Started as well as bound: the start hands the intent's values to handleIntent.
		startService(i);
		// Without a binding there is no presenter for the buttons, so the screen closes after the
		// toast.
		if (bindService(i, serviceConnection, BIND_AUTO_CREATE)) {
			serviceBound = true;
		} else {
			showToast("启动云台服务失败，请退出重试", Toast.LENGTH_LONG);
			finish();
		}
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();

		m_ScanButton.setOnClickListener(this::onScanButtonClick);
		m_ConnectButton.setOnClickListener(this::onConnectButtonClick);
		m_GetTokenButton.setOnClickListener(this::onGetTokenButtonClick);
		m_StartTaskButton.setOnClickListener(this::onStartTaskButtonClick);
		m_SpeakButton.setOnClickListener(this::onSendButtonClick);
		m_PhotoButton.setOnClickListener(this::onPhotoButtonClick);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_yuntai);

		m_ConnectStatusLabel = this.findViewById(R.id.tv_connect_status);
		m_TokenStatusLabel = this.findViewById(R.id.tv_token_status);
		m_ScanButton = this.findViewById(R.id.btn_scan);
		m_ConnectButton = this.findViewById(R.id.btn_connect);
		m_GetTokenButton = this.findViewById(R.id.btn_get_token);
		m_StartTaskButton = this.findViewById(R.id.btn_start_task);
		m_InputEditText = this.findViewById(R.id.et_input);
		m_SpeakButton = this.findViewById(R.id.btn_speak);
		m_PhotoButton = this.findViewById(R.id.btn_photo);
		m_TextViewLog = this.findViewById(R.id.tv_log);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Window window = this.getWindow();
		// Keeps the screen on only while in the foreground; onPause clears the flag.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1 comes from startScanActivity; the QRcode extra becomes the MAC and starts the IP
		// lookup.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				mac = data.getStringExtra("QRcode");

				String text = "MAC：" + mac;
				appendLog(text);

				presenter.requestIp(mac);
			}
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				String path = photoHelper.getPathFromIntent(data);

				// A null path means the gallery result gave no usable file, so a tip is shown
				// instead of an upload.
				if (path == null) {
					showTip("从相册选择图片失败");
				} else {
					presenter.uploadHandDrawing(path);
				}
			}
		} else if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				// Uploads the path set on photoHelper in onPhotoButtonClick; the returned intent
				// is not read.
				presenter.uploadHandDrawing(photoHelper.getImagePath());
			}
		}
	}

	@Override
	public void appendLog(String msg) {
		// 避免记录过多，占用内存
		m_TextViewLines++;
		// Example: the 101st call after a reset sets the counter to 0 and empties the view, then
		// appends this line.
		if (m_TextViewLines > 100) {
			m_TextViewLines = 0;

			m_TextViewLog.setText("");
		}

		m_TextViewLog.append(String.format("%s\n", msg));

		ScrollView scrollView = (ScrollView) m_TextViewLog.getParent();
		// The scroll is posted so it runs after the new text is laid out and reaches the last
		// line.
		scrollView.post(this::scrollLogToBottom);

		// Every log line also ends any loading state, including one started by onPhotosTaken.
		hideLoading();
	}

	private void scrollLogToBottom() {
		ScrollView scrollView = (ScrollView) m_TextViewLog.getParent();
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}

		// presenter is still null if the service never connected.
		if (presenter != null) {
			presenter.release();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			hideLoading();

			// The binder itself serves as the presenter; bindListener routes its callbacks to this
			// activity.
			YuntaiService.YuntaiBinder b = (YuntaiService.YuntaiBinder) iBinder;
			presenter = b;
			presenter.bindListener(YunTaiActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			presenter.release();
		}
	};

	/**
	 * presenter stays null until onServiceConnected, so these handlers depend on the service
	 * having connected.
	 */
	private void onConnectButtonClick(View view) {
		presenter.startMeasuring();
	}

	private void onScanButtonClick(View v) {
		/* 扫码绑定 */
		CameraPermissionHelper.requestCameraPermission(this);
	}

	@NeedsPermission(Manifest.permission.CAMERA)
	public void startScanActivity() {
		Intent intent = new Intent(this, ScanActivity.class);
		// Request code 1 links this launch to the MAC branch of onActivityResult.
		startActivityForResult(intent, 1);
	}

	@OnShowRationale(Manifest.permission.CAMERA)
	public void showCameraRationale(PermissionRequest request) {
		showRationaleDialog(R.string.camera_permission_rationale, request);
	}

	@OnPermissionDenied(android.Manifest.permission.CAMERA)
	public void onCameraPermissionDenied() {
		Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
	}

	@OnNeverAskAgain(Manifest.permission.CAMERA)
	public void onCameraPermissionNeverAskAgain() {
		showPermissionSettingDialog(R.string.camera_permission_never_ask);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CameraPermissionHelper.handleCameraPermissionResult(this, requestCode, grantResults);
	}

	private void onGetTokenButtonClick(View view) {
		presenter.connectDevice(ip);
	}

	private void onStartTaskButtonClick(View view) {
		presenter.connectTaskChannel(mac, token, taskId);
	}

	private void onSendButtonClick(View view) {
		// Each tap starts a new thread, and presenter.sendDeviceCommand runs off the main thread.
		final String message = m_InputEditText.getText().toString();
		// The text is read on the main thread before the worker starts; only the send runs on the
		// worker.
		new java.lang.Thread(new java.lang.Runnable() {
			@Override
			public void run() {
				presenter.sendDeviceCommand(message);
			}
		}).start();
	}

	private void onPhotoButtonClick(View view) {
		// The picker and its file path are created once per activity, so each camera photo on this
		// screen reuses one generated path.
		if (photoHelper == null) {
			photoHelper = new PhotoPicker(this);
			photoHelper.setAnchorId(R.id.btn_photo);

			String path =
					LocalPaths.getDrawFileDir() +
							"/" +
							UUID.randomUUID().toString() +
							".jpg";
			photoHelper.setImagePath(path);
		}

		photoHelper.showPopup();
	}

	@Override
	public void onIpReady(String ip) {
		this.ip = ip;
		String text = "IP：" + ip;
		appendLog(text);
	}

	@Override
	public void setConnectStatus(boolean isConnect, String message) {
		m_GetTokenButton.setVisibility(isConnect ? View.GONE : View.VISIBLE);

		m_ConnectStatusLabel.setText(isConnect ? "连接成功" : "未连接");

		appendLog(message);
	}

	@Override
	public void onReset() {
		hideLoading();
	}

	@Override
	public void onTokenReady(String token) {
		this.token = token;
		String text = "Token：" + token;
		appendLog(text);
	}

	@Override
	public void onAdjustStart() {
		// Clearing both keeps setServerStatus from showing the start button until a new token and
		// task ID arrive.
		this.token = null;
		this.taskId = null;
	}

	@Override
	public void onTaskIdReady(String taskId) {
		this.taskId = taskId;
		String text = "获取到任务ID：" + taskId;
		appendLog(text);
	}

	@Override
	public void setServerStatus(boolean isConnect, String message) {
		if (isConnect) {
			m_StartTaskButton.setVisibility(View.GONE);
		} else {
			// Example: disconnected with a token but an empty taskId leaves the button as it was;
			// it appears only when both are non-empty.
			if (!(TextUtils.isEmpty(token) || TextUtils.isEmpty(taskId))) {
				m_StartTaskButton.setVisibility(View.VISIBLE);
			}
		}

		m_TokenStatusLabel.setText(isConnect ? "连接成功" : "未连接");

		appendLog(message);
	}

	/**
	 * The presenter refused an action (nothing scanned, not connected, already measuring ...):
	 * besides the log line, the message is shown as a tip.
	 */
	@Override
	public void addPhotoUrl(String message) {
		showTip(message);
	}

	/**
	 * Shows loading until the next appendLog call hides it.
	 */
	@Override
	public void onPhotosTaken() {
		showLoading();
	}
}
