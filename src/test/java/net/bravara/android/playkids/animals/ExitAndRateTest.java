/*
 * Checks the rating popup that can come between the exit dialog and the activity finishing. The
 * launch count preset in AppRater's preferences decides whether it shows. Each answer then leads
 * somewhere different: yes opens the store, later asks again at the next launch, and no stops the
 * asking for good.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.RatePopup;
import net.bravara.android.playkids.animals.util.AppRater;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ExitAndRateTest extends ParentalAppTest {

    /**
     * AppRater's own preferences file, opened private; the tests preset the launch count in it and
     * read dont_show_again from it.
     */
    private SharedPreferences rater() {
        return context().getSharedPreferences(AppRater.PREFERENCES_NAME, 0);
    }

    /** Back at the menu's root, then "yes" in the exit dialog. */
    private void exit(MainActivity main) {
        // At the menu's root, back shows a dialog instead of finishing; yes must dismiss it, and
        // settle(() -> true) then idles the looper one 100 ms step so what follows the dialog
        // runs.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.yes).performClick();
        assertFalse(dialog.isShowing());
        settle(() -> true);
    }

    private void answerRate(MainActivity main, int answer) {
        // Whatever the answer, the activity must be finishing right after the click.
        settle(() -> find(main, RatePopup.class) != null);
        find(main, RatePopup.class).getView().findViewById(answer).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void thirdLaunchExitAsksForARatingThatOpensTheStore() {
        // A stored count of 2 makes this start the third launch, the one that asks.
        rater().edit().putLong(AppRater.PARAM_LAUNCH_COUNT_V2, 2).commit();
        MainActivity main = startAtMenu();
        exit(main);
        // The rating popup comes in place of finishing.
        assertFalse(main.isFinishing());
        answerRate(main, R.id.yes);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue(rater().getBoolean("dont_show_again", false));
    }

    @Test
    public void rateOnADeviceWithoutAStoreClosesThePopup() {
        rater().edit().putLong(AppRater.PARAM_LAUNCH_COUNT_V2, 2).commit();
        MainActivity main = startAtMenu();
        // checkActivities(true) makes Robolectric fail startActivity when nothing resolves the
        // intent, as on a device without a store; the answer must still close the popup and
        // finish.
        shadowOf(main.getApplication()).checkActivities(true);
        exit(main);
        answerRate(main, R.id.yes);
    }

    @Test
    public void laterAsksAgainNextLaunchNoStopsAskingAndExitThenFinishes() {
        rater().edit().putLong(AppRater.PARAM_LAUNCH_COUNT_V2, 2).commit();
        MainActivity first = startAtMenu();
        exit(first);
        answerRate(first, R.id.later);
        // Later leaves the stored count at 2, so the next launch asks again.
        assertEquals(2, rater().getLong(AppRater.PARAM_LAUNCH_COUNT_V2, 0));

        MainActivity second = start(new Intent(context(), MainActivity.class));
        // Popups shown at this launch's opening are closed first, so that back at the menu's root
        // brings up the exit dialog.
        closePopups(second);
        exit(second);
        answerRate(second, R.id.no);
        assertTrue(rater().getBoolean("dont_show_again", false));

        MainActivity third = start(new Intent(context(), MainActivity.class));
        closePopups(third);
        exit(third);
        // With dont_show_again set, exit finishes at once and no rating popup shows.
        assertNull(find(third, RatePopup.class));
        assertTrue(third.isFinishing());
    }
}
