/*
 * STAND-IN for Baidu Cloud Push's PushManager (the push SDK can't be had): only the calls the app
 * makes. It keeps whether push work was started, with which login type and key, and whether
 * location-based push was enabled; no message is ever delivered.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    private static boolean started;
    private static boolean lbsEnabled;
    private static int loginType;
    private static String apiKey;

    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        PushManager.loginType = loginType;
        PushManager.apiKey = apiKey;
        started = true;
    }

    public static synchronized void stopWork(Context context) {
        started = false;
        lbsEnabled = false;
    }

    public static synchronized void enableLbs(Context context) {
        lbsEnabled = true;
    }

    public static synchronized boolean isPushEnabled(Context context) {
        return started;
    }
}
