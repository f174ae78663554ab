/*
 * Checks when the cross promo shows and what tapping it does. At a later launch's opening, the tap
 * leads to the parents' gate before the link opens. Right after the parents' gate has been passed,
 * the link opens at once, and the promo shows once in a session. tapPromo also checks that the
 * button fits the window.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.CrossPromoPopupFragment;
import net.bravara.android.playkids.animals.fragment.forparent.ForParentSliderFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The promo of res/xml/remote_config_defaults.xml: at the second launch's opening and at the parents' gate. */
@Config(qualifiers = "w800dp-h480dp-land")
public class CrossPromoTest extends ParentalAppTest {

    /**
     * The promo's link; the tracked labels below end with the same id.
     */
    private static final String LINK = "https://example.com/crosspromo/promo1";

    /** Waits for the promo to show with its image from the server, then taps it, whole within the window. */
    private void tapPromo(MainActivity main) {
        settle(() -> find(main, CrossPromoPopupFragment.class) != null);
        View promo = find(main, CrossPromoPopupFragment.class).getView();
        // Waiting for the background keeps the drawable check below from running before the image
        // is in place.
        settle(() -> promo.findViewById(R.id.background).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) promo.findViewById(R.id.dialog_crosspromo_image)).getDrawable());
        TextView button = promo.findViewById(R.id.dialog_crosspromo_button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // A button shorter than one text line plus its top and bottom padding would clip its
        // label.
        assertTrue(button.getHeight() >= button.getLineHeight() + button.getPaddingTop() + button.getPaddingBottom());
        // at[1] is the button's top in window pixels, so adding its height gives its bottom; a top
        // of 400 with a height of 60 fits a 480-pixel-high window.
        assertTrue(at[1] + button.getHeight() <= main.getWindow().getDecorView().getHeight());
        button.performClick();
    }

    @Test
    public void secondLaunchShowsThePromoWhoseLinkOpensThroughTheGate() throws Exception {
        MainActivity first = startSignedIn();
        // isFirstView turning false marks the first launch's opening as over, and no promo may
        // have shown by then; finish ends that launch.
        settle(() -> first.isFirstView == false);
        assertNull(find(first, CrossPromoPopupFragment.class));
        first.finish();

        // A new MainActivity in the same Application stands for the second launch, with the first
        // launch's preferences still in place.
        MainActivity second = start(new Intent(context(), MainActivity.class));
        tapPromo(second);
        // The tap by itself starts nothing: the link waits until the gate is passed.
        assertNull(shadowOf(second).getNextStartedActivity());
        passGate(second);
        Intent link = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(LINK, link.getDataString());
        // Both an impression and a click are tracked for promo1.
        assertTrue(tracked("Popup-CrossPromo", "Impression-promo1"));
        assertTrue(tracked("Popup-CrossPromo", "Click-promo1"));
    }

    @Test
    public void afterTheParentsGateTheLinkOpensAtOnceAndOncePerSession() throws Exception {
        MainActivity main = startAtMenu();
        main.findViewById(R.id.parents_button).performClick();
        // Here the gate comes first, so the promo that follows opens its link without a second
        // gate.
        passGate(main);
        tapPromo(main);
        assertEquals(LINK, shadowOf(main).getNextStartedActivity().getDataString());
        // The showing is recorded in the default preferences under a key built from the promo's
        // id.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("LastShownpromo1_session_v1", "").contains("0-2"));

        // A second pass through the gate in the same session shows the parents' slider, and no
        // promo.
        closePopups(main);
        main.findViewById(R.id.parents_button).performClick();
        passGate(main);
        settle(() -> find(main, ForParentSliderFragment.class) != null);
        assertNotNull(find(main, ForParentSliderFragment.class));
        assertNull(find(main, CrossPromoPopupFragment.class));
    }
}
