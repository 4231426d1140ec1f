/*
 * Shows an update prompt built from the "vdoc" bundle in the launching intent, can force the
 * update, then downloads the package and offers to install it. startDownload posts an UpdateTask
 * to a background HandlerThread. The task runs FileDownloader and turns each progress step into a
 * "com.renlalio.AutoupdateActivity" broadcast. AutoupdateReceiver is registered only while the
 * activity is resumed, and it passes each broadcast to onProgress on the main thread, which swaps
 * or updates the layout. onInstall, onError and onQuit each set a result and finish.
 */
package com.renlalio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class AutoupdateActivity extends Activity 
{
	public static final int UPDATE_REQUEST_CODE = 2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int id = R.layout.update;
		// The bundle is optional: without it the default layout is shown, no description text is
		// set and the update is never forced.
		Bundle bundle = getIntent().getParcelableExtra("vdoc");
		if (bundle != null)
		{
			String classInfo = bundle.getString("class");
			// Any class value other than "0" picks the alternate layout.
			if (!classInfo.equals("0"))
				id = R.layout.updateAlt;
		}
		setContentView(id);
		Button button = (Button)findViewById(R.id.btnUpdate);
		Button button2 = (Button)findViewById(R.id.btnCancel);
		if (bundle != null)
		{
			TextView view = (TextView)findViewById(R.id.textInfo);
			view.setText(bundle.getString("desc"));
			String enforce = bundle.getString("isforce");
			try
			{
				// The boolean extra is checked first, so it forces the update even when isforce is
				// missing. Otherwise a missing or non-numeric isforce makes parseInt throw, and
				// the catch leaves the update optional.
				if (getIntent().getBooleanExtra("isForce", false) || Integer.parseInt(enforce) == 3)
				{
					mustUpdate = true;
					button2.setEnabled(false);
					button.setText("强制升级");
					Toast.makeText(this, "必须更新版本才能进入量尺宝", Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception e) {}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// updateLooper is set only once startDownload has run; quitting it lets the background
		// download thread end with the activity.
		if (updateLooper != null)
			updateLooper.quit();
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The receiver exists only after a download starts. Unregistering here and re-registering
		// in onResume means progress reaches onProgress only while the activity is in the
		// foreground.
		if (receiver != null) 
			receiver.unregister(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (receiver != null)
			receiver.register(this);
	}
	
	@Override
	public void onBackPressed()
	{
		// While mustUpdate is set, back and cancel only show a toast, so the screen cannot be left
		// without updating.
		if (!mustUpdate)
			super.onBackPressed();
		else
			Toast.makeText(this, "必须更新版本才能进入量尺宝", Toast.LENGTH_SHORT).show();
	}
	
	public void onCancel(View view)
	{
		if (!mustUpdate)
		{
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
		else
			Toast.makeText(this, "必须更新版本才能进入量尺宝", Toast.LENGTH_SHORT).show();
	}
	
	public void onStartUpdate(View view)
	{
		// Off WiFi the download waits for confirmation; the negative button does nothing and
		// leaves the prompt in place.
		if (AppUtils.isWifiConnected(this) == false)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您当前网络非WIFI环境，下载需要耗费5兆流量，确认下载更新？");
			builder.setCancelable(false);
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDownload();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
		else
			startDownload();
	}
	
	public void onInstall(View view)
	{
		// apkFileName is filled in by onProgress when the download finishes, and the path is
		// rebuilt under the external cache dir, the same folder UpdateTask gives FileDownloader.
		String localFile = AppUtils.joinPath(getExternalCacheDir().getAbsolutePath(), apkFileName);
		File file = new File(localFile);
		if (file.exists())
		{
			com.renlalio.common.utils.AppUtils.installApk(this, localFile);
		}
		// RESULT_OK is returned even when the file is not found and no install starts.
		setResult(Activity.RESULT_OK, null);
		finish();
	}
	
	public void onError(View view)
	{
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}
	
	public void onQuit(View view)
	{
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	private boolean mustUpdate = false;
	private AutoupdateReceiver receiver = null;
	private volatile Looper updateLooper = null;
	private volatile UpdateHandler updateHandler = null;
	private String apkFileName = "";
	
	/**
	 * Order matters: the looper must exist before the handler is built on it. The receiver is
	 * registered here because onResume has already run and will not do it.
	 */
	private void startDownload()
	{
		setContentView(R.layout.downloading);
		HandlerThread thread = new HandlerThread("AutoupdateActivity.UpdateHandler", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		updateLooper = thread.getLooper();
		updateHandler = new UpdateHandler(updateLooper);
		updateHandler.post(new UpdateTask(this));
		receiver = new AutoupdateReceiver();
		receiver.register(this);
	}
	
	/**
	 * flag comes from UpdateTask.onProgress. Below zero shows the failed layout, above zero stores
	 * the file name and shows the finished layout, and zero writes the percentage into textInfo of
	 * the downloading layout.
	 */
	public void onProgress(String file, String progress, int flag)
	{
		if (flag < 0)
			setContentView(R.layout.downloadFailed);
		else if (flag > 0)
		{
			apkFileName = file;
			setContentView(R.layout.downloadFinished);
		}
		else 
		{
			TextView view = (TextView)findViewById(R.id.textInfo);
			view.setText(progress);
		}
	}
	
	/**
	 * Runs on the background thread and, as the FileDownloader listener, reports progress by
	 * broadcast instead of touching views from that thread.
	 */
	private class UpdateTask implements Runnable, FileDownloader.DownloadListener
	{
		private AutoupdateActivity activity;
		
		public UpdateTask(AutoupdateActivity a)
		{
			activity = a;
		}
		
		@Override
		public boolean isActive()
		{
			return true;
		}

		@Override
		public String getDownloadDir()
		{
			return activity.getExternalCacheDir().getAbsolutePath();
		}
		
		@Override
		public void onProgress(String file, long total, long cur)
		{
			Intent intent = new Intent("com.renlalio.AutoupdateActivity");
			intent.putExtra("file", file);
			// For cur 512 of total 2048 this gives "25.00%".
			intent.putExtra("progress", String.format("%.2f%%", (float)cur/total*100));
			// total below zero marks failure (flag -1), cur reaching total marks completion (flag
			// 1), and anything else is a progress step (flag 0).
			int flag = 0;
			if (total < 0)
				flag = -1;
			else if (cur >= total)
				flag = 1;
			intent.putExtra("flag", flag);
			activity.sendBroadcast(intent);
		}
		
		@Override
		public void run()
		{
			FileDownloader downloader = new FileDownloader(activity, this);
			Bundle bundle = activity.getIntent().getBundleExtra("vdoc");
			String url = bundle.getString("url");
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			try
			{
				downloader.download(url);
			}
			catch (Exception e)
			{
				// Failure is reported with total -1, so the receiver sees flag -1 and shows the
				// failed layout; the exception message travels in the file field.
				onProgress(e.getMessage(), -1, -1);
			}
		}
	}
	
	private class UpdateHandler extends Handler
	{
		public UpdateHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = (Bundle)msg.obj;
			
			super.handleMessage(msg);
		}
	}
	
	class AutoupdateReceiver extends BroadcastReceiver 
	{
		public void register(Activity activity)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.renlalio.AutoupdateActivity");
			// From API 33 a receiver for non-system broadcasts must state its export mode;
			// NOT_EXPORTED keeps other apps from delivering to it.
			if (Build.VERSION.SDK_INT >= 33)
				activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				activity.registerReceiver(this, filter);
		}
		public void unregister(Activity activity)
		{
			activity.unregisterReceiver(this);
		}
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String file = intent.getStringExtra("file");
			String progress = intent.getStringExtra("progress");
			int flag = intent.getIntExtra("flag", 0);
			onProgress(file, progress, flag);
		}
	}
}
