// Stand-in for com.google.android.gcm.GCMRegistrar (the GCM client helper): keeps the registration
// id and the registered-on-server flag in SharedPreferences. There is no GCM service: register
// assigns a new id at once.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * Static helpers to register the device and remember the registration.
 */
public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException on an Android version older than 2.2 (API 8).
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * The stand-in needs no receiver or permission in the manifest, so there is nothing to check.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * The stand-in holds no receiver, so there is nothing to release.
     */
    public static void onDestroy(Context context) {
    }

    /**
     * Returns the stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the device for the given senders: a new id is assigned and stored.
     */
    public static void register(Context context, String... senderIds) {
        String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        Log.v(TAG, "Registered with id " + regId);
    }

    /**
     * Unregisters the device: the stored id is cleared.
     */
    public static void unregister(Context context) {
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        Log.v(TAG, "Unregistered");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
