/*
 * Drives the parents' area end to end: each test starts signed in at the menu, opens the area
 * through the adult gate and the promo popup that follows it, then works the page's controls. One
 * test covers the music toggle with its saved mute flag and label, a language switch that rebuilds
 * the page, and log-out back to the authentication screen. The other checks that the social,
 * more-games and about-us links leave as started intents and that an analytics event is recorded.
 * Both depend on openParentsArea, so a change in the gate or promo flow affects each test.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.ralneria.feature.authentication.firebase.presentation.AuthenticationActivity;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.CrossPromoPopupFragment;
import net.bravara.android.playkids.animals.fragment.forparent.ForParentsFragment2;
import net.bravara.android.playkids.animals.fragment.forparent.NewForParentsFragment0;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.LanguageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ParentsAreaTest extends ParentalAppTest {

    /**
     * Returns the activity with the first parents page in front. The order is fixed: the parents
     * button raises the adult gate, passGate answers it and waits for it to close, and only then
     * does the promo popup come up. Waiting for the popup to be gone lets the tests find the page
     * with nothing over it.
     */
    private MainActivity openParentsArea() throws Exception {
        MainActivity main = startAtMenu();
        main.findViewById(R.id.parents_button).performClick();
        passGate(main);
        // The remote config's promo for the gate comes first: the parent closes it.
        settle(() -> find(main, CrossPromoPopupFragment.class) != null);
        find(main, CrossPromoPopupFragment.class).getView().findViewById(R.id.crosspromo_close_button).performClick();
        settle(() -> find(main, CrossPromoPopupFragment.class) == null);
        return main;
    }

    /**
     * Reads a label's current text through the fragment's view, so the fragment must still be
     * attached; this is why the Spanish labels are read from the new page fragment.
     */
    private String text(NewForParentsFragment0 page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void musicOffLanguageChangeAndLogOut() throws Exception {
        MainActivity main = openParentsArea();
        BackgroundSoundPlayer music = BackgroundSoundPlayer.getInstance(main);
        // The music starts some time after the menu opens, so the test waits for it before the
        // first toggle; otherwise the assertFalse after the click could pass without the toggle
        // doing anything.
        settle(music::isPlaying);
        NewForParentsFragment0 page = find(main, NewForParentsFragment0.class);
        View button = page.getView().findViewById(R.id.imageButtonOptionsMenuMusicButton);
        button.performClick();
        assertFalse(music.isPlaying());
        // On, which starts the ambience while the resumed track still loads, and off again: a
        // player is stopped in any state, as a device allows.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        button.performClick();
        settle(music::isPlaying);
        button.performClick();
        assertFalse(music.isPlaying());
        // Two clicks after the first leave the music off, so the Mute flag in GeneralPreferences
        // must be true; the default of false makes a missing key fail the check.
        assertTrue(main.getSharedPreferences("GeneralPreferences", 0).getBoolean("Mute", false));
        // With the music off the label offers the opposite action, so it reads MUSIC ON.
        assertEquals("MUSIC ON", text(page, R.id.imageViewOptionsMenuMusicText));

        Spinner languages = page.getView().findViewById(R.id.language_list);
        // Every item is checked against the es_MX code; selecting the match is what triggers the
        // language change that the next wait looks for.
        for (int i = 0; i < languages.getCount(); i++) {
            if (((LanguageManager.Language) languages.getItemAtPosition(i)).code.equals("es_MX")) {
                languages.setSelection(i);
            }
        }
        // A language change replaces the page fragment, so the wait needs one that is not the old
        // instance; waiting only for non-null would return at once with the old page.
        settle(() -> find(main, NewForParentsFragment0.class) != null && find(main, NewForParentsFragment0.class) != page);
        assertEquals("es_MX", LanguageManager.getInstance(main).getCurrentLanguage());
        NewForParentsFragment0 spanish = find(main, NewForParentsFragment0.class);
        // The same label, now taken from the Spanish strings, shows that the mute state survived
        // the rebuild.
        assertEquals("MÚSICA ACTIVADA", text(spanish, R.id.imageViewOptionsMenuMusicText));

        // Log-out is checked on all three effects: the Firebase user is gone, the authentication
        // activity is started and the main activity finishes.
        spanish.getView().findViewById(R.id.button_log_out).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(AuthenticationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutPageAndLinksOpenAsIntents() throws Exception {
        MainActivity main = openParentsArea();
        NewForParentsFragment0 page = find(main, NewForParentsFragment0.class);
        // Links start activities rather than opening anything under Robolectric;
        // getNextStartedActivity takes the recorded intents in order, and the data string shows
        // each target.
        page.getView().findViewById(R.id.parents_facebook).performClick();
        assertEquals("fb://page/" + main.getString(R.string.developer_fanpage_id),
                shadowOf(main).getNextStartedActivity().getDataString());
        page.getView().findViewById(R.id.parents_more_games).performClick();
        assertEquals(main.getString(R.string.developer_more_games_page),
                shadowOf(main).getNextStartedActivity().getDataString());

        page.getView().findViewById(R.id.button_about_us).performClick();
        // Besides existing, the about page must carry the user-visible hint, so the clicks below
        // reach the page the pager has moved to.
        settle(() -> find(main, ForParentsFragment2.class) != null && find(main, ForParentsFragment2.class).getUserVisibleHint());
        ForParentsFragment2 about = find(main, ForParentsFragment2.class);
        about.getView().findViewById(R.id.aboutUsFlagsText2).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(main.getString(R.string.developer_homepage), site.getDataString());
        about.getView().findViewById(R.id.aboutUsFlagsText3).performClick();
        // Mail goes out as ACTION_SEND with the address in the EXTRA_EMAIL array, compared here as
        // a one-element array.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {main.getString(R.string.about_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The about-us press is also logged in the app's tracker under this category and action.
        assertTrue(tracked("For_Parents", "About-Us"));
    }
}
