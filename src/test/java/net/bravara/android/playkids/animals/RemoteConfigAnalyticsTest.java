/*
 * Checks what a first signed-in start leaves behind: the session launch counter at one, the
 * Firebase Analytics user properties for purchase state and language, and the tracker's hits, both
 * a restore-purchases event and a screen view of the menu.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.LaunchCounter;

import org.junit.Test;

import java.util.Map;

public class RemoteConfigAnalyticsTest extends ParentalAppTest {

    @Test
    public void startReadsDefaultsSetsUserPropertiesAndRecordsHits() {
        MainActivity main = startAtMenu();
        // The session key of res/xml/remote_config_defaults.xml counts this launch.
        assertEquals(1L, main.getSharedPreferences(LaunchCounter.OPENED_TIMES_PREFERENCES_NAME, 0)
                .getLong(LaunchCounter.LAUNCH_COUNT + "_session_v1", 0));

        Map<String, String> properties = FirebaseAnalytics.getInstance(main).getUserProperties();
        assertEquals("false", properties.get("has_purchased"));
        assertEquals("en_US", properties.get("selected_lang"));

        assertTrue(tracked("For_Parents", "Restore-Purchases"));
        boolean menuViewed = false;
        for (Map<String, String> hit : ((PlayKidsAnimalsApp) main.getApplication()).getTracker().getHits()) {
            // The or-assignment keeps the flag true once any hit is a screen view named Menu, so
            // the screen view may come at any place in the hits.
            menuViewed |= "screenview".equals(hit.get("&t")) && "Menu".equals(hit.get("&cd"));
        }
        assertTrue(menuViewed);
    }
}
