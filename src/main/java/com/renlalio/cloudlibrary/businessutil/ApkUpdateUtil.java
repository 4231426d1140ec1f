/*
 * Starts app updates and decides whether an already downloaded install package can be reused.
 * checkUpdate and autoUpdateApk both choose the beta or the regular app URL from
 * BusinessUtil.isOddPatchVersion. checkUpdate first starts DownloadAppService with an isStop flag
 * and then runs UpdateTask on the URL; autoUpdateApk instead passes the URL to the service.
 * hasNewestApp compares the stored download record with the online version and removes the app
 * JSON record when the file on disk cannot match it.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.dao.DataPathManager;
import com.renlalio.cloudlibrary.dao.JsonDataManager;
import com.renlalio.cloudlibrary.service.DownloadAppService;
import com.renlalio.common.utils.FileOperateUtil;

import java.io.File;
import java.util.Map;

public class ApkUpdateUtil {

	public static final String VERSION_NAME = "VERSION_NAME";

	public static void checkUpdate (Activity act , View popupWindowView) {
		Intent intentTask = new Intent(act,DownloadAppService.class);
		intentTask.putExtra("isStop", true);
		act.startService(intentTask);
		if(BusinessUtil.isOddPatchVersion(act)){
			new UpdateTask(act, popupWindowView,true).execute(act.getString(R.string.url_app_beta));//检测版本更新
		} else {
			new UpdateTask(act, popupWindowView,true).execute(act.getString(R.string.url_app));//检测版本更新
		}
	}

	public static void autoUpdateApk(Activity act){
		//启动下载应用服务
		Intent intent = new Intent(act, DownloadAppService.class);
		if(BusinessUtil.isOddPatchVersion(act)) {
			intent.putExtra("url",act.getString(R.string.url_app_beta));
		} else {
			intent.putExtra("url", act.getString(R.string.url_app));
		}
		act.startService(intent);
	}

	/**
	 * Returns true only if appPath is non-null, the recorded VERSION_NAME equals onlineVersion,
	 * JsonDataManager reports the download complete, the file exists, and its length reaches the
	 * recorded filesize; onlineVersion must be non-null because equals is called on it.
	 */
	public static boolean hasNewestApp(Map<String, Object> appPathConfigurationMap , String appPath , String onlineVersion){
		boolean hasNewest = false;
		if (appPath != null) {//判断sdcard上是否有安装包
			String version_name = (String) appPathConfigurationMap.get(ApkUpdateUtil.VERSION_NAME);
			boolean isSameVersion = onlineVersion.equals(version_name);//对比，在服务器上读取下来的复制在本地固态存储设备上的json文件里的版本号与最新的版本号是否相等
			boolean isDownloadComplete = JsonDataManager.isDownloadComplete(appPathConfigurationMap);
			File appFile = new File(appPath);
			if (isSameVersion && isDownloadComplete) {
				if (appFile.exists()) {
					Object filesizeObj = appPathConfigurationMap.get("filesize");
					// With no recorded size the download cannot be checked, so the record is
					// dropped and false is returned.
					if(filesizeObj == null){
						FileOperateUtil.deleteDirOrFile(DataPathManager.getAppJsonPath());
					} else {
						// The size is read as a Double; e.g. a 5,000,000-byte file against a
						// recorded 5242880.0 deletes the record and returns false.
						double fileSize = (Double) appPathConfigurationMap.get("filesize");
						if (appFile.length() < fileSize) {//判断是否下载完成
							FileOperateUtil.deleteDirOrFile(DataPathManager.getAppJsonPath());
						} else {
							hasNewest = true;
						}
					}
				} else {
					FileOperateUtil.deleteDirOrFile(DataPathManager.getAppJsonPath());
				}
			} else {
				// On a version mismatch or an incomplete download, the record is removed only when
				// the file is gone; an existing file keeps its record.
				if (!appFile.exists()) {
					FileOperateUtil.deleteDirOrFile(DataPathManager.getAppJsonPath());
				}
			}
		}
		return hasNewest;
	}

}
