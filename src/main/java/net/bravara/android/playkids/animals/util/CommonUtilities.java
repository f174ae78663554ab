/*
 * Holds the shared preference key names and intent constants, plus helpers that check connectivity
 * and convert density-independent pixels to screen pixels.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

/**
 * Provides constants and helper methods.
 */
public final class CommonUtilities {

	// Preferences names
	public final static String PREFERENCES_NAME = "GeneralPreferences";
	public final static String PREFERENCES_NOTIFICATION = "NotificationPreferences";
	public final static String PREFERENCES_HIGHLIGHTSHOWN = "HighlightShownV2";
    public final static String PREFERENCES_HIGHLIGHTSHOWN_UPDATE = "HighlightShownV2update";
	public final static String PREFERENCES_MUTE = "Mute";
	public final static String PREFERENCES_MEMOTESTSCORE = "MemotestScore";
	public final static String PREFERENCES_MAX_LEVEL = "MaxLevel";
	public final static String PREFERENCES_CURRENTLEVEL = "CurrentLevel";
	public final static String PREFERENCES_FIRST_TIME_AFTER_UPDATE = "FirstTimeAfterUpdate";
	public final static String PREFERENCES_CURRENTLANGUAGE = "CurrentLanguage";

	// Google project id
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "net.bravara.android.playkids.animals.DISPLAY_MESSAGE";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Returns true while the active network is connected or still connecting, and false when the
	 * device has no active network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Scales by the display density of the context's resources, so at a density of 2.0, 10 dp
	 * gives 20.0 pixels.
	 */
	public static float dpToPixels(Context context, int dps){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dps,context.getResources().getDisplayMetrics());
	}

	public static String getPublicKey() {
        return "YOUR_LICENSE_PUBLIC_KEY";
    }

}
