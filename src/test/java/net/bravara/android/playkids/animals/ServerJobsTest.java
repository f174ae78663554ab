/*
 * Runs the app against the local StubServer for the jobs that fetch from it: language packs, world
 * packs, the version check, push messages and device registration. A test starts the app signed
 * in, may point the download URL at a server folder, and then runs the services the app started
 * through runServices, idling the main looper so background work and UI updates meet. Results are
 * checked both in the UI and in server.requests, which is emptied before each test so that counts
 * and contains cover one test only.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.messaging.RemoteMessage;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.DownloadingProgress;
import net.bravara.android.playkids.animals.fragment.ErrorPopup;
import net.bravara.android.playkids.animals.fragment.LanguageDownloadingProgress;
import net.bravara.android.playkids.animals.fragment.NewVersionPopupFragment;
import net.bravara.android.playkids.animals.fragment.SelectLanguageFragment;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment;
import net.bravara.android.playkids.animals.fragment.mainmenu.SplashScreenFragment;
import net.bravara.android.playkids.animals.fragment.museum.MuseumFragment;
import net.bravara.android.playkids.animals.fragment.zoo.ZooFragment;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;
import net.bravara.android.playkids.animals.view.AnimalImageButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Jobs that go through the server stand-in: language packs (4), world packs (10), new version (16),
 * push messages (20) and device registration (21).
 */
public class ServerJobsTest extends AppTest {

    /**
     * Service controllers by class name, so a second start of the same service goes to the
     * existing instance through startCommand instead of creating another.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Grows by one per command, so each start gets its own id as it would from the system.
     */
    private int startId;

    @Before
    public void clearRequests() {
        server.requests.clear();
    }

