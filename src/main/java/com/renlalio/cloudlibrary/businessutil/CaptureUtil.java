/*
 * Starts photo capture, either in the app's own CaptureActivity or in the system camera depending
 * on SETTING_USERCAM, and shrinks saved photos. doCapture logs a statistics event with the user
 * name, makes sure the photoPathRoot directory exists, and then chooses the camera. It returns the
 * target file path only for the system camera and null for the in-app route.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.PictureUtil;
import com.renlalio.common.utils.AppUtils;

import java.io.File;

public class CaptureUtil {

	public static String doCapture(BaseActivity baseActivity,Intent data, int requestCode){
		String username = YFConfig.instance().get("userName","");
		StatService.onEvent(baseActivity, "capture", username);
		// data must carry photoPathRoot; if it is absent, new File(null) throws
		// NullPointerException.
		String photoPathRoot = data.getStringExtra("photoPathRoot");
		File file = new File(photoPathRoot);
		if (!file.exists()){
			file.mkdirs();
		}
		
		boolean useCapture = YFConfig.instance().getBoolean("SETTING_USERCAM", true);
		String photoPath = null ;
		if (useCapture) {
			baseActivity.navigateTo("com.renlalio.cloudlibrary.activity.CaptureActivity", data, requestCode);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The new file name comes from BusinessUtil.newPhotoFileName under photoPathRoot, and
			// the file is passed as EXTRA_OUTPUT so the camera writes there.
			File photofile = new File(photoPathRoot +File.separator+BusinessUtil.newPhotoFileName());
			Uri uri = Uri.fromFile(photofile);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			baseActivity.startActivityForResult(intent,requestCode);
			// The caller gets this path now because the camera result only reports completion, not
			// where the image went.
			photoPath = photofile.getAbsolutePath();
		}
		return photoPath;

	}
	
	/**
	 * 压缩图片
	 *
	 * @param context
	 * @param photoPath
	 */
	public static void resizePhotoFile(Context context, String photoPath) {
		// Defaults to the large size. On API 16 and later, a getTotalMemoryMb result of 512 or less
		// forces the small size: 1600x1200 versus 1024x768.
		boolean mode = YFConfig.instance().getBoolean("SETTING_PICMODE", true);
		if (Build.VERSION.SDK_INT >= 16){
				if (AppUtils.getTotalMemoryMb(context) <= 512L) {
					mode = false;
				}
			}
		int photoWidth = mode ? 1600 : 1024;
		int photoHeight = mode ? 1200 : 768;
		PictureUtil.resizePhotoFile(photoPath, photoWidth, photoHeight);
	}
	
}
