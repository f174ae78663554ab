package net.bravara.android.playkids.animals;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.NewAdultGatePopupFragment;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.playkids.animals.util.LanguageManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

/**
 * Helpers to reach the menu, answer the adult gate as a parent does and read the analytics hits.
 */
public abstract class ParentalAppTest extends AppTest {

    /** Signs in, starts the app and closes the popups of a first start. */
    protected MainActivity startAtMenu() {
        MainActivity main = startSignedIn();
        closePopups(main);
        return main;
    }

    /** Waits for the menu after the splash and closes every popup over it. */
    protected void closePopups(MainActivity main) {
        settle(() -> find(main, MenuSliderFragment.class) != null);
        settle(() -> {
            if (main.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                main.onBackPressed();
                return false;
            }
            return true;
        });
    }

    /** The gate's number shown in the given view, read back through numberTranslation.json. */
    protected int shownNumber(NewAdultGatePopupFragment gate, int viewId) throws Exception {
        String word = ((TextView) gate.getView().findViewById(viewId)).getText().toString();
        try (InputStream in = context().getAssets().open("numberTranslation.json")) {
            JSONObject numbers = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONObject("Numbers");
            String language = LanguageManager.getInstance(context()).getCurrentLanguage();
            for (int n = 1; n <= 9; n++) {
                if (numbers.getJSONObject(String.valueOf(n)).getString(language).toUpperCase().equals(word)) {
                    return n;
                }
            }
        }
        throw new AssertionError("not a spelled number: " + word);
    }

    protected void tapOption(NewAdultGatePopupFragment gate, int number) {
        int id = context().getResources().getIdentifier("option_" + number, "id", context().getPackageName());
        gate.getView().findViewById(id).performClick();
    }

    /** Waits for the adult gate and taps its three spelled numbers in order. */
    protected void passGate(FragmentActivity activity) throws Exception {
        settle(() -> find(activity, NewAdultGatePopupFragment.class) != null);
        NewAdultGatePopupFragment gate = find(activity, NewAdultGatePopupFragment.class);
        int first = shownNumber(gate, R.id.number_1);
        int second = shownNumber(gate, R.id.number_2);
        int third = shownNumber(gate, R.id.number_3);
        tapOption(gate, first);
        tapOption(gate, second);
        tapOption(gate, third);
        settle(() -> find(activity, NewAdultGatePopupFragment.class) == null);
    }

    /** Whether the app's tracker recorded an event of this category and action. */
    protected boolean tracked(String category, String action) {
        Tracker tracker = ((PlayKidsAnimalsApp) context()).getTracker();
        for (Map<String, String> hit : tracker.getHits()) {
            if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) {
                return true;
            }
        }
        return false;
    }
}