    //region helpers
    /** Runs the services the app started, as the system does: one instance per service. */
    private void runServices() {
        Intent intent;
        // getNextStartedService takes each intent the app has started, so the loop ends when none
        // is left; services started while another one runs are picked up in the same loop.
        while ((intent = shadowOf((Application) context()).getNextStartedService()) != null) {
            // The intent is resolved through the package manager to the declared service class,
            // whose name is both the map key and the class to build.
            String name = context().getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<?> service = services.get(name);
            if (service == null) {
                try {
                    // create runs onCreate once, on the first intent only; later intents reuse the
                    // instance.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Points the app's download URL at a folder of the server stand-in ("" for its root). */
    private void useServerFolder(String folder) {
        // commit writes the URL at once, before the app reads it. Tests pass "missing/" to get
        // failing downloads and "" to go back to the root.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("download_server_url", "http://127.0.0.1:" + StubServer.PORT + "/" + folder).commit();
    }

    private void idle(int steps) {
        for (int i = 0; i < steps; i++) {
            // Each step moves the main looper 100 ms of fake time and then sleeps 50 ms of real
            // time, so posted UI work runs and background threads such as downloads and the stub
            // server can move on; idle(5) is thus 500 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than dropped, so a caller can still see
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The user leaves the app and starts it again later. */
    private MainActivity restart(MainActivity main) {
        // finish and idle let the old activity go through its teardown before startSignedIn builds
        // a new one; the old instance is not reused.
        main.finish();
        idle(5);
        return startSignedIn();
    }

    /** Closes the popups of the first menu display with back, as a user does. */
    private void closePopups(MainActivity main) {
        // At most ten presses, so a back stack that does not empty cannot hold the test; idle(1)
        // after each lets the fragment transaction run before the count is read again. Unlike
        // ParentalAppTest's version, this does not wait for the menu first.
        for (int i = 0; i < 10 && main.getSupportFragmentManager().getBackStackEntryCount() > 0; i++) {
            main.onBackPressed();
            idle(1);
        }
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks the language in the selector's spinner and presses select. */
    private void chooseLanguage(MainActivity main, String code) {
        // The selector comes after the splash, so the test waits for it; its view is then read
        // once and reused.
        settle(() -> find(main, SelectLanguageFragment.class) != null);
        View view = find(main, SelectLanguageFragment.class).getView();
        Spinner spinner = view.findViewById(R.id.language_list);
        // Every item is checked and the match selected; with no match the spinner keeps its
        // current item and select uses that one.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((LanguageManager.Language) spinner.getItemAtPosition(i)).code.equals(code)) {
                spinner.setSelection(i);
            }
        }
        // idle(1) lets the selection reach the spinner's listener before select is pressed.
        idle(1);
        view.findViewById(R.id.select).performClick();
        idle(1);
    }

    /** Taps an item (0 museum, 1 quiz) of a world's menu page, reached with the page arrow. */
    private void openItem(MainActivity main, String level, int item) {
        // Popups are closed first, so the pager arrow is tapped on the bare menu.
        closePopups(main);
        // Pages right one step at a time until page() finds the world, idling after each tap so
        // the pager settles.
        while (page(main, level) == null) {
            main.findViewById(R.id.pager_indicator_right).performClick();
            idle(1);
        }
        ((ViewGroup) page(main, level).getView().findViewById(R.id.menu_list_items)).getChildAt(item).performClick();
        idle(1);
    }

    private MenuListFragment page(MainActivity main, String level) {
        for (Fragment fragment : showing(main.getSupportFragmentManager())) {
            // Only a page whose view is shown counts, since more than one MenuListFragment can
            // exist at a time; its world is the levelName of the first item in its menuItems
            // argument.
            if (fragment instanceof MenuListFragment && fragment.getView() != null && fragment.getView().isShown()) {
                ArrayList<MenuListFragment.MenuItem> items = fragment.getArguments().getParcelableArrayList("menuItems");
                if (items.get(0).levelName.equals(level)) {
                    return (MenuListFragment) fragment;
                }
            }
        }
        return null;
    }
    //endregion

    //region 4 choose a language
    @Test
    @Config(qualifiers = "fr-rFR")
    public void downloadableLanguageComesFromTheServerAndIsApplied() {
        // fr_FR needs a download, so the progress shows at once, before any service has run;
        // runServices then does the download.
        MainActivity main = startSignedIn();
        chooseLanguage(main, "fr_FR");
        assertNotNull(find(main, LanguageDownloadingProgress.class));
        runServices();
        settle(() -> find(main, LanguageDownloadingProgress.class) == null && find(main, SplashScreenFragment.class) == null);

        // The request proves the pack was fetched, while the label and the sound path prove the
        // language is applied from the unpacked files.
        assertTrue(server.requests.contains("/fr_FR_general_v2.zip"));
        assertEquals("Plus de jeux", text(main.getWindow().getDecorView(), R.id.menu_more_games_text));
        String sound = SoundPlayer.getFileFromRes(main, R.raw.intro_volume, true).getPath();
        // The sound must resolve to a file under an fr_FR folder that exists on disk; the path is
        // the assert message, so a failure shows it.
        assertTrue(sound, sound.endsWith("/fr_FR/intro_volume.mp3") && new File(sound).isFile());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void cancelGoesBackAndANativeLanguageIsAppliedAtOnce() {
        MainActivity main = startSignedIn();
        chooseLanguage(main, "fr_FR");
        // Cancel is pressed before runServices, so no download service has run.
        find(main, LanguageDownloadingProgress.class).getView().findViewById(R.id.cancel_button).performClick();
        settle(() -> find(main, SelectLanguageFragment.class) != null);
        assertNull(find(main, LanguageDownloadingProgress.class));

        // es_MX needs no download: no progress fragment appears and the menu text is Spanish at
        // once.
        chooseLanguage(main, "es_MX");
        settle(() -> find(main, SplashScreenFragment.class) == null);
        assertNull(find(main, LanguageDownloadingProgress.class));
        assertEquals("Más juegos", text(main.getWindow().getDecorView(), R.id.menu_more_games_text));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void failedLanguageDownloadShowsErrorWithRetry() {
        useServerFolder("missing/");
        // An earlier try brought the last world's pack; the others fail now.
        context().getSharedPreferences("GeneralPreferences", 0).edit().putBoolean("fr_FR_DOWNLOADED_level_dinos", true).commit();
        MainActivity main = startSignedIn();
        chooseLanguage(main, "fr_FR");
        runServices();
        settle(() -> find(main, ErrorPopup.class) != null);
        View retry = find(main, ErrorPopup.class).getView().findViewById(R.id.retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The user retries once every pack of the first try has failed.
        settle(() -> server.requests.stream().filter(r -> r.startsWith("/missing/fr_FR")).count() == 8);
        // Extra idling after the eighth failed request lets the failures finish reaching the app
        // before the retry.
        idle(10);

        // The URL goes back to the root before retry, so the second try's requests reach the
        // served files.
        useServerFolder("");
        retry.performClick();
        settle(() -> find(main, LanguageDownloadingProgress.class) != null);
        runServices();
        settle(() -> find(main, LanguageDownloadingProgress.class) == null && find(main, SplashScreenFragment.class) == null);
        assertEquals("Plus de jeux", text(main.getWindow().getDecorView(), R.id.menu_more_games_text));
    }
    //endregion

    //region 10 download a world
    @Test
    public void worldIsDownloadedThenOpensFromTheDownloadedFiles() {
        MainActivity main = startSignedIn();
        // Item 0 of the forest page is the museum; with the world not yet downloaded, the tap
        // shows DownloadingProgress instead.
        openItem(main, "level_forest", 0);
        DownloadingProgress progress = find(main, DownloadingProgress.class);
        assertNotNull(progress);
        runServices();
        // Completion is read from the progress label showing the download_completed string, not
        // from the fragment closing, since a click on the progress view is what opens the world.
        settle(() -> text(progress.getView(), R.id.progress_text).equals(main.getString(R.string.download_completed)));
        assertTrue(server.requests.contains("/level_forest.zip"));

        progress.getView().performClick();
        settle(() -> find(main, MuseumFragment.class) != null);
        // The background is set some time after the museum fragment appears, so the test waits for
        // the drawable before reading its bitmap.
        settle(() -> ((ImageView) main.findViewById(R.id.imageViewRenderBaseBackground)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewRenderBaseBackground)).getDrawable()).getBitmap();
        Bitmap file = BitmapFactory.decodeFile(MainActivity.getPackPath(main) + "/level_forest/background.png");
        // One pixel compared with background.png under getPackPath ties the shown image to the
        // unpacked file.
        assertEquals(file.getPixel(0, 0), shown.getPixel(0, 0));
    }

    @Test
    public void worldPackMissingFromTheServerShowsTheDownloadError() {
        // With downloads failing, the error popup must carry the connection error title, the
        // progress must be gone and the level must stay not downloaded.
        useServerFolder("missing/");
        MainActivity main = startSignedIn();
        openItem(main, "level_birds", 0);
        runServices();
        settle(() -> find(main, ErrorPopup.class) != null);
        assertEquals(main.getString(R.string.error_conection_title), text(find(main, ErrorPopup.class).getView(), R.id.title));
        assertNull(find(main, DownloadingProgress.class));
        assertFalse(PurchasesManager.getInstance(main).isLevelDownloaded("level_birds"));
    }

    @Test
    public void quizOfADownloadedWorldShowsTheDownloadedAnimals() {
        MainActivity main = startSignedIn();
        // The first tap on the quiz starts the download instead of the quiz; once the level is
        // marked downloaded, the second tap opens the zoo.
        openItem(main, "level_ice", 1);
        runServices();
        settle(() -> PurchasesManager.getInstance(main).isLevelDownloaded("level_ice"));
        openItem(main, "level_ice", 1);
        settle(() -> find(main, ZooFragment.class) != null);
        // The wait needs at least one animal button and each one with a drawable, so an empty zoo
        // cannot pass and images that load late are waited for.
        settle(() -> {
            List<AnimalImageButton> animals = animalButtons(find(main, ZooFragment.class).getView());
            return !animals.isEmpty() && animals.stream().allMatch(animal -> animal.getDrawable() != null);
        });
    }

    /**
     * Walks the view tree depth first and collects every AnimalImageButton; a match is added
     * without looking at its children.
     */
    private List<AnimalImageButton> animalButtons(View view) {
        List<AnimalImageButton> found = new ArrayList<>();
        if (view instanceof AnimalImageButton) {
            found.add((AnimalImageButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(animalButtons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
    //endregion

    //region 16 new version
    @Test
    public void newerVersionOnTheServerShowsPopupOnceThatOpensTheStore() {
        MainActivity main = startSignedIn();
        settle(() -> find(main, NewVersionPopupFragment.class) != null);
        ((ViewGroup) find(main, NewVersionPopupFragment.class).getView().findViewById(R.id.dialog_container))
                .getChildAt(0).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // startsWith leaves room for more query parameters after the package name.
        assertTrue(store.getDataString().startsWith("http://play.google.com/store/apps/details?id=" + main.getPackageName()));

        MainActivity again = restart(main);
        // The second start fetches appVersion.json again, seen as its second request; idle(20),
        // two seconds of looper time, then gives the popup time to show, and it must not.
        settle(() -> Collections.frequency(server.requests, "/appVersion.json") == 2);
        idle(20);
        assertNull(find(again, NewVersionPopupFragment.class));
    }
    //endregion

    //region 20 push messages, 21 device registration
    @Test
    public void pushMessageShowsNotificationAndNewTokenIsRegistered() {
        // The app's messaging service is built and called directly, with a message that carries a
        // notification title and body.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("m1", Collections.singletonMap("kind", "news"), 1,
                new RemoteMessage.Notification("New animals", "Come and meet them", null)));
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New animals", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's channel must exist in the manager, not only be named.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // A new token is sent to the register path with regId first in the query.
        service.onNewToken("token-1");
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/gcm/register?regId=token-1&")));
    }

    @Test
    public void deviceRegistrationIsSentToTheServerAndKept() {
        MainActivity main = startSignedIn();
        // The id read after the first start must be the one sent to the server by the second
        // start, and the registrar's registered flag must end true.
        String regId = GCMRegistrar.getRegistrationId(context());
        restart(main);
        settle(() -> GCMRegistrar.isRegisteredOnServer(context()));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/gcm/register?regId=" + regId + "&")));
    }
    //endregion
}
