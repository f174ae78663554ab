/*
 * Decides when to ask for an app-store rating and wires the answers of a popup the caller
 * supplies. checkAppRate runs once per launch: it counts launches and stores the first-launch time
 * in the "apprater" preferences, and once the threshold is met it sets a static flag held only in
 * memory. showRateDialogIfShould consumes that flag, attaches rate, later and cancel listeners,
 * then shows the popup. Each listener logs a Google Analytics event and updates the same
 * preferences. A stored don't-show flag stops both counting and prompting.
 */
package net.bravara.android.playkids.animals.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;

public class AppRater {
    /**
     * Lives only as long as the process; a new process starts with false until checkAppRate sets
     * it again.
     */
    private static boolean shouldRate = false;
	public static final String PREFERENCES_NAME = "apprater";

    private final static int DAYS_UNTIL_PROMPT = 0;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Number of No answers allowed before prompting stops; at 0 the first No ends prompting.
     */
    private final static int CANCEL_REPROMPT = 0;

    private static final String PARAM_DONT_SHOW = "dont_show_again";
    private static final String PARAM_NO_COUNT = "clicks_on_no";
    private static final String PARAM_FIRST_LAUNCH = "date_first_launch";

    public static final String PARAM_LAUNCH_COUNT_V2 = "launch_count";

    public static void checkAppRate(Context c) {
        boolean dontShowAgain, isTime;
        Long date_firstLaunch;
        long launch_count;

        SharedPreferences.Editor editor;
		final SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        dontShowAgain = prefs.getBoolean(PARAM_DONT_SHOW, false);
        // Returning here also skips the launch count, so the count stays frozen once the user opts
        // out.
        if (dontShowAgain) { //we don't check anything, user doesn't want to rate
            return;
        }

        editor = prefs.edit();

        launch_count = prefs.getLong(PARAM_LAUNCH_COUNT_V2, 0) + 1;
        editor.putLong(PARAM_LAUNCH_COUNT_V2, launch_count);

        //date first launch
        date_firstLaunch = prefs.getLong(PARAM_FIRST_LAUNCH, 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PARAM_FIRST_LAUNCH, date_firstLaunch);
        }

        // Wait at least n days before opening
        isTime = launch_count >= LAUNCHES_UNTIL_PROMPT &&
                System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000));

        // With DAYS_UNTIL_PROMPT at 0 only the count matters: launches one, two and three store 1,
        // 2 and 3, and the third sets shouldRate.
        if (isTime) {
            shouldRate = true;
        }
        editor.commit();
    }

    public static boolean showRateDialogIfShould(final Context mContext, final AppRaterPopup popup) {

        if (!shouldRate) {
            return false;
        }

        // The No count is read now, so the cancel listener compares against the value stored when
        // the popup was shown.
        final int noCounts = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(PARAM_NO_COUNT, 0);
        final SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();

        // All three listeners cast mContext to Activity and its application to PlayKidsAnimalsApp,
        // so mContext must be such an Activity or the click fails.
        popup.setRateListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayKidsAnimalsApp) ((Activity) mContext).getApplication())
                        .getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Rate Calificacion")
                        .setAction("Yes")
                        .setValue(0)
                        .build());

                final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
                if (editor != null) {
                    // Saved before the store is opened, so the prompt never returns even if no
                    // store app handles the intent.
                    editor.putBoolean(PARAM_DONT_SHOW, true);
                    editor.commit();
                }
                try {
                    mContext.startActivity(marketIntent);
                } catch (ActivityNotFoundException ignore) {
                } // No app store: the popup just closes.
                popup.dismiss();
            }
        });

        popup.setRateLaterListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((PlayKidsAnimalsApp)((Activity) mContext).getApplication())
                        .getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Rate Calificacion")
                        .setAction("Later")
                        .setValue(0)
                        .build());

                if (editor != null) {
                    // Resetting the count to 2 means the next checkAppRate call stores 3 and
                    // prompts again on the next launch.
                    editor.putLong(PARAM_LAUNCH_COUNT_V2, 2);
                    editor.commit();
                }
                popup.dismiss();
            }
        });

        popup.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayKidsAnimalsApp)((Activity) mContext).getApplication())
                        .getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Rate Calificacion")
                                .setAction("No")
                                .setValue(0)
                                .build());
                if (editor != null) {
                    // Stored counts start at 0 and only grow, so with CANCEL_REPROMPT at 0 this
                    // branch is never taken. At 1, the first No would store 1 and rearm like
                    // Later, and the second would stop prompts.
                    if (noCounts < CANCEL_REPROMPT) {
                        editor.putInt(PARAM_NO_COUNT, noCounts + 1);
                        editor.putLong(PARAM_LAUNCH_COUNT_V2, 2);
                    } else {
                        editor.putBoolean(PARAM_DONT_SHOW, true);
                    }
                    editor.commit();
                }
                popup.dismiss();
            }
        });

        // Cleared before showing, so one successful check gives at most one popup.
        shouldRate = false;
        popup.show();
        return true;
    }

    public interface AppRaterPopup {
        void show();
        void dismiss();
        void setRateListener(View.OnClickListener listener);
        void setRateLaterListener(View.OnClickListener listener);
        void setCancelListener(View.OnClickListener listener);
    }

    public static long getLaunches(Context c) {
    	// Returns 0 until the first checkAppRate call stores a count.
    	return c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(PARAM_LAUNCH_COUNT_V2, 0);
    }
}
