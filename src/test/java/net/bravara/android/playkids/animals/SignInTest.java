/*
 * Tests the sign-in screen reached after the intro: an empty field is refused in place, a good
 * sign-in opens MainActivity and writes the user's document to Firestore, and a user of an earlier
 * version sees the returning title. signInScreen goes through launch, finishIntro and follow, so
 * each test starts from the splash.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralneria.feature.authentication.firebase.presentation.AuthenticationActivity;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.AppRater;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class SignInTest extends AppTest {

    private Activity signInScreen() {
        Activity splash = launch();
        finishIntro(splash);
        return follow(splash);
    }

    /**
     * Fills both fields and presses sign in; an empty string is typed as it is, which is how the
     * empty-field case is made.
     */
    private void type(Activity screen, String email, String password) {
        ((TextView) screen.findViewById(R.id.authentication_email)).setText(email);
        ((TextView) screen.findViewById(R.id.authentication_password)).setText(password);
        screen.findViewById(R.id.authentication_sign_in).performClick();
    }

    @Test
    public void emptyFieldShowsMessageAndStays() {
        Activity screen = signInScreen();
        type(screen, "ana@example.com", "");
        TextView message = screen.findViewById(R.id.authentication_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(screen.getString(R.string.authentication_error_empty), message.getText().toString());
        // Staying means both that the screen is not finishing and that no activity was started.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signInRequestsAccessSavesUserAndOpensMainActivity() {
        Activity screen = signInScreen();
        type(screen, "ana@example.com", "secret");
        // Sign-in completes later, so the test waits for the screen to finish before reading the
        // started intent.
        settle(screen::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = FirebaseFirestore.getInstance()
                .collection("users").document(uid).get().getResult().getData();
        // request_access is a list of maps whose first entry must name this app; platform and a
        // non-empty token are stored next to it.
        assertEquals("PlayAnimals", ((List<Map<String, Object>>) user.get("request_access")).get(0).get("app"));
        assertEquals("android", user.get("platform"));
        assertTrue(((String) user.get("token")).length() > 0);
    }

    @Test
    public void userOfAnEarlierVersionIsGreetedAsReturning() {
        // A stored lastAppVersion and a launch count in the rater's preferences are set before the
        // screen opens, which is when its title is chosen.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("lastAppVersion", "0.9").commit();
        context().getSharedPreferences(AppRater.PREFERENCES_NAME, 0).edit().putLong(AppRater.PARAM_LAUNCH_COUNT_V2, 4).commit();
        Activity screen = signInScreen();
        assertEquals(screen.getString(R.string.authentication_title_returning),
                ((TextView) screen.findViewById(R.id.authentication_title)).getText().toString());
    }
}
