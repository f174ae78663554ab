// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: keeps the user properties it is
// given in a map and logs them; nothing leaves the device.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Analytics stand-in, one instance per process.
 */
public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    private final Map<String, String> mUserProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Sets a user property; a null value removes it.
     */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            mUserProperties.remove(name);
        } else {
            mUserProperties.put(name, value);
        }
        Log.i(TAG, "User property " + name + " = " + value);
    }

    /**
     * Returns a copy of the user properties set so far.
     */
    public synchronized Map<String, String> getUserProperties() {
        return Collections.unmodifiableMap(new HashMap<>(mUserProperties));
    }
}
