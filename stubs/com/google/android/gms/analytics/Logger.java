// Stand-in for Google Analytics v4's com.google.android.gms.analytics.Logger: keeps the log level
// and writes the tracker's messages to android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

/**
 * Log level holder of the analytics stand-in; levels as in the library: 0 verbose, 1 info,
 * 2 warning, 3 error.
 */
public class Logger {

    private static final String TAG = "GAv4";
    private static final int INFO = 1;

    private int mLogLevel = INFO;

    /**
     * Sets the lowest level that is written to the log.
     */
    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    public int getLogLevel() {
        return mLogLevel;
    }

    /**
     * Writes an info message when the level allows it.
     */
    void info(String message) {
        if (mLogLevel <= INFO) {
            Log.i(TAG, message);
        }
    }
}
