// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig: defaults read from an XML
// resource, fetch and activate completing their Task. There is no server: a fetch brings no
// values, so the active values are the defaults overlaid by nothing until a fetch brings some.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Remote config stand-in, one instance per process.
 */
public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig sInstance;

    private final Context mContext;
    private final Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActivated = new HashMap<>();
    private Map<String, String> mFetched;
    private FirebaseRemoteConfigSettings mSettings =
            new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        mContext = context;
    }

    /**
     * The library takes its context from the app it was set up in; here that is the running
     * Application.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig(ActivityThread.currentApplication());
        }
        return sInstance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
        return Tasks.forResult(null);
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(mSettings);
    }

    /**
     * Reads the defaults from an XML resource of the form
     * {@code <defaultsMap><entry><key/><value/></entry></defaultsMap>}.
     */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        XmlResourceParser parser = mContext.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        mDefaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read defaults " + resourceId, e);
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        return Tasks.forResult(null);
    }

    /**
     * Fetches the values to activate next. With no server the fetch succeeds and brings none.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        mFetched = new HashMap<>();
        Log.i(TAG, "Fetched " + mFetched.size() + " values");
        return Tasks.forResult(null);
    }

    /**
     * Makes the last fetched values the active ones; the task's result tells whether the active
     * values changed.
     */
    public synchronized Task<Boolean> activate() {
        if (mFetched == null) {
            return Tasks.forResult(false);
        }
        boolean changed = !mFetched.equals(mActivated);
        mActivated = mFetched;
        mFetched = null;
        return Tasks.forResult(changed);
    }

    /**
     * Returns the active value of a key, else its default, else "".
     */
    public synchronized String getString(String key) {
        String value = mActivated.get(key);
        if (value == null) {
            value = mDefaults.get(key);
        }
        return value == null ? "" : value;
    }
}
