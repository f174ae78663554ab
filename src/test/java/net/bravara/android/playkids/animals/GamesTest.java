/*
 * Every MediaPlayer the app creates is collected in players, and each sound is keyed by its start
 * offset, so heard can tell which sounds played after a given point in that list. play wraps
 * settle and draws a frame at each step, and every wait in the tests goes through it. item and
 * open reach a game from the menu. prompted and answer find the quiz's asked animal and tap a
 * right or wrong figure, while pairs, turn and stars play the memory grid and read its result
 * popup. homeMuseumSeen has to run before open so the app starts with those games unlocked.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.data.AnimalData;
import net.bravara.android.playkids.animals.data.MemotestItem;
import net.bravara.android.playkids.animals.fragment.MemotestFragment;
import net.bravara.android.playkids.animals.fragment.mainmenu.MenuListFragment;
import net.bravara.android.playkids.animals.fragment.museum.MuseumFragment;
import net.bravara.android.playkids.animals.fragment.zoo.ZooFragment;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;
import net.bravara.android.playkids.animals.view.AnimalImageButton;
import net.bravara.android.playkids.animals.view.FigureIcon;
import net.bravara.android.playkids.animals.view.NameBanner;
import net.bravara.android.playkids.animals.view.RenderIconView;
import net.bravara.android.playkids.animals.view.ZooSuccessView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Jobs 6 to 8: the home world's museum, quiz and memory game, opened from its menu page by a
 * returning user (tutorial and new version already seen), and the rules they rest on. The window
 * is drawn at each step, as a screen does: the games' view animations move only when drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamesTest extends AppTest {

    /**
     * The level key under which LevelManager keeps the memory game's star records, one per level
     * index.
     */
    private static final String HOME = "level_home";

    /** Every player the app created, in order. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void returningUser() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        // Each created player is appended in order, so players.size() taken before a step marks
        // where that step's sounds begin.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A sound is known by where it starts in the app's resources.
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        // The version is read from the package manager, so the stored value matches whichever
        // build runs and no new-version notice shows.
        String version = context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("lastAppVersion", version).commit();
        context().getSharedPreferences("GeneralPreferences", 0).edit()
                .putBoolean("HighlightShownV2update", true).putInt("lastCheckedAppVersion", 2).commit();
    }

    @After
    public void stopDrawing() {
        // The real-animation flag is static in ShadowView; turning it back off keeps it from
        // reaching later test classes.
        ShadowView.setUseRealViewAnimations(false);
    }

    /** Runs the app as settle does, showing a frame of its window at each step. */
    private void play(BooleanSupplier done) {
        settle(() -> {
            // The screenshot draws the window, which moves the view animations on; without it they
            // stay at their start and conditions on them fail after settle's 10 s.
            InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot();
            return done.getAsBoolean();
        });
    }

    /** The menu's home page: item 0 the museum, 1 the quiz, 2 the memory game. */
    private View item(MainActivity main, int index) {
        // Null until the page and its view exist, so play can poll for an item.
        MenuListFragment page = find(main, MenuListFragment.class);
        return page == null || page.getView() == null ? null
                : ((ViewGroup) page.getView().findViewById(R.id.menu_list_items)).getChildAt(index);
    }

    private MainActivity open(int index, Class<?> game) {
        // The signed-in start runs the intro through to MainActivity before the menu item is
        // looked up.
        MainActivity main = startSignedIn();
        play(() -> item(main, index) != null);
        item(main, index).performClick();
        play(() -> find(main, game) != null);
        return main;
    }

    /** A returning user who has seen the home museum. */
    private void homeMuseumSeen() {
        // Unlocking LEVEL_NUMBER_HOME_TRIV is what the museum's third page does in the first test;
        // doing it up front shows the quiz and memory items at full alpha.
        PurchasesManager.getInstance(context()).unlockLevel(LevelManager.LEVEL_NUMBER_HOME_TRIV);
        PurchasesManager.getInstance(context()).onAnimationShown();
    }

    private static <T> List<T> all(View root, Class<T> type) {
        // Depth first, root before its children, so index 0 is the outermost match.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static DataSource source(SoundPlayer.SoundFile sound) {
        // Opening the file fills in its descriptor, offset and length; an IOException is turned
        // into an AssertionError so lambdas can call this.
        try {
            sound.open();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // With the transform set in returningUser, the key is the start offset, so a sound at
        // offset 1234 becomes "at 1234" whichever descriptor is used.
        return DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
    }

    private boolean heard(int from, SoundPlayer.SoundFile sound) {
        DataSource source = source(sound);
        // Only players created at index from or later count; a from of 0 covers the whole run.
        for (ShadowMediaPlayer player : players.subList(from, players.size())) {
            if (source.equals(player.getDataSource())) {
                return true;
            }
        }
        return false;
    }

    private boolean quiet(MainActivity main) {
        // Used next to heard so a wait also lasts until the sound has ended, before the next tap.
        return !SoundPlayer.getInstance(main).isPlaying();
    }

    @Test
    public void museumShowsAnimalsAndItsThirdPageUnlocksQuizAndMemoryGame() {
        MainActivity main = startSignedIn();
        play(() -> item(main, 2) != null);
        // Before the museum is seen, the quiz and memory items are dimmed.
        assertTrue(item(main, 1).getAlpha() < 1 && item(main, 2).getAlpha() < 1);
        item(main, 0).performClick();
        play(() -> find(main, MuseumFragment.class) != null && find(main, MuseumFragment.class).getView().findViewById(R.id.table_name) != null
                && find(main, MuseumFragment.class).getView().findViewById(R.id.table_name).isShown());
        View museum = find(main, MuseumFragment.class).getView();
        ViewPager pager = all(museum, ViewPager.class).get(0);
        TextView name = museum.findViewById(R.id.table_name);
        AnimalImageButton button = all(pager.findViewWithTag(0), AnimalImageButton.class).get(0);
        AnimalData dog = button.getItemData();
        // Opening the museum plays the dog's sound and its name; waiting until both have ended
        // keeps their playback apart from the taps' playback.
        play(() -> heard(0, dog.getSound()) && heard(0, dog.getSoundName()) && quiet(main));
        assertEquals("DOG", name.getText().toString());

        // Each tap plays the dog's sound and one of its two features; after the last the next page shows.
        for (int feature = 0; feature < dog.getFeatureCount(); feature++) {
            int from = players.size();
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same instant at (1, 1) make a tap the button handles as a
            // touch.
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            assertTrue(button.isCurrentActive());
            // A copy of the loop counter, since the lambda below needs an effectively final value.
            int featureNumber = feature;
            play(() -> heard(from, dog.getSound()) && heard(from, dog.getFeature(featureNumber)) && quiet(main));
        }
        play(() -> pager.getCurrentItem() == 1 && name.getText().toString().equals("CAT"));
        // The second page alone does not unlock the quiz; the slide to the third page does.
        assertFalse(PurchasesManager.getInstance(main).isLevelUnlocked(LevelManager.LEVEL_NUMBER_HOME_TRIV));
        museum.findViewById(R.id.button_render1_slideright).performClick();
        play(() -> name.getText().toString().equals("HAMSTER"));
        assertTrue(PurchasesManager.getInstance(main).isLevelUnlocked(LevelManager.LEVEL_NUMBER_HOME_TRIV));

        // The group view: pages of up to five animals that have a sound, without the name banner.
        museum.findViewById(R.id.imageButtonRenderTop5).performClick();
        // Two pages of up to five animals each.
        play(() -> pager.getAdapter().getCount() == 2 && pager.findViewWithTag(0) != null);
        assertEquals(View.INVISIBLE, all(museum, NameBanner.class).get(0).getVisibility());
        assertEquals(5, all(pager.findViewWithTag(0), FigureIcon.class).size());

        museum.findViewById(R.id.imageButtonRenderTopBack).performClick();
        // Back at the menu, the quiz and memory items are now at full alpha.
        play(() -> find(main, MuseumFragment.class) == null && item(main, 2) != null
                && item(main, 1).getAlpha() == 1 && item(main, 2).getAlpha() == 1);
    }

    @Test
    public void animalWhoseSoundCannotBeLoadedStillSaysItsNameAndFeature() {
        // The dog's own sound fails to load, as a damaged file does.
        ShadowMediaPlayer.addException(source(SoundPlayer.getFileFromRes(context(), R.raw.sound_dog)), new IOException("damaged"));
        MainActivity main = open(0, MuseumFragment.class);
        play(() -> find(main, MuseumFragment.class).getView().findViewById(R.id.table_name) != null
                && find(main, MuseumFragment.class).getView().findViewById(R.id.table_name).isShown());
        ViewPager pager = all(find(main, MuseumFragment.class).getView(), ViewPager.class).get(0);
        AnimalImageButton button = all(pager.findViewWithTag(0), AnimalImageButton.class).get(0);
        AnimalData dog = button.getItemData();
        play(() -> heard(0, dog.getSoundName()) && quiet(main));

        int from = players.size();
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        play(() -> heard(from, dog.getFeature(0)) && quiet(main));
    }

    /** The animal whose prompt (name or sound) was heard since from, once it has ended, or null. */
    private FigureIcon prompted(MainActivity main, int from, Function<AnimalData, SoundPlayer.SoundFile> prompt) {
        ZooFragment zoo = find(main, ZooFragment.class);
        for (RenderIconView round : all(zoo.getView(), RenderIconView.class)) {
            for (FigureIcon icon : round.getIcons()) {
                AnimalData animal = icon.getImageButton().getItemData();
                // prompt may return null for an animal that lacks that sound, which is skipped; a
                // match also has to have stopped playing.
                if (prompt.apply(animal) != null && heard(from, prompt.apply(animal)) && quiet(main)) {
                    return icon;
                }
            }
        }
        return null;
    }

    /** Waits for the next round's prompt and answers it; returns the round's figures. */
    private List<FigureIcon> answer(MainActivity main, int from, boolean right, Function<AnimalData, SoundPlayer.SoundFile> prompt) {
        // The prompt is looked for only among players created since from, so an earlier round's
        // prompt is not matched.
        play(() -> prompted(main, from, prompt) != null);
        FigureIcon asked = prompted(main, from, prompt);
        List<FigureIcon> figures = all(find(main, ZooFragment.class).getView(), RenderIconView.class).get(0).getIcons();
        for (FigureIcon figure : figures) {
            // For a right answer this picks the asked figure; for a wrong one, the first other
            // figure; with one figure and right false, nothing matches.
            if ((figure == asked) == right) {
                figure.getImageButton().performClick();
                return figures;
            }
        }
        throw new AssertionError("no figure to answer with");
    }

    @Test
    public void quizRightAnswersHighlightAndThreeInARowAddAFigureAWrongOneRemovesIt() {
        homeMuseumSeen();
        MainActivity main = open(1, ZooFragment.class);
        for (int round = 0; round < 3; round++) {
            int from = players.size();
            // The third right answer in a row plays the level-up sound instead of the usual one.
            int feedback = round == 2 ? R.raw.zoolevelup_3 : R.raw.sonido_resp_ok_1;
            List<FigureIcon> figures = answer(main, from, true, AnimalData::getSoundName);
            assertEquals(2, figures.size());
            RenderIconView view = all(find(main, ZooFragment.class).getView(), RenderIconView.class).get(0);
            assertEquals(1, all(view, ZooSuccessView.class).size());
            assertEquals(1, all(find(main, ZooFragment.class).getView(), NameBanner.class).size());
            play(() -> heard(from, SoundPlayer.getFileFromRes(main, feedback, feedback == R.raw.zoolevelup_3)));
        }
        int from = players.size();
        // Three right answers added a figure, so this wrong answer comes in a round of three
        // figures.
        assertEquals(3, answer(main, from, false, AnimalData::getSoundName).size());
        RenderIconView view = all(find(main, ZooFragment.class).getView(), RenderIconView.class).get(0);
        assertTrue(all(view, ZooSuccessView.class).isEmpty());
        // Over the figures (an image and a base each): the dim and the arrow.
        assertEquals(2, all(view, ImageView.class).size() - all(view, AnimalImageButton.class).size() * 2);
        // The wrong answer took a figure away again: back to two.
        assertEquals(2, answer(main, players.size(), true, AnimalData::getSoundName).size());
    }

    @Test
    public void quizGoesFromNamesToSoundsAfterThreeRoundsOfFiveFigures() {
        homeMuseumSeen();
        MainActivity main = open(1, ZooFragment.class);
        // Three rounds at each size from two to four, then two rounds of five; the next answer
        // below is the third round of five.
        int[] figures = {2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5};
        for (int count : figures) {
            assertEquals(count, answer(main, players.size(), true, AnimalData::getSoundName).size());
        }
        int from = players.size();
        assertEquals(5, answer(main, from, true, AnimalData::getSoundName).size());
        // from is kept from before the third round of five, so the level-up sound and the first
        // sound prompt both fall after it.
        play(() -> heard(from, SoundPlayer.getFileFromRes(main, R.raw.zoolevelup_sounds, true)));
        assertEquals(2, answer(main, from, true, AnimalData::getSound).size());
    }

    private GridView cards(MainActivity main) {
        MemotestFragment game = find(main, MemotestFragment.class);
        // Null until the game's view exists, so play can poll it.
        return game == null || game.getView() == null ? null : game.getView().findViewById(R.id.container_elements);
    }

    /**
     * Waits for a grid of the given number of cards, each whole within the window, then turns the
     * cards at the given places.
     */
    private void turn(MainActivity main, int count, int... places) {
        play(() -> cards(main) != null && cards(main).getChildCount() == count
                && main.findViewById(R.id.memotest_popup).getVisibility() == View.GONE);
        GridView grid = cards(main);
        int[] at = new int[2];
        for (int i = 0; i < count; i++) {
            grid.getChildAt(i).getLocationInWindow(at);
            assertTrue(at[1] + grid.getChildAt(i).getHeight() <= main.getWindow().getDecorView().getHeight());
        }
        for (int place : places) {
            grid.getChildAt(place).performClick();
            // Each tap waits until no card is animating, so the next tap comes after the turn has
            // shown.
            play(() -> {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (grid.getChildAt(i).getAnimation() != null) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    /** The places of the cards, each pair together. */
    private int[] pairs(MainActivity main, int count) {
        play(() -> cards(main) != null && cards(main).getCount() == count);
        GridView grid = cards(main);
        List<Integer> places = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Stops once i has a partner; for animals A, B, A, B it yields 0, 2, 1, 3, and cards
            // without an animal are left out.
            for (int j = i + 1; j < grid.getCount() && !places.contains(i); j++) {
                MemotestItem first = (MemotestItem) grid.getItemAtPosition(i);
                MemotestItem second = (MemotestItem) grid.getItemAtPosition(j);
                if (first.getAnimal() != null && second.getAnimal() != null && first.isSameAnimal(second)) {
                    places.add(i);
                    places.add(j);
                }
            }
        }
        return places.stream().mapToInt(Integer::intValue).toArray();
    }

    private boolean stars(MainActivity main, int shown) {
        View popup = main.findViewById(R.id.memotest_popup);
        int[] ids = {R.id.star_bronce_active, R.id.star_silver_active, R.id.star_gold_active};
        for (int i = 0; i < ids.length; i++) {
            // For shown = 2, bronze and silver must show and gold must not.
            if ((popup.findViewById(ids[i]).getVisibility() == View.VISIBLE) != (i < shown)) {
                return false;
            }
        }
        return popup.getVisibility() == View.VISIBLE;
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void memoryGameSavesThreeStarsPerLevelGoesOnAndReplaysAfterTheLast() {
        homeMuseumSeen();
        MainActivity main = open(2, MemotestFragment.class);
        // Grid sizes for the five levels in order.
        int[] counts = {4, 6, 9, 12, 16};
        for (int level = 0; level < counts.length; level++) {
            turn(main, counts[level], pairs(main, counts[level]));
            int saved = level;
            play(() -> LevelManager.getInstance(main).getLevelRecord(HOME, saved) == 3 && stars(main, 3));
        }
        int from = players.size();
        play(() -> heard(from, SoundPlayer.getFileFromRes(main, R.raw.memotest_completed_level)));
        // The restart after the last level goes back to the first level.
        main.findViewById(R.id.restart).performClick();
        // The first level's four cards again.
        turn(main, 4);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-xhdpi")
    public void memoryScoreComesFromTheTurnsTaken() {
        homeMuseumSeen();
        MainActivity main = open(2, MemotestFragment.class);
        int[] pairs = pairs(main, 4);
        // Two turns that miss, then the two pairs: four turns, two stars.
        turn(main, 4, pairs[0], pairs[2], pairs[1], pairs[2], pairs[0], pairs[1], pairs[2], pairs[3]);
        play(() -> stars(main, 2));
        assertEquals(2, LevelManager.getInstance(main).getLevelRecord(HOME, 0));
        // The popup's word keeps the layout's size on a dense screen.
        TextView word = (TextView) ((ViewGroup) main.findViewById(R.id.memotest_popup).findViewById(R.id.text)).getChildAt(1);
        // 32 sp in pixels: on xhdpi scaledDensity is 2 at the default font scale, so 64 px, within
        // 1.
        assertEquals(32 * main.getResources().getDisplayMetrics().scaledDensity, word.getTextSize(), 1);
    }
}
