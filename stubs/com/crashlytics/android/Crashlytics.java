// Stand-in for Crashlytics: the crash-reporting kit. Keys, user id and logged exceptions are
// kept in memory for the life of the process; nothing is sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {

    private static final Map<String, Object> keys = new LinkedHashMap<String, Object>();
    private static final List<Throwable> loggedExceptions = new ArrayList<Throwable>();
    private static String userIdentifier;

    public Crashlytics() {
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    // Records a caught exception as a non-fatal report.
    public static synchronized void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }
}
