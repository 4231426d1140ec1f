/*
 * Runs WebActivity's file downloads one at a time on a single background HandlerThread. enqueue
 * wraps each request intent in a DownloadTask posted to that thread; the intent must carry a
 * "filepak" bundle with "remote" and "localroot". The task drives FileDownloader, sets the
 * bundle's "st" status and "local" path, and broadcasts "com.renlalio.WebDownloadManager" with the
 * bundle for WebActivity's receiver.
 */
package com.renlalio.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class WebDownloadManager 
{
	public WebDownloadManager(Context context)
	{
		this.context = context;
		HandlerThread thread = new HandlerThread("AutoupdateActivity.UpdateHandler", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		looper = thread.getLooper();
		handler = new DownloadHandler(looper);
	}
	
	/**
	 * Posted tasks run in order on the one looper, so a slow download delays every later one.
	 */
	public void enqueue(Intent requestIntent)
	{
		handler.post(new DownloadTask(context, requestIntent));
	}
	
	private class DownloadTask implements Runnable, FileDownloader.DownloadListener
	{
		public DownloadTask(Context context, Intent intent)
		{
			this.context = context;
			this.requestIntent = intent;
		}
		
		@Override
		public boolean isActive()
		{
			return true;
		}

		@Override
		public String getDownloadDir()
		{
			// Files are saved under the localroot folder chosen by the requester.
			return requestIntent.getBundleExtra("filepak").getString("localroot");
		}
		
		@Override
		public void onProgress(String file, long total, long cur)
		{
			Intent intent = new Intent("com.renlalio.WebDownloadManager");
			Bundle filePak = requestIntent.getBundleExtra("filepak");
			intent.putExtra("file", file);
			// cur 1024 of total 4096 gives "25.00%".
			intent.putExtra("progress", String.format("%.2f%%", (float)cur/total*100));
			int flag = 0;
			// In st, 31 marks failure and 100 marks completion. On completion, local becomes
			// localroot joined with the downloaded file name.
			if (total < 0)
			{
				flag = -1;
				filePak.putInt("st", 31);
			}
			else if (cur >= total)
			{
				flag = 1;
				filePak.putInt("st", 100);
				String localFile = filePak.getString("localroot");
				localFile = AppUtils.joinPath(localFile, file);
				filePak.putString("local", localFile);
			}
			intent.putExtra("flag", flag);
			intent.putExtra("filepak", filePak);
			context.sendBroadcast(intent);
		}
		
		@Override
		public void run()
		{
			FileDownloader downloader = new FileDownloader(context, this);
			Bundle filePak = requestIntent.getBundleExtra("filepak");
			String url = filePak.getString("remote");
			try
			{
				downloader.download(url);
			}
			catch (Exception e)
			{
				// An exception is reported with total -1, so the bundle gets st 31 and the
				// broadcast carries flag -1.
				onProgress(e.getMessage(), -1, -1);
			}
		}
		
		private Context context;
		private Intent requestIntent;
	}
	
	private class DownloadHandler extends Handler
	{
		public DownloadHandler(Looper looper)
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
	
	private Context context;
	private volatile Looper looper = null;
	private volatile DownloadHandler handler = null;
}
