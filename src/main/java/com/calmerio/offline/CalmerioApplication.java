package com.calmerio.offline;

import android.app.Application;
import android.util.Log;

/**
 * CalmerioApplication — Custom Application class that schedules
 * background syncing on startup.
 */
public class CalmerioApplication extends Application {

    private static final String TAG = "CalmerioApp";

    @Override
    public void onCreate() {
        // This runs once per process before any activity starts, so sync is scheduled on every
        // cold start.
        super.onCreate();
        Log.i(TAG, "Calmerio AI starting...");

        // Schedule background sync worker on app launch
        SyncWorker.schedule(this);
        Log.i(TAG, "Background sync scheduled");
    }
}
