package net.bravara.android.playkids.animals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.services.notifs.NotificationService;
import net.bravara.android.playkids.animals.util.AnalyticsHelper;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.CacheHelper;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LevelDownloadManager;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.util.RemoteConfigHelper;
import net.bravara.android.playkids.animals.util.SoundPlayer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android does under Robolectric: the real Application, the launcher from the
 * manifest, the server stand-in on this machine. What a device does by itself (media info, the end
 * of the intro video) is done here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        // URL content as Android gives it: the connection's stream. The JVM takes one factory per
        // run, so the first test class sets it for all.
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test class
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        if (StubServer.PORT != 8765) {
            PreferenceManager.getDefaultSharedPreferences(context()).edit()
                    .putString("download_server_url", "http://127.0.0.1:" + StubServer.PORT + "/").commit();
        }
        // Each sound lasts a second. A looping player goes back to its start before its end: the
        // shadow's own restart at the end would post its playback events twice, over and over.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleEventAtOffset(500, (player, shadow) -> {
                if (player.isLooping()) {
                    player.seekTo(0);
                }
            });
            return info;
        });
    }

    /**
     * Ends the run as the process would end: the app's singletons would otherwise keep this test's
     * Application, preferences and listeners into the next test.
     */
    @After
    public void endProcess() throws Exception {
        FirebaseAuth.getInstance().signOut();
        GlobalContext.INSTANCE.stopKoin();
        for (Class<?> type : new Class<?>[] {PurchasesManager.class, LevelManager.class, LanguageManager.class,
                LevelDownloadManager.class, CacheHelper.class, RemoteConfigHelper.class, AnalyticsHelper.class,
                NotificationService.class, SoundPlayer.class, BackgroundSoundPlayer.class, LocalBroadcastManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity. */
    protected Activity launch() {
        return start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Starts the activity the intent names, as the system does for startActivity. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the next activity that the given one asked for. */
    protected <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(next);
    }

    /** Signs in through the sign-in stand-in and starts the app, whose intro then leads to MainActivity. */
    protected MainActivity startSignedIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@example.com", "secret");
        Activity splash = launch();
        finishIntro(splash);
        return follow(splash);
    }

    /** The fragments showing, the nested ones after their parent. */
    protected static List<Fragment> showing(FragmentManager manager) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                all.add(fragment);
                all.addAll(showing(fragment.getChildFragmentManager()));
            }
        }
        return all;
    }

    /** The first showing fragment of the given type, or null. */
    protected static <T> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : showing(activity.getSupportFragmentManager())) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Plays the intro of the splash activity to its end. */
    protected void finishIntro(Activity splash) {
        View video = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf((VideoView) video).getOnCompletionListener().onCompletion(null);
        settle(() -> shadowOf(splash).peekNextStartedActivity() != null);
    }

    /** Runs the main looper, letting background work go on, until the condition holds (10 s at most). */
    protected void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the app did not reach the expected state");
    }
}
