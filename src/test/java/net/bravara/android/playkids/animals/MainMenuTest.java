/*
 * Robolectric tests that run MainActivity from splash through language choice to the menu slider,
 * then check page turns, music, locked items, the startup tutorial and the quiz unlock after
 * museum views. The field main holds the running activity and every helper reads it, so a test
 * must start the app first, usually through openMenu or sameVersionAgain. The helpers walk from
 * the slider fragment to its ViewPager and then to the current page fragment by its pager tag. The
 * settle override also calls computeScroll on the whole view tree at each step, so pager scrolls
 * can finish without real drawing.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.fragment.FreemiumPopupFragment;
import net.bravara.android.playkids.animals.fragment.SelectLanguageFragment;
import net.bravara.android.playkids.animals.fragment.StartupTutorialFragment;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.playkids.animals.fragment.museum.MuseumFragment;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;
import net.bravara.android.playkids.animals.view.TouchHighlightImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.function.BooleanSupplier;

/** Splash and first language, the menu pages, locked items, startup tutorial, unlock animation. */
public class MainMenuTest extends AppTest {

    /**
     * Null until a test starts the app, which settle checks before walking views; the restore test
     * replaces it with a rebuilt activity.
     */
    private MainActivity main;

    /** Each step is also a frame drawn, as on a device, where a pager's scroll comes to rest. */
    @Override
    protected void settle(BooleanSupplier done) {
        // ViewPager's scroller only advances when computeScroll runs, normally during draw, so
        // each polling step advances every scroll in the window before the condition is checked.
        super.settle(() -> {
            if (main != null) {
                computeScrolls(main.getWindow().getDecorView());
            }
            return done.getAsBoolean();
        });
    }

