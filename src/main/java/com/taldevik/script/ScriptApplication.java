package com.taldevik.script;

import android.app.Application;
import android.content.Context;

import com.taldevik.script.db.UserStorageManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ScriptApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // Runs once per process before any activity, so UserStorageManager is set up before
        // screens start.
        UserStorageManager.initializeInstance(getApplicationContext());
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The server's and the database's date format: UTC, fixed width, so that text order is time
     * order. A new instance each call, as SimpleDateFormat is not thread-safe.
     */
    public static DateFormat getUtcDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
