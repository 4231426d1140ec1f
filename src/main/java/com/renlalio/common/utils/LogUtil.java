/*
 * Forwards log calls at the error, warn, info, debug and verbose levels to android.util.Log, but
 * only while the constant isDebug is true. Because isDebug is a static final true, every method
 * currently logs; setting it to false silences all of them at once.
 */
package com.renlalio.common.utils;

import android.util.Log;

/**
 * <p>
 * 使用isDebug开关来控制关闭日志
 * </p>
 *
 */
@SuppressWarnings("unused")
public class LogUtil {

    /**
     * 设置是否控制台输入信息
     */
    public static final boolean isDebug = true;

    /**
     * Three-argument overloads pass msg to Log unchanged, so a null msg reaches Log as is.
     */
    public final static void e(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.e(tag, msg, tr);
        }
    }

    public final static void e(String tag, String msg) {
        if (isDebug) {
            // Appending "" turns a null msg into the text "null" before it reaches Log; every
            // two-argument message overload does this.
            Log.e(tag, msg + "");
        }
    }

    public final static void w(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.w(tag, msg, tr);
        }
    }

    public final static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, msg + "");
        }
    }

    public final static void w(String tag, Throwable tr) {
        if (isDebug) {
            // Logs only the throwable at warning level, with no message text.
            Log.w(tag, tr);
        }
    }

    public final static void i(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.i(tag, msg, tr);
        }
    }

    public final static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg + "");
        }
    }

    public final static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg + "");
        }
    }

    public final static void d(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.d(tag, msg, tr);
        }
    }

    public final static void v(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.v(tag, msg, tr);
        }
    }

    public final static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, msg + "");
        }
    }

}
