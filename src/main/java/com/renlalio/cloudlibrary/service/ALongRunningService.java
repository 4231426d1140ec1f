/*
 * Base service that brackets its own lifetime and each start request with LongRunningSupport
 * calls; subclasses implement only handleIntent, which runs synchronously inside onStartCommand on
 * the main thread.
 */
package com.renlalio.cloudlibrary.service;

import android.app.Service;
import android.content.Intent;

public abstract class ALongRunningService extends Service {
    
    @Override
    public void onCreate() {
        super.onCreate();
        LongRunningSupport.init(this.getApplicationContext());
        LongRunningSupport.onServiceCreated();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        LongRunningSupport.onServiceDestroyed();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LongRunningSupport.onWorkStarted();
        try {
            handleIntent(intent);
        }
        finally {
            // The finally block pairs every onWorkStarted with onWorkFinished even when
            // handleIntent throws.
            LongRunningSupport.onWorkFinished();
        }
        return START_NOT_STICKY;
    }
    
    protected abstract void handleIntent(Intent intent);
}
