/*
 * Builds the app's folder paths on external storage, all under a yfcloud folder, and creates each
 * folder when its path is requested. User folders are keyed by the userName setting, so their
 * paths change when that setting changes, while the temp, discovery and app folders are shared by
 * all users. Each call rebuilds the path from the storage root, so it touches the file system
 * every time.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.net.Uri;

import com.renlalio.cloudlibrary.businessutil.StringValueUtil;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.FileOperateUtil;
import com.renlalio.common.utils.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * 数据储存路径管理器
 */
public class DataPathManager {
    public static final String VERSION_FILE="ver.property";

    public static final String ROOMLIST_SUFFIX = ".roomlist.xml";
    public static final String DOWNLOAD_ROOMLIST_SUFFIX = ".list.xml";


    /**
     * Creates the folder and any missing parents, then returns the path unchanged. A failed mkdirs
     * is not reported.
     */
    private static String mkdirs(String path){
        File f = new File(path);

        if(!f.exists()){
            f.mkdirs();
        }

        return path;
    }

    /**
     * 所有的数据储存根目录
     */
    public static String getRootPath(){
        String sdcardPath = AppUtils.getExternalStoragePath();
        // Puts a .nomedia file in the root, which the Android media scanner takes as a sign to
        // skip the folder's media.
        File file = new File(sdcardPath+ File.separator+"yfcloud", ".nomedia");
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                // Parents are created first so that createNewFile can succeed on the first run.
                // Errors are only logged.
                file.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return mkdirs(AppUtils.getExternalStoragePath() + File.separator+"yfcloud");
    }

    public static String getTempRootPath(){//这里是创建了tempClient的文件夹
        return mkdirs(getRootPath() + File.separator + "tempClient");
    }
    /**
     * 当前用户的数据储存跟目录
     */
    public static String getCurrentUserPath(){
        // An empty userName resolves to the root folder itself.
        return mkdirs(getRootPath() + File.separator + YFConfig.instance().get("userName", ""));
    }

    /**
     * 获取当前用户的头像地址
     */
    public static String getUserHeadPhotoPath(){
        return getCurrentUserPath() + File.separator + "head.jpg";
    }

    /**
     * 获取当前用户的头像地址的Uri
     */
    public static Uri getUserHeadPhotoUri(){
        return Uri.parse("file://" + getUserHeadPhotoPath());
    }

    /**
     * 当前用户的roomList
     */
    public static String getCurrentUserRoomPath(){
        return mkdirs(getCurrentUserPath() + File.separator + "room");
    }

    /**
     * 获取客户图片数据的根目录
     * @param customer_id 客户的ID
     * @param isTemp 是否为未建店客户
     */
    public static String getCustomerDataRootPath(String customer_id,boolean isTemp){
        // Only the parent folder is created here, not the customer's own folder.
        return getCustomrListRoot(isTemp)+ File.separator+customer_id;
    }


    public static String getCustomrListRoot(boolean isTemp){
        // Temp customers' data sits in the shared temp root, and formal customers' data under the
        // user's room folder.
        return isTemp?mkdirs(getTempRootPath()):mkdirs(getCurrentUserRoomPath());
    }
    /**
     * 当前用户的顾客数据储存目录
     */
    public static String getCurrentUserCustomerPath(){
        return mkdirs(getCurrentUserPath() + File.separator + "customer");
    }

    public static String getWySeedRootPath(){
        return mkdirs(getRootPath() + File.separator+"discovery"+File.separator+"wygtb");
    }


    public static String getSpSeedRootPath(){
        return mkdirs(getRootPath() + File.separator + "discovery"+File.separator+"spgtb");
    }


    public static String getYfSeedRootPath(){
        return mkdirs(getRootPath() + File.separator + "discovery"+File.separator+"yfgtb");
    }

    public static String getSeedRootPath(Context context){
        String brand = StringValueUtil.getBrandID(context);
        // Brand ids sp and wy get their own folders. Any other brand, including null, falls back
        // to yfgtb.
        if("sp".equals(brand)){
            return getSpSeedRootPath();
        }else if("wy".equals(brand)){
            return getWySeedRootPath();
        } else {
            return getYfSeedRootPath();
        }
    }

    public static String getGtbJsonPath(Context context){
        return getSeedRootPath(context) + File.separator + "goutongbao.json";
    }

    public static String getMagazineRootPath(){
        return mkdirs(getRootPath()+File.separator+"discovery"+File.separator+"magazine");
    }

    public static String getMagezineHomePageUrl(){
        // Builds a file URL for the magazine start page without checking that the page exists.
        return "file:///"+getMagazineRootPath()+File.separator+"mm_meetingroom.html";
    }

    public static String getMagazinePath(String magazine_url){
        return getMagazineRootPath()+File.separator+ FileOperateUtil.getFileName(magazine_url, true);
    }

    public static String getAppRootPath(){
        return mkdirs(getRootPath()+File.separator+"app");
    }

    public static String getAppPath(String app_url){
        return getAppRootPath()+File.separator+FileOperateUtil.getFileName(app_url, true);
    }

    public static String getMagazineJsonPath(){
        return getMagazineRootPath()+File.separator+"magazine.json";
    }
    public static String getAppJsonPath(){
    return getAppRootPath()+File.separator+"app.json";
}
    /**
     * 缓存路径.
     */
    public static String getCurentUserCachePath(){
        return mkdirs(getCurrentUserPath()+File.separator+"appcache");
    }


    /**
     * 推荐文件的根目录
     */
    public static String getCurrentUserRemmendPath(){
        // Unlike the per-user methods, this path does not depend on userName.
        return mkdirs(AppUtils.getExternalStoragePath() + File.separator+"yfcloud" + File.separator + "home");
    }

    /**
     * 崩溃日志的储存路径
     */
    public static File getCrashPath(){
        // Returns a File rather than a String, and builds the path directly, so the .nomedia step
        // in getRootPath does not run.
        File file = new File(AppUtils.getExternalStoragePath() + File.separator+"yfcloud" +File.separator+"yfcrash");
        if(!file.exists()){
            file.mkdirs();
        }
        return file;
    }

    public static String getCurrentUserOrderPath() {
        return mkdirs(getCurrentUserPath() + File.separator + "order");
    }
    public static String getZipFilePath(){
        return mkdirs(getRootPath() + File.separator + "temp");

    }
    public static String getPhotoFullPath(String path,String cid,boolean isTemp){
        // A path already under the root is returned unchanged. Any other path is treated as
        // relative to the customer's data folder and appended with no separator, so "/a.jpg"
        // becomes the customer folder followed by /a.jpg.
        if (path==null) return null;

        if (!path.startsWith(getRootPath())){
            return getCustomerDataRootPath(cid,isTemp)+path;
        }
        return path;
    }

    public static String getPhotoRelativePath(String absolutePath,String cid,boolean isTemp){

        // Reverses getPhotoFullPath by removing the customer folder prefix and keeping the leading
        // separator, so the customer folder plus /a.jpg gives /a.jpg. A path outside that folder
        // comes back unchanged.
        return absolutePath.replace(getCustomerDataRootPath(cid,isTemp),"");
    }
}
