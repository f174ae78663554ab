/*
 * Drives the parents' gate from two menu entries and checks where each outcome leads: the parents'
 * slider, a started page intent, or a gate that closes without opening anything, along with the
 * analytics events reported for each.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.NewAdultGatePopupFragment;
import net.bravara.android.playkids.animals.fragment.forparent.ForParentSliderFragment;

import org.junit.Test;

public class AdultGateTest extends ParentalAppTest {

    @Test
    public void spelledNumbersInOrderOpenTheParentsArea() throws Exception {
        // The language goes into GeneralPreferences before startAtMenu, so the app reads it at its
        // start; commit writes it at once rather than in the background.
        context().getSharedPreferences("GeneralPreferences", 0).edit().putString("CurrentLanguage", "es_MX").commit();
        MainActivity main = startAtMenu();
        main.findViewById(R.id.parents_button).performClick();
        passGate(main);
        assertNotNull(find(main, ForParentSliderFragment.class));
        assertTrue(tracked("Parental-Gate", "Acierto"));
    }

    @Test
    public void wrongTapsCountAndTheThirdClosesTheGate() throws Exception {
        MainActivity main = startAtMenu();
        main.findViewById(R.id.parents_button).performClick();
        // The gate shows after a posted step, so the test polls for its fragment before reading
        // the numbers it displays.
        settle(() -> find(main, NewAdultGatePopupFragment.class) != null);
        NewAdultGatePopupFragment gate = find(main, NewAdultGatePopupFragment.class);
        int first = shownNumber(gate, R.id.number_1);
        int second = shownNumber(gate, R.id.number_2);
        // The first number again in second place is wrong: the gate starts over.
        tapOption(gate, first);
        tapOption(gate, first);
        // Stage back at 0 means the gate again expects the first number.
        assertEquals(0, gate.stage);
        // At stage 0 the test takes 9 as a wrong tap; settle(() -> true) idles the looper for a
        // single 100 ms step, long enough for a close to happen, and the gate must still show.
        tapOption(gate, 9);
        settle(() -> true);
        assertNotNull(find(main, NewAdultGatePopupFragment.class));
        // At stage 0 the second number is the third wrong tap, so the gate closes without opening
        // the parents' slider.
        tapOption(gate, second);
        settle(() -> find(main, NewAdultGatePopupFragment.class) == null);
        assertNull(find(main, ForParentSliderFragment.class));
        assertTrue(tracked("Parental-Gate", "Error-Cierra"));
    }

    @Test
    public void moreGamesBannerOpensTheDeveloperPageThroughTheGate() throws Exception {
        MainActivity main = startAtMenu();
        main.findViewById(R.id.menu_more_games).performClick();
        passGate(main);
        // The gate leads here to a started ACTION_VIEW intent, not a fragment;
        // getNextStartedActivity takes it off Robolectric's queue.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(main.getString(R.string.developer_more_games_page), page.getDataString());
    }
}
