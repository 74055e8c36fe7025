// Stand-in for the Google Analytics v3 StandardExceptionParser: describes an exception as its class
// and message, with the thread's name.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        return t.getClass().getSimpleName() + " (@" + threadName + "): " + t.getMessage();
    }
}
