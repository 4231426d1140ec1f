package com.renlalio.cloudlibrary;

import android.app.Application;
import android.os.Build;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renlalio.cloudlibrary.businessutil.GalleryManager;
import com.renlalio.cloudlibrary.businessutil.SettingsDefaults;
import com.renlalio.cloudlibrary.clouduser.CloudUserManager;
import com.renlalio.cloudlibrary.clouduser.CloudUserState;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.drawing.GCApp;
import com.renlalio.cloudlibrary.drawing.GlobalConfig;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.FileTextUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The application: sets up the preference stores, the user state, the gallery, the image
 * loader and the crash log writer before any screen starts, and hosts the drawing configuration
 * (GCApp).
 */
public class YfApplication extends Application implements GCApp {
    private static YfApplication instance;
    /** Set once the user manager sees a logged-in user. */
    public static boolean ready = false;
    /** Set when the logged-in account is the guest ("游客") account. */
    public static boolean isTemCLient = false;

    private CloudUserManager userManager;
    private CloudUserState userState;
    private GlobalConfig globalConfig;

    public static YfApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PreferenceStore.init(this);
        YFConfig.init(this);
        SettingsDefaults.ensureDefaults(this);
        userManager = new CloudUserManager();
        userManager.init(this);
        userState = new CloudUserState();
        userState.init(this);
        GalleryManager.init(this);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).build());
        writeCrashLogs();
    }

    /**
     * Each uncaught exception leaves a crash log in LocalPaths.getCrashDir() in the form
     * CrashLogUploader sends (version, system, then the trace; a .txt under 4096 bytes); the
     * exception then goes on to the handler that was there before.
     */
    private void writeCrashLogs() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            String log = AppUtils.getVersionName(this) + "\nAndroid " + Build.VERSION.RELEASE + " "
                    + Build.MODEL + "\n" + trace;
            FileTextUtils.writeTextFile(log.substring(0, Math.min(log.length(), 1300)),
                    new File(LocalPaths.getCrashDir(), "crash_" + System.currentTimeMillis() + ".txt").getPath());
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    public CloudUserManager getUserManager() {
        return userManager;
    }

    public CloudUserState getUserState() {
        return userState;
    }

    public static void showToastResource(int resId) {
        showToastResource(resId, Toast.LENGTH_SHORT);
    }

    public static void showToastResource(int resId, int duration) {
        Toast.makeText(instance, resId, duration).show();
    }

    public static String getStringRes(int resId) {
        return instance.getString(resId);
    }

    public static String getResString(int resId) {
        return getStringRes(resId);
    }

    /** Builds the drawing configuration; a failure leaves it unset and the level at 0. */
    @Override
    public void init() {
        try {
            globalConfig = GlobalConfig.create(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        if (globalConfig == null) {
            init();
        }
        return globalConfig;
    }

    /** 1 once the drawing configuration is built, else 0. */
    @Override
    public int getLevel() {
        return globalConfig == null ? 0 : 1;
    }
}
