package com.taldevik.script;

import android.app.Application;

import com.taldevik.script.db.UserStorageManager;

public class ScriptApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity, so UserStorageManager is set up before
        // screens start.
        UserStorageManager.initializeInstance(getApplicationContext());
    }
}
