/*
 * Stand-in for Baidu Mobile Statistics (mtj-sdk), whose served jar fails verification on Java 17.
 * It has only the calls the app makes and sends nothing anywhere: each event is written to logcat.
 */
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void onEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label, 1);
    }

    public static void onEvent(Context context, String eventId, String label, int count) {
        Log.d(TAG, "event " + eventId + " [" + label + "] x" + count);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        Log.d(TAG, "event start " + eventId + " [" + label + "]");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "pause " + activity.getClass().getSimpleName());
    }
}
