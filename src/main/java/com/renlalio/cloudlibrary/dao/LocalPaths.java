/*
 * Builds the absolute paths of every local directory and file the app uses, all rooted at a
 * "yfcloud" folder chosen by getCloudRoot. Each getter composes its path from getCloudRoot,
 * getUserDir or the channel name and passes it through ensureDir, which creates missing
 * directories as a side effect of asking. On Android 11 and later without all-files access the
 * root sits in app-private storage, and the migration helpers copy an existing external tree, or a
 * user-picked document tree, into that private directory. Relative and absolute room file paths
 * are converted against the room base directory.
 */
package com.renlalio.cloudlibrary.dao;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地文件路径管理
 *
 * 所有文件存放在 yfcloud 根目录下，用户级数据放在 yfcloud/用户名/ 下。
 */
public class LocalPaths {

    /**
     * File name constants with no use inside this class.
     */
    public static final String versionFileName = "ver.property";
    public static final String listFileName = ".list.xml";
    public static final String roomListFileName = ".roomlist.xml";

    // 根目录 {外部存储}/yfcloud/，Android 11 起未获得全部文件访问权限时使用应用私有目录
    public static String getCloudRoot() {
        // Before Android 11, or with all-files access, the shared external yfcloud folder is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without all-files access the shared folder is not writable, so app-private storage
            // is used instead.
            if (!Environment.isExternalStorageManager()) {
                return getCloudDir(YfApplication.getInstance());
            } else {
                // A .nomedia file keeps the media scanner from indexing the photos stored under
                // yfcloud.
                File file = new File(AppUtils.getExternalStoragePath() + File.separator + "yfcloud", ".nomedia");
                if (!file.exists()) {
                    try {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Also calls ensureDir, though mkdirs above has normally created the folder.
                return ensureDir(AppUtils.getExternalStoragePath() + File.separator + "yfcloud");
            }
        }
        File file = new File(AppUtils.getExternalStoragePath() + File.separator + "yfcloud", ".nomedia");
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ensureDir(AppUtils.getExternalStoragePath() + File.separator + "yfcloud");
    }

    // 应用私有存储下的 yfcloud 目录（无外部私有目录时用内部目录）
    public static String getCloudDir(Context context) {
        // getExternalFilesDir can return null when external storage is unavailable, hence the
        // internal fallback.
        File insideStorage = context.getExternalFilesDir(null);
        if (insideStorage == null) {
            insideStorage = context.getFilesDir();
        }
        // Files here are removed with the app, unlike the shared external folder.
        String path = insideStorage.getAbsolutePath() + File.separator + "yfcloud";

        File file = new File(path, ".nomedia");
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ensureDir(path);
    }

    // ========== 顶层目录（不含用户名的全局资源）==========

    // APP版本目录 yfcloud/app/
    public static String getAppDir() {
        // Global resources skip the user name, so they are shared by every account on the device.
        return ensureDir(getCloudRoot() + File.separator + "app");
    }

    // APP版本配置 yfcloud/app/{flavor}/app.json
    public static String getAppJsonPath(String flavor) {
        // Only the flavor directory is created; app.json itself is left to the writer.
        return ensureDir(getAppDir() + File.separator + flavor) + File.separator + "app.json";
    }

    // APP版本文件 yfcloud/app/{flavor}/文件名
    public static String getAppFilePath(String url, String flavor) {
        // The file name is taken from the last part of the URL.
        return ensureDir(getAppDir() + File.separator + flavor)
                + File.separator + FileUtils.getFileName(url, true);
    }

    // 沟通宝目录 yfcloud/discovery/{flavor}/gtb/
    public static String getGoutongbaoDir(Context context) {
        // The channel name becomes a directory level, keeping each channel's discovery content
        // apart.
        String flavor = SettingsHelper.getChannel(context);
        return ensureDir(getCloudRoot() + File.separator + "discovery"
                + File.separator + flavor + File.separator + "gtb");
    }

    // 全景目录 yfcloud/discovery/{flavor}/panorama/
    public static String getPanoramaDir(Context context) {
        String flavor = SettingsHelper.getChannel(context);
        return ensureDir(getCloudRoot() + File.separator + "discovery"
                + File.separator + flavor + File.separator + "panorama");
    }

    // 画册目录 yfcloud/discovery/{flavor}/magazine/
    public static String getMagazineDir(Context context) {
        String flavor = SettingsHelper.getChannel(context);
        return ensureDir(getCloudRoot() + File.separator + "discovery"
                + File.separator + flavor + File.separator + "magazine");
    }

    // 沟通宝JSON yfcloud/discovery/{flavor}/gtb/goutongbao.json
    public static String getGoutongbaoJsonPath(Context context) {
        return getGoutongbaoDir(context) + File.separator + "goutongbao.json";
    }

    // 画册列表JSON yfcloud/discovery/{flavor}/magazine/magazine.json
    public static String getMagazineJsonPath(Context context) {
        return getMagazineDir(context) + File.separator + "magazine.json";
    }

    // 数据缓存目录 yfcloud/用户名/data
    public static String getDataDir() {
        // Depends on the stored user name through getUserDir, so the path changes when another
        // user logs in.
        return ensureDir(getUserDir() + File.separator + "data");
    }

    // 沟通宝素材清单 yfcloud/discovery/{flavor}/goutongbao/seeds.json
    public static String getSeedsPath(Context context) {
        // Note the directory is "goutongbao" from getImageDir, not the "gtb" directory of
        // getGoutongbaoDir.
        return getImageDir(context) + File.separator + "seeds.json";
    }

    // 沟通宝图片目录 yfcloud/discovery/{flavor}/goutongbao
    public static String getImageDir(Context context) {
        return ensureDir(getCloudRoot() + File.separator + "discovery"
                + File.separator + SettingsHelper.getChannel(context) + File.separator + "goutongbao");
    }

    // 画册文件 yfcloud/discovery/{flavor}/magazine/文件名
    public static String getMagazineFilePath(String url, Context context) {
        return getMagazineDir(context) + File.separator + FileUtils.getFileName(url, true);
    }

    // 会议室页面 yfcloud/discovery/{flavor}/magazine/mm_meetingroom.html
    public static String getMeetingRoomUrl(Context context) {
        // Returns a file URL rather than a plain path, ready for loading into a web view.
        return "file:///" + getMagazineDir(context)
                + File.separator + "mm_meetingroom.html";
    }

    // 配置JSON yfcloud/{flavor}/config_json.txt
    public static String getConfigJsonPath(Context context) {
        // Lives in the channel directory from getDeviceDir.
        return getDeviceDir(context) + File.separator + "config_json.txt";
    }

    // 崩溃日志 yfcloud/yfcrash/
    public static File getCrashDir() {
        // Returns a File rather than a String, creating the folder directly instead of through
        // ensureDir.
        File file = new File(getCloudRoot() + File.separator + "yfcrash");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    // 绘图保存目录 yfcloud/drawfile/
    public static String getDrawFileDir() {
        return ensureDir(getCloudRoot() + File.separator + "drawfile");
    }

    // 云台照片目录 yfcloud/yuntaiphoto/
    public static String getYuntaiPhotoDir() {
        return ensureDir(getCloudRoot() + File.separator + "yuntaiphoto");
    }

    // 云台压缩包目录 yfcloud/yuntaizip/
    public static String getYuntaiZipDir() {
        return ensureDir(getCloudRoot() + File.separator + "yuntaizip");
    }

    // 临时目录 yfcloud/temp/
    public static String getTempDir() {
        return ensureDir(getCloudRoot() + File.separator + "temp");
    }

    // ========== 用户级目录（yfcloud/用户名/）==========

    // 用户目录 yfcloud/用户名/
    public static String getUserDir() {
        // An empty stored user name makes this the cloud root itself, so user data then lands at
        // the top level.
        String userName = PreferenceStore.get().getString("userName", "");
        return ensureDir(getCloudRoot() + File.separator + userName);
    }

    // 首页目录 yfcloud/home/
    public static String getHomeDir() {
        return ensureDir(getCloudRoot() + File.separator + "home");
    }

    // 房间根目录 yfcloud/用户名/room/
    public static String getRoomDir() {
        return ensureDir(getUserDir() + File.separator + "room");
    }

    // 房间根目录下的文件
    public static String getRoomFilePath(String fileName, boolean isTempClient) {
        // fileName is appended to the room base directory; toAbsolutePath passes a room id here to
        // get that room's folder.
        return getRoomBaseDir(isTempClient) + File.separator + fileName;
    }

    // 房间根路径（正式客户=room/ 临时客户=tempClient/）
    public static String getRoomBaseDir(boolean isTempClient) {
        // Only formal rooms are per user; all temporary clients share yfcloud/tempClient.
        if (isTempClient) {
            return ensureDir(getTempClientDir());
        } else {
            return ensureDir(getRoomDir());
        }
    }

    // 临时客户目录 yfcloud/tempClient/
    public static String getTempClientDir() {
        return ensureDir(getCloudRoot() + File.separator + "tempClient");
    }

    // 客户目录 yfcloud/用户名/customer/
    public static String getCustomerDir() {
        return ensureDir(getUserDir() + File.separator + "customer");
    }

    // 头像路径 yfcloud/用户名/head.jpg
    public static String getHeadPhotoPath() {
        // The file itself is not created; only the user directory is ensured.
        return getUserDir() + File.separator + "head.jpg";
    }

    // 头像URI（file://）
    public static Uri getHeadPhotoUri(Activity cxt) {
        return Uri.parse("file://" + getHeadPhotoPath());
    }

    // 订单目录 yfcloud/用户名/order/
    public static String getOrderDir() {
        return ensureDir(getUserDir() + File.separator + "order");
    }

    // 缓存目录 yfcloud/用户名/appcache/
    public static String getAppCacheDir() {
        return ensureDir(getUserDir() + File.separator + "appcache");
    }

    // 相对路径转绝对路径
    public static String toAbsolutePath(String path, String roomId, boolean isTempClient) {
        // A null path yields "" rather than an exception.
        if (path == null) {
            return "";
        }
        // A path already under the current root is returned unchanged, so calling this twice is
        // harmless.
        if (path.startsWith(getCloudRoot())) {
            return path;
        }
        // The relative path is appended with no separator, so it is expected to start with one,
        // e.g. base .../room/r1 plus "/a.jpg" gives .../room/r1/a.jpg.
        String basePath = getRoomFilePath(roomId, isTempClient);
        return basePath + path;
    }

    // 绝对路径转相对路径
    public static String toRelativePath(String path, String roomId, boolean isTempClient) {
        // Reverses toAbsolutePath by removing every occurrence of the room base path; a null path
        // throws here.
        String basePath = getRoomFilePath(roomId, isTempClient);
        return path.replace(basePath, "");
    }

    // ========== 数据迁移 ==========

    // 将外部存储中的 yfcloud 目录复制到应用私有目录，复制后文件数不少于原目录时返回 true
    public static boolean migrateFromExternal(Context context) {
        // Reads the legacy location directly from the external storage directory, not through
        // getCloudRoot.
        File oldDir = new File(Environment.getExternalStorageDirectory(), "yfcloud");
        if(!oldDir.exists()) {
            return false;
        }
        // Files already present in the target are counted too, since only totals are compared.
        File newDir = new File(LocalPaths.getCloudDir(context));
        long oldCount = countFiles(oldDir);
        copyFileTree(oldDir, newDir);
        // oldCount > 0 makes an empty legacy folder report false; e.g. 12 files copied to a target
        // now holding 12 or more returns true.
        return countFiles(newDir) >= oldCount && oldCount > 0;
    }

    /**
     * 从用户选择的目录拷贝到应用私有存储
     */
    public static void copyFromDocumentTree(Context context, Uri treeUri) {
        // fromTreeUri returns null when the URI is not a usable tree, in which case nothing is
        // copied.
        DocumentFile sourceTree = DocumentFile.fromTreeUri(context, treeUri);
        if (sourceTree == null) {
            return;
        }
        // The copy always goes to the private directory, whatever getCloudRoot currently returns.
        File targetDir = new File(getCloudDir(context));
        copyDocumentFile(context.getContentResolver(), sourceTree, targetDir);
    }

    // ========== 工具方法 ==========

    private static String ensureDir(String dirPath) {
        // mkdirs failure is only logged; the path is returned either way, so callers may get a
        // directory that does not exist.
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean res = dir.mkdirs();
            LogUtil.d("mkdirs", dir.getAbsolutePath() + " mkdirs:" + res);
        }
        return dirPath;
    }

    // 渠道目录 yfcloud/{flavor}/
    public static String getDeviceDir(Context context) {
        String flavor = SettingsHelper.getChannel(context);
        return ensureDir(getCloudRoot() + File.separator + flavor);
    }

    private static void copyDocumentFile(ContentResolver resolver,
                                          DocumentFile sourceDir,
                                          File targetDir) {
        // Directories recurse into their children; for a file, targetDir is the destination file
        // path itself.
        if (sourceDir.isDirectory()) {
            DocumentFile[] childs = sourceDir.listFiles();
            if (childs == null) {
                return;
            }
            for (DocumentFile child : childs) {
                // A child with no name maps to new File(targetDir, ""), whose path is targetDir
                // itself.
                File target = new File(targetDir, child.getName() == null ? "" : child.getName());
                // Directories are created before recursing, so an empty source directory still
                // appears in the target.
                if (child.isDirectory() && !target.exists()) {
                    target.mkdirs();
                }
                copyDocumentFile(resolver, child, target);
            }
        } else {
            try {
                // openInputStream may return null from the provider, in which case the file is
                // skipped.
                try (InputStream is = resolver.openInputStream(sourceDir.getUri())) {
                    if (is == null) {
                        return;
                    }
                    // Parent creation covers a file whose enclosing directory was not made earlier
                    // in the walk.
                    File parent = targetDir.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream os = new FileOutputStream(targetDir)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        // read returns -1 at end of stream, which ends the loop; each 8192-byte
                        // chunk is written as read.
                        while ((len = is.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void copyFileTree(File srcDir, File dstDir) {
        // Mirrors the tree recursively, creating each destination directory before its children.
        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                dstDir.mkdirs();
            }
            File[] children = srcDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Each child keeps its name, so the relative layout under dstDir matches
                    // srcDir.
                    copyFileTree(child, new File(dstDir, child.getName()));
                }
            }
        } else {
            try {
                File parent = dstDir.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // Existing destination files are overwritten; a failure on one file is printed and
                // the walk continues with the next.
                try (FileInputStream fis = new FileInputStream(srcDir);
                     FileOutputStream fos = new FileOutputStream(dstDir)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts regular files only, recursing into folders, so an empty folder adds 0 and a missing
     * path returns 0.
     */
    private static long countFiles(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return 1;
        }
        long count = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                count += countFiles(child);
            }
        }
        return count;
    }
}
