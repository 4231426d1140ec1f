/*
 * Wraps a WebView for an activity. Callers set setJsEnabled, then call initWebView, then loadUrl,
 * often with a URL from loadStartPage. The empty hooks onPageLoaded, onLoadError, onCustomScheme
 * and onHtmlContent receive events from WebClient, which also runs a load timeout that toasts
 * through timeoutHandler on the main thread. With JavaScript enabled, a WebScriptObject is exposed
 * as "yflib". Its downloads go through startDownload to a WebDownloadManager, and completion
 * broadcasts return through WebDownloadReceiver and onTaskStatus to a page callback.
 */
package com.renlalio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class WebActivity extends Activity 
{
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// downloadReceiver exists only after the first startDownload; together with onResume this
		// limits completion broadcasts to the foreground.
		if (downloadReceiver != null)
			downloadReceiver.unregister(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (downloadReceiver != null)
			downloadReceiver.register(this);
	}
	
	public boolean callJsOneArg(String jsFunction, String str1)
	{
		// Builds javascript:fn('arg'), escaping the argument so quotes or line breaks in it cannot
		// end the string literal.
		String url = "javascript:" + jsFunction;
		url += "('";
		url += escapeJs(str1);
		url += "')";
		return loadUrl(url);
	}
	
	private static String escapeJs(String str)
	{
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again; for example, it's becomes it\'s. U+2028 and U+2029 are escaped
		// because older JavaScript engines treat them as line ends inside string literals.
		return str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	
	public boolean callJsTwoArgs(String jsFunction, String str1, String str2)
	{
		String url = "javascript:" + jsFunction;
		url += "('";
		url += escapeJs(str1);
		url += "','";
		url += escapeJs(str2);
		url += "')";
		return loadUrl(url);
	}
	
	/**
	 * The message shows V plus the installed versionName, or V_ when the package info cannot be
	 * read; OK only closes the dialog.
	 */
	protected Dialog createAlertDialog(int titleID, int iconID)
	{
		String title = getString(titleID);
		Context context = getApplicationContext();
		String message;
		try
		{
			String versionName = context.getPackageManager().
								 getPackageInfo(context.getPackageName(), 0).versionName;
			message = "V" + versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			message = "V" + "_";
		}
		return new AlertDialog.Builder(this).setIcon(iconID).setTitle(title).
			   setMessage(message).setPositiveButton(android.R.string.yes, 
			   new DialogInterface.OnClickListener() {
			   	public void onClick(DialogInterface dialog, int which) {
			   	}}).create();
	}
	
	/**
	 * Must run after setContentView and after setJsEnabled, because the yflib bridge is added only
	 * if jsEnabled is already true here. File URLs get no access to other files or origins.
	 */
	protected boolean initWebView(int webId)
	{
		webView = (WebView)findViewById(webId);
		webView.clearCache(true);
		webView.setWebViewClient(new WebClient());
		webView.setWebChromeClient(new AlertChromeClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		if (jsEnabled)
		{
			scriptObject = new WebScriptObject(this);
			webView.addJavascriptInterface(scriptObject, "yflib");
		}
		return true;
	}
	
	protected Dialog createMessageDialog(int titleID, int iconID, String msg)
	{
		String title = getString(titleID);
		Context context = getApplicationContext();
		return new AlertDialog.Builder(this).setIcon(iconID).setTitle(title).
			   setMessage(msg).setPositiveButton(android.R.string.yes, 
			   new DialogInterface.OnClickListener() {
			   	public void onClick(DialogInterface dialog, int which) {
			   	}}).create();
	}
	
	/**
	 * Called by WebDownloadReceiver for a finished download; scriptObject is created only when
	 * initWebView ran with JavaScript enabled.
	 */
	public void onTaskStatus(Bundle cmdpak)
	{
		scriptObject.taskStatus(cmdpak);
	}
	
	public void installTouchListener()
	{
		if (webView == null) return;
		final WebActivity activity = this;
		// Each ACTION_UP triggers a page dump; onTouch returns false so the WebView still handles
		// the touch itself.
		webView.setOnTouchListener((view, event) -> activity.onTouch(view, event));
	}
	
	private boolean onTouch(View view, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
			triggerPageDump();
		return false;
	}
	
	private String normalizeUrl(String url)
	{
		if (url.startsWith("file://"))
			return url;
		if (url.startsWith("http://"))
			return url;
		if (url.startsWith("https://"))
			return url;
		return "http://" + url;
	}
	
	protected String loadStartPage(int resourceID)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A non-empty pref_url in the default preferences wins. Otherwise the string resource is
		// used, or the bundled blank page when resourceID is 0.
		String url = sharedPrefs.getString("pref_url", "");
		if (url.length() == 0)
		{
			if (resourceID == 0)
				url = BLANK_PAGE_URL;
			else
				url = getString(resourceID);
		}
		return normalizeUrl(url);
	}
	
	protected void setJsEnabled(boolean enabled)
	{
		jsEnabled = enabled;
	}
	
	public boolean loadUrl(String url)
	{
		try
		{
			webView.loadUrl(url);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public void startDownload(Bundle filePak)
	{
		// The manager and its receiver are created on the first download and reused, so later
		// requests queue on the same background thread.
		if (downloadManager == null)
		{
			downloadManager = new WebDownloadManager(this);
			downloadReceiver = new WebDownloadReceiver();
			downloadReceiver.register(this);
		}
		Intent intent = new Intent();
		intent.putExtra("filepak", filePak);
		downloadManager.enqueue(intent);
	}
	
	protected boolean triggerPageDump()
	{
		if (jsEnabled == false)
			return false;
		// Passes the document's outerHTML to yflib.getHtmlContent, which WebScriptObject forwards
		// to onHtmlContent. The bridge exists only with JavaScript enabled, hence the check above.
		String url = "javascript:";
		url += "window.yflib.getHtmlContent";
		url += "(document.getElementsByTagName('html')[0].outerHTML);";
		webView.loadUrl(url);
		return true;
	}
	
	public void onHtmlContent(String text) 
	{ 
	}
	
	protected void onPageLoaded(String pageURL) 
	{ 
	}

	protected void onLoadError(int errCode, String desc, String failedURL) 
	{ 
	}

	protected void onCustomScheme(String cmd) 
	{ 
	}
	
	private class WebClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Returning false lets the WebView load every URL itself.
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			WebActivity.this.onPageLoaded(url);
			// Stopping the timer here means no timeout toast when the page finishes first.
			if (timeoutTimer != null)
			{
				timeoutTimer.cancel();
				timeoutTimer.purge();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			// A new page start cancels the previous timer, so only one countdown runs per load.
			if (timeoutTimer != null)
				timeoutTimer.cancel();
			timeoutTimer = new Timer();
			TimerTask task = new TimerTask() { 
				public void run() { 
					Message message = new Message();
					message.what = 1;
					// The Timer thread must not touch views, so it posts to timeoutHandler
					// instead.
					timeoutHandler.sendMessage(message);
				} 
			};
			// First fires timeoutMillis (7000 ms) after the page starts, then every second, until
			// the handler cancels the timer on the first message it handles.
			timeoutTimer.schedule(task, timeoutMillis, 1000);
		}
		
		@Override
		public void onReceivedError(WebView view, int errCode, String desc, String failedURL) 
		{
			super.onReceivedError(view, errCode, desc, failedURL);
			WebActivity.this.onLoadError(errCode, desc, failedURL);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		{
			// Pages with certificate errors are not loaded; cancel aborts the request.
			handler.cancel();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) 
		{
			super.onLoadResource(view, url);
			final String YF_CMD = "yfcmd://";
			if (url.startsWith(YF_CMD))
			{
				String cmdStr = url.substring(YF_CMD.length());
				WebActivity.this.onCustomScheme(cmdStr);
			}
		}
	}
	
	private class AlertChromeClient extends WebChromeClient
	{
	    @Override
	    public boolean onJsAlert(WebView view, String url, String message, 
	    			final JsResult result) 
	    {
	        // Shows window.alert as a native dialog. The page script stays paused until
	        // result.confirm, and because the dialog cannot be cancelled, it closes only through
	        // OK, which confirms.
	        new AlertDialog.Builder(WebActivity.this).setTitle("js.alert").
	        	setMessage(message).setPositiveButton(android.R.string.ok, 
	        	new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    result.confirm();
	                }
	            }).setCancelable(false).create().show();
	        return true;
	    }
	    
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) 
		{
			super.onShowCustomView(view, callback);
		}
	}
	
	class WebDownloadReceiver extends BroadcastReceiver 
	{
		public void register(Activity activity)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.renlalio.WebDownloadManager");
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
			// Only completion (flag 1) is passed on; failures and progress steps are ignored here.
			int flag = intent.getIntExtra("flag", 0);
			if (flag == 1)
			{
				Bundle filePak = intent.getBundleExtra("filepak");
				onTaskStatus(filePak);
			}
		}
	}
	
	private Timer timeoutTimer;	
	/**
	 * Built during field initialisation, so it binds to the looper of the thread constructing the
	 * activity, the main thread, and may show toasts and read webView.
	 */
	private Handler timeoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) 
		{
			if (msg.what == 1)
			{
				// A page still under 100% progress when the timer fires gets the timeout toast;
				// either way the timer is stopped.
				if (webView.getProgress() < 100)
					Toast.makeText(WebActivity.this, "加载超时", Toast.LENGTH_SHORT).show();
				timeoutTimer.cancel();
				timeoutTimer.purge();
			}
			return true;
		}
	});
	private long timeoutMillis = 7000;
	private WebView webView;
	private WebScriptObject scriptObject;
	private boolean jsEnabled = false;
	private WebDownloadManager downloadManager;
	private WebDownloadReceiver downloadReceiver = null;
	protected static final String BLANK_PAGE_URL = "file:///android_asset/blank.html"; 
}
