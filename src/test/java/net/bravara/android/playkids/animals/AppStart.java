package net.bravara.android.playkids.animals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start command (see README): launches the app as Android does, plays the intro to its end, signs
 * in when -Dsignin=email:password is given, runs the main looper until the screen settles, then
 * prints what shows and writes the window to target/start.png. It draws a frame of the window at
 * each step, as a device does, where view animations run only while their view is drawn. Not a
 * test: surefire runs it only when asked by name.
 */
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    /** The activity whose window shows. */
    private Activity activity;

    @Override
    protected void settle(BooleanSupplier done) {
        super.settle(() -> {
            draw();
            return done.getAsBoolean();
        });
    }

    /** Draws a frame of the window at the clock's time, which its view animations run by. */
    private Bitmap draw() {
        View window = activity.getWindow().getDecorView();
        if (window.getWidth() == 0) {
            return null;
        }
        ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        return picture;
    }

    @Test
    public void start() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        activity = launch();
        System.out.println("Launched: " + activity.getClass().getName());
        finishIntro(activity);
        activity = follow(activity);
        String signIn = System.getProperty("signin");
        if (signIn != null) {
            List<View> fields = views(activity.getWindow().getDecorView(), EditText.class);
            if (fields.size() == 2) {
                ((EditText) fields.get(0)).setText(signIn.substring(0, signIn.indexOf(':')));
                ((EditText) fields.get(1)).setText(signIn.substring(signIn.indexOf(':') + 1));
                System.out.println("Signing in as " + signIn.substring(0, signIn.indexOf(':')));
                views(activity.getWindow().getDecorView(), Button.class).get(0).performClick();
                Activity signInScreen = activity;
                settle(() -> signInScreen.isFinishing() || shadowOf(signInScreen).peekNextStartedActivity() != null);
                activity = follow(activity);
            }
        }
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            draw();
            Thread.sleep(25);
        }
        System.out.println("Showing: " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            System.out.println("Fragments: " + showing(((FragmentActivity) activity).getSupportFragmentManager()));
        }
        Bitmap picture = draw();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/start.png");
    }

    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
