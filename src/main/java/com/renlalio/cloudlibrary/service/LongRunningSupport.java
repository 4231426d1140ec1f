package com.renlalio.cloudlibrary.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while an ALongRunningService handles an intent: one counted partial wake
 * lock, shared by the live services and let go when the last of them is destroyed.
 */
final class LongRunningSupport {
    private static PowerManager.WakeLock wakeLock;
    private static int liveServices;

    private LongRunningSupport() {}

    static synchronized void init(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cloudlibrary:LongRunningService");
            wakeLock.setReferenceCounted(true);
        }
    }

    static synchronized void onServiceCreated() {
        liveServices++;
    }

    static synchronized void onServiceDestroyed() {
        if (--liveServices == 0) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    static synchronized void onWorkStarted() {
        wakeLock.acquire();
    }

    static synchronized void onWorkFinished() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
