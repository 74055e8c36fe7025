// Stand-in for the Google Analytics v3 MapBuilder: builds the hit's fields as a map, which the
// EasyTracker stand-in drops.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Only two factories here; the library's MapBuilder also has set, get, createAppView and others.
 */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder b = new MapBuilder();
        b.map.put("&t", "event");
        b.map.put("&ec", category);
        b.map.put("&ea", action);
        b.map.put("&el", label);
        b.map.put("&ev", value == null ? null : value.toString());
        return b;
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        MapBuilder b = new MapBuilder();
        b.map.put("&t", "exception");
        b.map.put("&exd", description);
        b.map.put("&exf", String.valueOf(fatal));
        return b;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
