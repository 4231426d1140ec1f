package com.renlalio.cloudlibrary.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake for ALongRunningService: one counted partial wake lock, held while a service
 * is alive and, within that, while it handles each intent.
 */
final class LongRunningSupport {
    private static PowerManager.WakeLock wakeLock;

    private LongRunningSupport() {}

    static synchronized void init(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cloudlibrary:LongRunningService");
            wakeLock.setReferenceCounted(true);
        }
    }

    static synchronized void onServiceCreated() {
        wakeLock.acquire();
    }

    static synchronized void onServiceDestroyed() {
        release();
    }

    static synchronized void onWorkStarted() {
        wakeLock.acquire();
    }

    static synchronized void onWorkFinished() {
        release();
    }

    private static void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