    /**
     * Depth-first, parent before children; for a view that is not a ViewGroup the loop condition
     * fails at once and only that view is advanced.
     */
    private static void computeScrolls(View view) {
        view.computeScroll();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            computeScrolls(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Starts the app signed in and runs it until the menu shows. */
    private void openMenu() {
        // main must be set before settling, because slider() and page() read it.
        main = startSignedIn();
        // The && order matters: page() calls slider() and would throw while the slider is still
        // absent.
        settle(() -> slider() != null && page() != null);
    }

    /** A user who started this version before: no new-version popup, no freemium offer at the menu. */
    private void sameVersionAgain(boolean tutorialSeen) {
        // Both edits use commit, which writes synchronously, so the values are in place before
        // openMenu starts the activity that reads them.
        context().getSharedPreferences("GeneralPreferences", 0).edit()
                .putBoolean("HighlightShownV2update", tutorialSeen).putInt("lastCheckedAppVersion", 2).commit();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("lastAppVersion", "1.0").commit();
        openMenu();
    }

    /**
     * Null while the slider is not attached, as the French splash test asserts.
     */
    private MenuSliderFragment slider() {
        return find(main, MenuSliderFragment.class);
    }

    private ViewPager pager() {
        // Dereferences slider(), so call it only once the slider exists.
        return slider().getView().findViewById(R.id.pager);
    }

    /** The menu page showing once the pager is at rest on it, or null. */
    private View page() {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>" and sets
        // menu visibility only on the primary item, so a neighbouring page that is built but not
        // current yields null.
        Fragment page = slider().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager().getCurrentItem());
        return page != null && page.isMenuVisible() ? page.getView() : null;
    }

    /** The first view of the type in the tree. */
    private static <T> T first(View view, Class<T> type) {
        // Pre-order search that can return the root itself, so first(pagerView, ViewPager.class)
        // gives back pagerView.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The item buttons of the menu page showing. */
    private ViewGroup items() {
        // page() is null mid-scroll, so call this only after a settle has brought the pager to
        // rest.
        return page().findViewById(R.id.menu_list_items);
    }

    private void assertPage(int position, int header, int background) {
        // Waits for the pager to rest before comparing position, header and background by drawable
        // resource id.
        settle(() -> page() != null);
        assertEquals(position, pager().getCurrentItem());
        assertEquals(header, resId(page().findViewById(R.id.menu_list_header)));
        assertEquals(background, resId(slider().getView().findViewById(R.id.imageViewMainMenuBackgroundNew)));
    }

    private static int resId(ImageView view) {
        // Robolectric's drawable shadow keeps the resource id the drawable was loaded from, so
        // assertions compare ids instead of bitmaps.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void tap(int id) {
        // Looks the id up in the slider's own view, where the arrow indicators live, not in the
        // current page.
        slider().getView().findViewById(id).performClick();
        settle(() -> true);
    }

    /** A finger dragged from right to left across the view. */
    private void swipeLeft(View view) {
        // Down at 0.9 of the width, moves at 0.7, 0.5, 0.3 and 0.1 every 10 ms, up at 0.1 after 50
        // ms: 80 percent of the width in 50 ms, enough for the pager to go one page on.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, view.getWidth() * (0.9f - 0.2f * i), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
        settle(() -> true);
    }

    /** Taps the button and runs until the pager it moves has come to rest. */
    private void slide(View button, ViewPager pager) {
        // A one-element array lets the anonymous listener write the state. It starts at SETTLING,
        // not IDLE, so the settle cannot end before the scroll begins.
        int[] state = {ViewPager.SCROLL_STATE_SETTLING};
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int now) {
                state[0] = now;
            }
        });
        button.performClick();
        settle(() -> state[0] == ViewPager.SCROLL_STATE_IDLE);
    }

    @Test
    @Config(qualifiers = "es-rMX")
    public void splashEndsInThePredictedNativeLanguage() {
        // es-MX has a native language, so the splash goes straight to the menu and its labels are
        // in Spanish.
        openMenu();
        assertEquals("es_MX", LanguageManager.getInstance(main).getCurrentLanguage());
        assertEquals("Más juegos", ((TextView) slider().getView().findViewById(R.id.menu_more_games_text)).getText().toString());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void splashEndsInTheLanguageChoiceWhenNoNativeOneFits() {
        // fr-FR has none, so the app stops at the language choice on the default language with no
        // slider shown.
        main = startSignedIn();
        settle(() -> find(main, SelectLanguageFragment.class) != null);
        assertEquals(LanguageManager.LANGUAGE_DEFAULT, LanguageManager.getInstance(main).getCurrentLanguage());
        assertNull(slider());
    }

    @Test
    public void arrowsSwipeAndSliderButtonsTurnMenuPagesWithMusic() {
        sameVersionAgain(true);
        assertPage(0, R.drawable.menu_header_home, R.drawable.background_menu_home);
        assertTrue(BackgroundSoundPlayer.getInstance(main).isPlaying());

        // Left from page 0 wraps to the last page, 8; two taps right then go 8 to 0 to 1.
        tap(R.id.pager_indicator_left);
        assertPage(8, R.drawable.menu_header_all, R.drawable.background_menu_all);
        tap(R.id.pager_indicator_right);
        tap(R.id.pager_indicator_right);
        assertPage(1, R.drawable.menu_header_farm, R.drawable.background_menu_farm);
        swipeLeft(pager());
        assertPage(2, R.drawable.menu_header_jungle, R.drawable.background_menu_jungle);
        // The page's premium slider button goes out as the CLICK broadcast.
        page().findViewById(R.id.menu_list_right_slider).performClick();
        // From page 2 the slider button lands on page 4, not 3.
        assertPage(4, R.drawable.menu_header_forest, R.drawable.background_menu_forest);
    }

    @Test
    public void mutedMenuPlaysNoMusic() {
        // Mute is written before the app starts, so the menu never starts its music.
        context().getSharedPreferences("GeneralPreferences", 0).edit().putBoolean("Mute", true).commit();
        sameVersionAgain(true);
        assertFalse(BackgroundSoundPlayer.getInstance(main).isPlaying());
    }

    @Test
    public void lockedQuizPointsWithArrowAndHighlightAtTheMuseum() {
        sameVersionAgain(true);
        TouchHighlightImageButton museum = (TouchHighlightImageButton) items().getChildAt(0);
        TouchHighlightImageButton quiz = (TouchHighlightImageButton) items().getChildAt(1);
        // Alpha below 1 marks the quiz button as locked.
        assertTrue(quiz.getAlpha() < 1f);

        // A tap on a locked item adds the arrow as the last child of the menu base layout, which
        // the next lines rely on.
        quiz.performClick();
        RelativeLayout root = main.findViewById(R.id.layout_main_menu_base);
        ImageView arrow = (ImageView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(R.drawable.zoo_wrong, resId(arrow));
        int[] at = new int[2];
        int[] rootAt = new int[2];
        museum.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        // The arrow's bottom edge meets the museum button's vertical centre in root coordinates,
        // and its left edge sits one museum width from the root's left.
        assertEquals(at[1] - rootAt[1] + museum.getHeight() / 2, params.topMargin + arrow.getMeasuredHeight());
        assertEquals(museum.getWidth(), params.leftMargin);
        assertFalse(museum.isDimmed());
        assertTrue(quiz.isDimmed());
        ViewGroup menu = (ViewGroup) slider().getView();
        View overlay = null;
        // Keeps the last child whose id is dim; the assertion then fails with a null pointer if
        // there is none.
        for (int i = 0; i < menu.getChildCount(); i++) {
            overlay = menu.getChildAt(i).getId() == R.id.dim ? menu.getChildAt(i) : overlay;
        }
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Once the arrow is removed, the quiz is no longer dimmed and the tap has not opened the
        // museum.
        settle(() -> arrow.getParent() == null);
        assertFalse(quiz.isDimmed());
        assertNull(find(main, MuseumFragment.class));
    }

    @Test
    public void startupTutorialPagesThenFreemiumPopup() {
        // With the tutorial flag false the startup tutorial shows, and the freemium popup must
        // wait until it closes.
        sameVersionAgain(false);
        settle(() -> find(main, StartupTutorialFragment.class) != null);
        assertNull(find(main, FreemiumPopupFragment.class));
        View tutorial = find(main, StartupTutorialFragment.class).getView();
        ViewPager pages = tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(4, pages.getAdapter().getCount());
        for (int i = 1; i < 4; i++) {
            // The right arrow changes page at once; the current item is checked with no settle in
            // between.
            tutorial.findViewById(R.id.pager_indicator_right).performClick();
            assertEquals(i, pages.getCurrentItem());
        }
        // Swiping past the last of the four pages closes the tutorial, and only then does the
        // freemium popup appear.
        swipeLeft(pages);
        settle(() -> find(main, FreemiumPopupFragment.class) != null);
        assertNull(find(main, StartupTutorialFragment.class));
    }

    @Test
    public void restoredTutorialKeepsEachPageAndItsTaps() {
        sameVersionAgain(false);
        settle(() -> find(main, StartupTutorialFragment.class) != null);
        Bundle saved = new Bundle();
        // Saves state the way the system would and builds a new activity from the same intent with
        // that bundle, as after process death.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
        // The tutorial must come back on its own, with its page fragments rebuilt under their
        // pager tags.
        settle(() -> find(main, StartupTutorialFragment.class) != null && tutorialPage(1) != null);
        // The restored page 1 still shows its image, and a tap on page 0's image still moves the
        // pager to page 1.
        assertEquals(R.drawable.tutorial_step_4, resId(tutorialPage(1).findViewById(R.id.tutorial_image)));
        tutorialPage(0).findViewById(R.id.tutorial_image).performClick();
        assertEquals(1, ((ViewPager) find(main, StartupTutorialFragment.class).getView().findViewById(R.id.tutorial_pager)).getCurrentItem());
    }

    /**
     * Unlike page(), no menu-visibility check, so pages that are built but not current can be
     * reached too.
     */
    private View tutorialPage(int position) {
        Fragment page = find(main, StartupTutorialFragment.class).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.tutorial_pager + ":" + position);
        return page != null ? page.getView() : null;
    }

    @Test
    public void threeMuseumViewsUnlockTheQuizWithOneAnimationOnItsPage() {
        // Pauses the shadow Choreographer before the app starts, so the unlock animation can be
        // caught part-way, as the scale check below needs.
        ShadowChoreographer.setPaused(true);
        sameVersionAgain(true);
        tap(R.id.pager_indicator_right);
        // Page 1 is the farm; its first item opens the museum.
        items().getChildAt(0).performClick();
        settle(() -> find(main, MuseumFragment.class) != null && first(find(main, MuseumFragment.class).getView(), ViewPager.class) != null);
        View next = find(main, MuseumFragment.class).getView().findViewById(R.id.button_render1_slideright);
        ViewPager animals = first(find(main, MuseumFragment.class).getView(), ViewPager.class);
        // The first slide leaves the farm quiz locked; the second unlocks it.
        slide(next, animals);
        assertFalse(PurchasesManager.getInstance(main).isLevelUnlocked(LevelManager.LEVEL_NUMBER_FARM_TRIV));
        slide(next, animals);
        assertTrue(PurchasesManager.getInstance(main).isLevelUnlocked(LevelManager.LEVEL_NUMBER_FARM_TRIV));

        main.onBackPressed();
        // Back at the menu the quiz button is caught mid-animation, scaled above 1, on page 1.
        settle(() -> slider() != null && page() != null && items().getChildAt(1).getScaleX() > 1f);
        assertEquals(1, pager().getCurrentItem());
        settle(() -> SoundPlayer.getInstance(main).isPlaying());
        // The animation ends at scale 1, with the next item fully opaque.
        settle(() -> items().getChildAt(1).getScaleX() == 1f && items().getChildAt(2).getAlpha() == 1f);

        // Going to the museum and back again does not replay the animation; the quiz stays at
        // scale 1.
        items().getChildAt(0).performClick();
        settle(() -> find(main, MuseumFragment.class) != null);
        main.onBackPressed();
        settle(() -> slider() != null && page() != null);
        assertEquals(1f, items().getChildAt(1).getScaleX(), 0f);
    }
}
