/*
 * Counts app launches, both overall and per caller-chosen key, in the private
 * "OPENED_TIMES_PREFERENCES_NAME" preferences. Increments write asynchronously with apply, and
 * reads use a default of 1 while increments start from 0, so the count reads 1 both before the
 * first increase and after it.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LaunchCounter {
    private static final String TAG = "LaunchCounter";

    public static final String OPENED_TIMES_PREFERENCES_NAME = "OPENED_TIMES_PREFERENCES_NAME";

    public static final String LAUNCH_COUNT = "LAUNCH_COUNT";

    /**
     * Reads the stored count with a default of 0 and writes count + 1; the first call stores 1.
     */
    public static void increaseLaunchCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OPENED_TIMES_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long count = preferences.getLong(LAUNCH_COUNT, 0) + 1;
        editor.putLong(LAUNCH_COUNT, count);
        editor.apply();
    }

    public static long getLaunchCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OPENED_TIMES_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The default of 1 means a fresh install reports one launch before increaseLaunchCount has
        // ever run.
        return preferences.getLong(LAUNCH_COUNT, 1);
    }

    /**
     * Each key has its own counter stored under "LAUNCH_COUNT_" + key, separate from the overall
     * one.
     */
    public static void increaseLaunchCountWithKey(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(OPENED_TIMES_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long count = preferences.getLong(LAUNCH_COUNT+"_"+key, 0) + 1;
        editor.putLong(LAUNCH_COUNT+"_"+key, count);
        Log.d(TAG, "increaseLaunchCountWithKey: "+count);
        editor.apply();
    }

    public static long getLaunchCountWithKey(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(OPENED_TIMES_PREFERENCES_NAME, Context.MODE_PRIVATE);
        Log.d(TAG, "getLaunchCountWithKey: "+preferences.getLong(LAUNCH_COUNT+"_"+key, 1));
        // Like getLaunchCount, an unseen key reads as 1.
        return preferences.getLong(LAUNCH_COUNT+"_"+key, 1);
    }

}
