/*
 * Works out whether a downloaded update package can be installed, and starts or restarts its
 * download through DownloadAppService. Both download entry points pick the update URL from one of
 * two string resources, choosing by BusinessUtil.isOddPatchVersion. isApkFileValid checks the file
 * on disk against the expected version name and the sizes recorded in firmwareInfo. On most
 * rejections it clears the file's parent directory so the next download starts from scratch.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import com.renlalio.common.utils.FileUtils;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.service.DownloadAppService;

import java.io.File;
import java.util.Map;

public class AppUpdateHelper {

    public static final String VERSION_NAME_KEY = "VERSION_NAME";

    /**
     * The service reads the chosen address from the "url" extra.
     */
    public static void startDownload(Activity activity) {
        Intent intent = new Intent(activity, DownloadAppService.class);
        if (BusinessUtil.isOddPatchVersion(activity)) {
            intent.putExtra("url", activity.getString(R.string.appUpdateUrlAlt));
        } else {
            intent.putExtra("url", activity.getString(R.string.appUpdateUrl));
        }
        activity.startService(intent);
    }

    public static void restartDownload(Activity activity, View updateMenuView) {
        Intent intent = new Intent(activity, DownloadAppService.class);
        // The first intent carries "isStop" so the service can halt the running download before
        // VersionCheckTask starts a fresh check against the same URL choice.
        intent.putExtra("isStop", true);
        activity.startService(intent);
        if (BusinessUtil.isOddPatchVersion(activity)) {
            new VersionCheckTask(activity, updateMenuView, true).execute(activity.getString(R.string.appUpdateUrlAlt));
        } else {
            new VersionCheckTask(activity, updateMenuView, true).execute(activity.getString(R.string.appUpdateUrl));
        }
    }

    /**
     * Returns true only when the file parses as a package whose versionName equals latestVersion.
     */
    public static boolean isApkFileValid(Context context, Map<String, String> firmwareInfo, String filePath, String latestVersion) {
        if (filePath == null || TextUtils.isEmpty(latestVersion)) return false;
        File file = new File(filePath);
        if (!file.exists() || file.length() == 0) {
            FileUtils.clearDirectory(file.getParentFile().getAbsolutePath());
            return false;
        }
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            // The file is not a readable package but the recorded version matches, so it may be an
            // unfinished download of the right version. It is kept only when none of the clears
            // below fire, and the result is still false.
            if (latestVersion.equals(firmwareInfo.get(VERSION_NAME_KEY))) {
                String downloadSize = firmwareInfo.get("downloadsize");
                String fileSize = firmwareInfo.get("filesize");
                if (fileSize == null) {
                    FileUtils.clearDirectory(file.getParentFile().getAbsolutePath());
                    return false;
                } else {
                    long fileSizeMb = 0;
                    try {
                        fileSizeMb = Long.parseLong(fileSize);
                    } catch (NumberFormatException ignore) {
                    }
                    // Example: filesize "1000" and a 1000-byte file that still does not parse
                    // means the whole length arrived as a broken package, so the directory is
                    // cleared.
                    if (file.length() == fileSizeMb) {
                        FileUtils.clearDirectory(file.getParentFile().getAbsolutePath());
                    }
                }
                long downloadSizeMb = 0;
                try {
                    downloadSizeMb = Long.parseLong(downloadSize);
                } catch (NumberFormatException ignore) {
                }
                // A missing or unparseable downloadsize leaves 0 and always clears. Example:
                // downloadsize "500" with a 400-byte file also clears.
                if (file.length() < downloadSizeMb || downloadSizeMb == 0) {
                    FileUtils.clearDirectory(file.getParentFile().getAbsolutePath());
                }
                return false;
            }
            // The file does not parse and the recorded version differs, so it belongs to an older
            // target.
            FileUtils.clearDirectory(file.getParentFile().getAbsolutePath());
            return false;
        }
        String packageVersion = packageInfo.versionName;
        if (packageVersion.equals(latestVersion)) {
            return true;
        }
        // The file parses but holds another version.
        FileUtils.clearDirectory(file.getParentFile().getAbsolutePath());
        return false;
    }
}
