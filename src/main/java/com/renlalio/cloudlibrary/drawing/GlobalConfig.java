/*
 * Holds the drawing host built from an AppData, plus a counter for ids, and is reached through the
 * application object. The static helpers all cast the application context to GCApp, so they need
 * that application class. from returns null for a null context, and otherwise the instance that
 * GCApp keeps.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;

import com.renlalio.common.utils.LogUtil;

public final class GlobalConfig {
    private DrawingHost appData = null;
    private int accessCount = 0;

    private GlobalConfig(Context ctx) throws Exception {
        this.appData = new AppData(ctx);
    }

    public static GlobalConfig create(Context ctx) throws Exception {
        LogUtil.i("mobile-design", "creating GlobalConfig(GC)");
        return new GlobalConfig(ctx);
    }

    public static boolean initialize(Context ctx) {
        GCApp app = (GCApp) ctx.getApplicationContext();
        app.init();

        return true;
    }

    public static GlobalConfig from(Context ctx) {
        if (ctx == null) return null;
        else return ((GCApp) ctx.getApplicationContext()).getGlobalConfig();
    }

    public static boolean isAtLeastLevel(Context ctx) {
        GCApp app = (GCApp) ctx.getApplicationContext();
        return (app.getLevel() >= 1);
    }

    public int nextId() {
        // Post-increment: the first call returns 0, then 1, then 2.
        return accessCount++;
    }

    public DrawingHost getAppData() {
        return appData;
    }
}
