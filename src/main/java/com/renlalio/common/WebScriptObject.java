/*
 * Bridges page JavaScript to the app as the "yflib" object. downloadFile records a request bundle
 * keyed by its local path and starts it through WebActivity.startDownload. When WebActivity passes
 * a finished bundle to taskStatus, the page callback named in jscb is called with the name and
 * "ok". findLocalFile answers from the same records, and getHtmlContent relays page dumps to
 * WebActivity.onHtmlContent.
 */
package com.renlalio.common;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

public class WebScriptObject 
{
	public WebScriptObject(WebActivity activity)
	{
		activity_ = activity;
		try
		{
			// Falls back to /tmp if the app's external files dir cannot be read.
			fileRootDir_ = activity.getExternalFilesDir(null).getAbsolutePath();
		}
		catch (Exception e)
		{
			fileRootDir_ = "/tmp";
		}
		filePaks_ = new Bundle();
	}
	
	@JavascriptInterface
	public String downloadFile(String remotePath, String localPath, String callback)
	{
		if (AppUtils.isNullOrEmpty(remotePath))
			return "";
		if (AppUtils.isNullOrEmpty(localPath))
			localPath = remotePath;
		String localFile = findLocalFile(localPath);
		if (!AppUtils.isNullOrEmpty(localFile))
		{
			return localFile;
		}
		Bundle filePak = new Bundle();
		filePak.putString("name", localPath);
		filePak.putString("remote", remotePath);
		filePak.putString("local", "");
		filePak.putString("localroot", fileRootDir_);
		filePak.putInt("st", 0);
		filePak.putString("jscb", callback);
		// Calling again with the same key before completion replaces the stored bundle and starts
		// another download.
		filePaks_.putParcelable(localPath, filePak);
		startDownload(filePak);
		return localPath;
	}
	
	public String saveFile(String localFile, String cmdKey, String data)
	{
		
		return "";
	}
	
	public String getLocalFile(String localPath)
	{
		return findLocalFile(localPath);
	}
	
	public int resetData(String path)
	{
		return 0;
	}
	
	@JavascriptInterface
	public void getHtmlContent(String htmlText)
	{
		activity_.onHtmlContent(htmlText);
	}
    
	/**
	 * A file counts as present only when its record has st 100 and the file on disk is larger than
	 * zero bytes; anything else gives "".
	 */
	private String findLocalFile(String localPath)
	{
		if (!filePaks_.containsKey(localPath))
			return "";
		Bundle filePak = filePaks_.getParcelable(localPath);
		int status = filePak.getInt("st");
		if (status != 100)
			return "";
		// WebDownloadManager stores the downloaded file's full path, root folder included.
		String fullPath = filePak.getString("local");
		if (!AppUtils.isFileLargerThan(fullPath, 0))
			return "";
		return fullPath;
	}
	
	private String fileRootDir_;
	private Bundle filePaks_;
	private WebActivity activity_;
	
	/**
	 * Statuses other than 100 are ignored, so failed downloads never reach the page callback.
	 */
	public void taskStatus(Bundle filePak)
	{
		int status = filePak.getInt("st");
		if (status == 100)
		{
			String name = filePak.getString("name");
			String jsCallback = filePak.getString("jscb");
			activity_.callJsTwoArgs(jsCallback, name, "ok");
		}
	}

	private void startDownload(Bundle filePak)
	{
		activity_.startDownload(filePak);
	}
}
