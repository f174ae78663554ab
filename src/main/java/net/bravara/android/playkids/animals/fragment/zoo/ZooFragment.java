/*
 * Runs an animal-guessing round: the child hears a name or an animal sound and taps the matching
 * figure. onAttach starts a TriviaLoader, and its callback fills the draw pools.
 * initializeBackground runs only once both the view and the data are ready; the end of its fade-in
 * starts the first round. Each round, startGame draws the animals, builds a RenderIconView that
 * routes taps back to onClick, and plays the cue once every icon has animated in. onClick plays
 * the feedback, then onAllSoundsFinished clears it and starts the next round. A back press is held
 * in shouldEnd until the fragment is resumed.
 */
package net.bravara.android.playkids.animals.fragment.zoo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Random;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.activity.main.OnBackPressedListener;
import net.bravara.android.playkids.animals.data.AnimalData;
import net.bravara.android.playkids.animals.data.LevelData;
import net.bravara.android.playkids.animals.launchers.TriviaLoader;
import net.bravara.android.playkids.animals.launchers.interfaces.OnDataLoadListener;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.BitmapUtil;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;
import net.bravara.android.playkids.animals.view.AnimalImageButton;
import net.bravara.android.playkids.animals.view.FigureIcon;
import net.bravara.android.playkids.animals.view.NameBanner;
import net.bravara.android.playkids.animals.view.RenderIconView;
import net.bravara.android.playkids.animals.view.TouchHighlightImageButton;
import net.bravara.android.playkids.animals.view.ZooSuccessView;

/**
 * Game screen for level zoo/farm
 */
public class ZooFragment extends Fragment implements View.OnClickListener, OnDataLoadListener<ArrayList<LevelData>>, OnBackPressedListener, SoundPlayer.SoundPlayerListener {
    public static final String BACKGROUND = "zooBackground";
    public static final String BASE = "zooBase";
    public static final String LEVEL_NUMBER = "zooLevel";

    /**
     * Play modes: 0 speaks the animal's name, 1 plays its own sound, and 2 picks one of those two
     * at random each round.
     */
    private static final int INDEX_NAME = 0;
    private static final int INDEX_SOUND = 1;
    private static final int INDEX_RANDOM = 2;
    /**
     * Difficulty bounds: a round shows between these two counts of figures.
     */
    private static final byte MAXIMUM_NUMBER_OF_FIGURES = 5;
    private static final byte INITIAL_NUMBER_OF_FIGURES = 2;

    /**
     * Counts correct answers in a row; it is reset to zero after three or after any miss.
     */
    private int streak = 0;
    private LevelData level;
    private Button button;
    /**
     * mItems holds animals not yet drawn in this cycle and used holds those already drawn; a draw
     * moves an animal from the first list to the second, and the first is refilled from the second
     * when it runs empty.
     */
    private ArrayList<AnimalData> mItems;
    /**
     * Same two-list pool, but holding only animals that have their own sound; it is used in sound
     * mode.
     */
    private ArrayList<AnimalData> mItemsWithSound;
    private ArrayList<AnimalData> used;
    private ArrayList<AnimalData> usedWithSound;
    /**
     * Reused list of the animals shown this round; it is cleared and refilled by each startGame.
     */
    private ArrayList<AnimalData> currentItems = new ArrayList<AnimalData>();
    private RenderIconView renderIconView;
    /**
     * Both flags must be true before initializeBackground does anything, so whichever of
     * onCreateView or onDataLoaded comes second starts the game.
     */
    private boolean isViewCreated;
    private boolean isDataLoaded;
    /**
     * The figure the player must find this round; onClick compares the tapped button's data
     * against it.
     */
    private FigureIcon theChosenOne;
    /**
     * Cleared when an answer is taken and set again after the feedback sounds end, so a second tap
     * can't be scored while feedback is playing.
     */
    private boolean playFlag = true;
    private NameBanner nameBanner;
    private ImageView dim;
    /**
     * Set only when the last icon's entry animation ends; taps before that are ignored.
     */
    private boolean iconViewAnimationFinished = false;
    /**
     * Latches a close request made while paused, so that onResume can finish it.
     */
    private boolean shouldEnd = false;
    private boolean isPaused = false;
    private RelativeLayout layout;
    private TouchHighlightImageButton back;
    private TouchHighlightImageButton play;

    private LayoutInflater layoutInflater;
    private MediaPlayer player;

    private int backgroundRes = 0;
    private int baseRes = 0;

    private Bitmap backgroundBitmap;
    private ArrayList<FigureIcon> displayedIcons;

    /**
     * Mode the player has reached (0 to 2), raised by onClick after a full streak at five figures.
     */
    private int currentSoundIndex;
    /**
     * Mode actually used this round; in random mode it is 0 or 1, redrawn in each startGame.
     */
    private int soundIndex;

    private TriviaLoader loader;

    /**
     * Current difficulty, from 2 to 5, kept between rounds and changed in onClick.
     */
    byte numOfFigures = INITIAL_NUMBER_OF_FIGURES;

    /**
     * Registers this fragment as the activity's back-press handler and starts loading the level
     * named in the "levelName" argument, passed to the loader under the key "fileName". Both
     * readiness flags are reset first, so a fresh attach waits again for view and data.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        isDataLoaded = false;
        isViewCreated = false;

        ((MainActivity) getActivity()).listener = this;

        Bundle bundle = new Bundle();
        bundle.putString("fileName", getArguments().getString("levelName"));

        loader = new TriviaLoader((FragmentActivity) activity, this, bundle);
        loader.load();
    }

    /**
     * Undoes onAttach: drops the back-press registration and destroys the loader so it makes no
     * further callbacks.
     */
    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).listener = null;

        if (loader != null) {
            loader.destroy();
            loader = null;
        }

        super.onDetach();
    }

    /**
     * Deletes animals whose name equals the localized name for "pig", checked across every level
     * in the loaded data.
     */
    private void removePig(ArrayList<LevelData> data) {
        LanguageManager languageManager = LanguageManager.getInstance(getActivity());
        String pigName = languageManager.getLocalizedName("pig", null, null);
        for (int i = 0; i < data.size(); i++) {
            for (int j = 0; j < data.get(i).getAnimals().size(); j++) {
                if (data.get(i).getAnimals().get(j).getName().equals(pigName)) {
                    data.get(i).getAnimals().remove(j);
                }
            }
        }
    }

    /**
     * Applies removePig only to levels whose name contains "level_farm" and only for the two
     * language codes tested; other levels and languages keep the full list.
     */
    private void removePigIfShould(ArrayList<LevelData> data) {
        String levelName = getArguments().getString("levelName");

        if (levelName != null && levelName.contains("level_farm")) {
            LanguageManager languageManager = LanguageManager.getInstance(getActivity());
            String languageCode = languageManager.getCurrentLanguage();
            if (languageCode.equals("ar_SA") || languageCode.equals("tr_TR")) {
                removePig(data);
            }
        }
    }

    /**
     * Called by the loader with the parsed levels. The data must hold at least one level, since
     * get(0) is read, and that first level supplies the background sound. The animals of all
     * levels are merged into one pool, and those with a sound are also added to the sound pool.
     */
    @Override
    public void onDataLoaded(ArrayList<LevelData> data) {
        Log.i("Trivia", "onDataLoaded");
        removePigIfShould(data);
        level = data.get(0);
        mItemsWithSound = new ArrayList<AnimalData>();
        mItems = new ArrayList<AnimalData>();
        used = new ArrayList<AnimalData>();
        usedWithSound = new ArrayList<AnimalData>();
        // An animal with a sound is added to both pools. For example, 6 animals of which 4 have
        // sounds gives mItems 6 entries and mItemsWithSound 4.
        for (LevelData levelData: data) {
            java.util.List<AnimalData> animals = levelData.getAnimals();
            for (AnimalData animalData: animals) {
                mItems.add(animalData);
                if (animalData.haveSound()) {
                    mItemsWithSound.add(animalData);
                }
            }
        }

        isDataLoaded = true;
        initializeBackground();
    }

    /**
     * Failure is only logged; isDataLoaded stays false, so initializeBackground never proceeds and
     * no round starts.
     */
    @Override
    public void onDataLoadFailure(int loaderId, Exception e) {
        Log.e("Trivia", "onDataLoadFailure", e);
    }

    /**
     * Reads the background and base drawable ids from the arguments and resets the mode to names.
     * The top bar stays invisible until initializeBackground reveals it with its animation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        backgroundRes = getArguments().getInt(ZooFragment.BACKGROUND);
        baseRes = getArguments().getInt(ZooFragment.BASE);
        layoutInflater = inflater;
        currentSoundIndex = INDEX_NAME;

        isViewCreated = true;
        layout = (RelativeLayout) inflater.inflate(R.layout.zoo_base, null);
        (layout.findViewById(R.id.layout_ZooTop)).setVisibility(View.INVISIBLE);
        button = (Button) layout.findViewById(R.id.button_background);
        // Does nothing unless the data has already arrived; otherwise onDataLoaded makes this call
        // later.
        initializeBackground();

        buildControls();
        return layout;
    }

    /**
     * Completes a close that was requested while paused; when no close is pending,
     * handleClose(false) does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        handleClose(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the sound listener stops SoundPlayer callbacks from reaching
        // onAllSoundsFinished after the views below are gone.
        SoundPlayer.getInstance(getActivity()).setSoundPlayerListener(null);

        isViewCreated = false;
        if (dim != null) {
            layout.removeView(dim);
            dim = null;
        }

        LinearLayout topLayout = (LinearLayout) layout.findViewById(R.id.layout_ZooTop);
        if (topLayout != null)
            topLayout.setLayoutAnimation(null);

        if (nameBanner != null) {
            layout.removeView(nameBanner);

            if (nameBanner.getAnimation() != null) {
                nameBanner.getAnimation().setAnimationListener(null);
                nameBanner.setAnimation(null);
            }

            nameBanner.setOnClickListener(null);
            nameBanner = null;
        }

        ImageView imageView = (ImageView) layout.findViewById(R.id.imageViewZooBaseBackground);
        if (imageView != null) {
            imageView.setImageBitmap(null);
            if (imageView.getAnimation() != null) {
                imageView.getAnimation().setAnimationListener(null);
                imageView.setAnimation(null);
            }
        }

        if (play != null) {
            play.setOnClickListener(null);
            play = null;
        }

        if (back != null) {
            if (back.getAnimation() != null) {
                back.getAnimation().setAnimationListener(null);
                back.setAnimation(null);
            }

            back.setOnClickListener(null);
            back = null;
        }

        // Listeners are cleared before the views are released, so a pending animation end can't
        // call startGame or playSound on released views.
        if(renderIconView != null) {
            if (renderIconView.getLayoutAnimation() != null) {
                if (renderIconView.getLayoutAnimation().getAnimation() != null) {
                    renderIconView.getLayoutAnimation().getAnimation().setAnimationListener(null);
                }

                renderIconView.setLayoutAnimation(null);
            }

            layout.removeView(renderIconView);
            renderIconView.removeAllViews();
            renderIconView.recycle();
            renderIconView = null;
        }

        if (layout != null) {
            if (layout.getParent() != null) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }

            layout = null;
        }

        // The background bitmap is recycled only after the ImageView has let go of it, which
        // happened above.
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }

        if (getView() != null && getView().getParent() != null) {
            ((ViewGroup) getView().getParent()).removeView(getView());
        }
    }

    /**
     * Wires the top bar: back runs the same animated close as a hardware back press, and play
     * replays the current cue.
     */
    private void buildControls() {
        back = (TouchHighlightImageButton) layout.findViewById(R.id.imageButtonZooTopBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        play = (TouchHighlightImageButton) layout.findViewById(R.id.imageButtonZooTopPlay);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SoundPlayer.getInstance(getActivity()).isPlaying())
                    return;

                // Replays the cue for theChosenOne: its spoken name in name mode, or its own sound
                // in sound mode when it has one, otherwise nothing. A tap while any sound is
                // playing is ignored.
                if (theChosenOne != null && theChosenOne.getImageButton() != null && theChosenOne.getImageButton().getItemData() != null) {
                    AnimalData animal = theChosenOne.getImageButton().getItemData();
                    if (soundIndex == INDEX_NAME || (soundIndex != INDEX_NAME && animal.haveSound())) {
                        ZooFragment.this.playSound((soundIndex == INDEX_NAME) ? animal.getSoundName() : animal.getSound());
                    }
                }
            }
        });
    }

    /**
     * Starts background music at volume 50, decodes and fades in the backdrop, and slides in the
     * top bar. The first round starts when the backdrop fade ends.
     */
    private void initializeBackground() {
        if (!isViewCreated || !isDataLoaded)
            return;

        BackgroundSoundPlayer.getInstance(getActivity()).setVolume(50);
        BackgroundSoundPlayer.getInstance(getActivity()).playBackgroundSound(level.getBackgroundSound());

        ImageView imageView = (ImageView) layout.findViewById(R.id.imageViewZooBaseBackground);

        // A backdrop from an earlier call is recycled before the new one is decoded.
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }

        backgroundBitmap = BitmapUtil.createFromResource(
                getResources(),
                backgroundRes,
                R.dimen.background_height
        );
        imageView.setImageBitmap(backgroundBitmap);

        imageView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_from_bottom));
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.buttons_in);
        LayoutAnimationController controller = new LayoutAnimationController(anim);
        // A delay of 1 offsets each top-bar child by one full animation duration, so the buttons
        // appear one after another.
        controller.setDelay(1);
        LinearLayout topLayout = (LinearLayout) layout.findViewById(R.id.layout_ZooTop);
        topLayout.setVisibility(View.VISIBLE);
        topLayout.setLayoutAnimation(controller);

        imageView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The first round starts only once the backdrop has finished fading in, using the
            // current difficulty.
            @Override
            public void onAnimationEnd(Animation animation) {
                startGame(numOfFigures);
            }
        });
    }

    /**
     * Sets up one round: it picks the mode, draws the animals, replaces the old icon view, and
     * picks the target. The numOfFigures parameter hides the field, so any cap applied here lasts
     * for this round only.
     */
    private void startGame(byte numOfFigures) {
        ArrayList<AnimalData> newItems = new ArrayList<AnimalData>();
        Random random = new Random();

        // nextInt(INDEX_RANDOM) is nextInt(2), so random mode resolves to name (0) or sound (1)
        // for the whole round.
        soundIndex = (currentSoundIndex == INDEX_RANDOM) ? (new Random()).nextInt(INDEX_RANDOM) : currentSoundIndex;

        // This draws numOfFigures distinct animals from the pool for this round's mode. A round
        // shows no more animals than its pool holds, so the retry loop always ends.
        if (soundIndex == INDEX_SOUND) {
            // Example: at difficulty 5 with only 3 animals that have sounds, a sound round shows 3
            // figures, while the stored difficulty stays 5.
            numOfFigures = (byte) Math.min(numOfFigures, mItemsWithSound.size() + usedWithSound.size());
        }
        for (byte i = 0; i < numOfFigures; i++) {
            AnimalData currentAnimal;
            do {
                if (soundIndex == INDEX_SOUND) {
                    currentAnimal = mItemsWithSound.remove(random.nextInt(mItemsWithSound.size()));
                    usedWithSound.add(currentAnimal);

                    // Once the pool runs empty it is refilled from the used list, so every animal
                    // is drawn once before any repeats.
                    if (mItemsWithSound.size() <= 0) {
                        mItemsWithSound.addAll(usedWithSound);
                        usedWithSound.clear();
                    }
                } else {
                    currentAnimal = mItems.remove(random.nextInt(mItems.size()));
                    used.add(currentAnimal);

                    if (mItems.size() <= 0) {
                        mItems.addAll(used);
                        used.clear();
                    }
                }
            } while (newItems.contains(currentAnimal));

            newItems.add(currentAnimal);
        }

        displayedIcons = new ArrayList<>();
        currentItems.clear();
        currentItems.addAll(newItems);

        if(renderIconView != null) {
            if (renderIconView.getLayoutAnimation() != null) {
                if (renderIconView.getLayoutAnimation().getAnimation() != null) {
                    renderIconView.getLayoutAnimation().getAnimation().setAnimationListener(null);
                }

                renderIconView.setLayoutAnimation(null);
            }

            layout.removeView(renderIconView);
            renderIconView.removeAllViews();
            renderIconView.recycle();
            renderIconView = null;
        }

        // The new view receives this round's animals, a freshly decoded base image, and this
        // fragment as the click listener, so each figure tap arrives in onClick.
        renderIconView = new RenderIconView(getActivity(), currentItems, BitmapUtil.createFromResource(
                getResources(),
                baseRes,
                R.dimen.base_height
        ), this, null);

        iconViewAnimationFinished = false;
        renderIconView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.fadeinfromtop_controller));
        // The controller's single animation ends once per child, so count reaches getChildCount
        // only after the last icon has landed. At that point the cue plays (the name, or the sound
        // when the animal has one) and taps are unlocked.
        renderIconView.getLayoutAnimation().getAnimation().setAnimationListener(new Animation.AnimationListener() {
            int count = 0;
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                count++;
                if (count == renderIconView.getChildCount()) {
                    if (soundIndex == INDEX_NAME || (soundIndex != INDEX_NAME && theChosenOne.getImageButton().getItemData().haveSound()))
                            playSound( (soundIndex == INDEX_NAME) ? theChosenOne.getImageButton().getItemData().getSoundName() : theChosenOne.getImageButton().getItemData().getSound() );

                    iconViewAnimationFinished = true;
                }
            }
        });
        displayedIcons = renderIconView.getIcons();
        // The target is an index drawn from 0 up to the number of shown animals, and it is set
        // before the entry animations end, so the listener above can read it.
        theChosenOne = displayedIcons.get(new Random(random.nextLong()).nextInt(currentItems.size()));
        layout.addView(renderIconView);
        button.bringToFront();
        // The icon view is brought above the background button so its figures receive the taps.
        renderIconView.removeView(renderIconView.button);
        renderIconView.bringToFront();
    }

    /**
     * Skips the clip if the fragment is leaving or another sound is already playing; nothing is
     * queued.
     */
    private void playSound(SoundPlayer.SoundFile sound) {
        if (!isDetached() && !isRemoving()) {
            if (!SoundPlayer.getInstance(getActivity()).isPlaying())
                SoundPlayer.getInstance(getActivity()).playSound(sound);
        }
    }
    private void playSoundAndNotify(SoundPlayer.SoundFile sound) {
        SoundPlayer.getInstance(getActivity()).playSoundAndNotify(sound);
    }
    /**
     * Despite its name, this overload calls the two-clip playSound and does not call
     * playSoundAndNotify.
     */
    private void playSoundAndNotify(SoundPlayer.SoundFile sound1, SoundPlayer.SoundFile sound2) {
        SoundPlayer.getInstance(getActivity()).playSound(sound1, sound2);
    }


    /**
     * Handles a tap on a figure. It dims the screen, highlights the target, shows its name, scores
     * the answer and adjusts the difficulty, then plays feedback; onAllSoundsFinished ends this
     * state and starts the next round.
     */
    @Override
    public void onClick(View v) {
        int soundRes;
        if (SoundPlayer.getInstance(getActivity()).isPlaying())
            return;

        // Three gates: no sound playing, no answer already in progress, and all icons settled.
        if (!playFlag) return;
        if (!iconViewAnimationFinished) return;
        playFlag = false;

        dim = new ImageView(getActivity());
        dim.setImageDrawable(getResources().getDrawable(R.drawable.dim_shape));

        layout.addView(dim, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // The dim overlay was added on top, so the icon view is raised again to keep the figures
        // visible above it.
        renderIconView.bringToFront();

        // Back and replay stay disabled until onAllSoundsFinished turns them on again.
        back.setEnabled(false);
        play.setEnabled(false);
        renderIconView.highlightIcon(theChosenOne);

        nameBanner = new NameBanner(getActivity());
        nameBanner.setName(theChosenOne.getImageButton().getItemData().getName());
        nameBanner.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.table_in));

        RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layout.addView(nameBanner, layParams);
        SoundPlayer.SoundFile sound = null;
        // In name mode the animal's own sound follows only if it has one; otherwise the spoken name follows
        if ((soundIndex == INDEX_NAME && theChosenOne.getImageButton().getItemData().haveSound()) || soundIndex != INDEX_NAME)
            sound = (soundIndex == INDEX_NAME) ? theChosenOne.getImageButton().getItemData().getSound() : theChosenOne.getImageButton().getItemData().getSoundName();

        // Registers for the end-of-playback callback that leads to onAllSoundsFinished.
        SoundPlayer.getInstance(getActivity()).setSoundPlayerListener(this);
        AnimalImageButton currentSelection = (AnimalImageButton) v;

        // The target switches to its alternative image, when it has one, whatever the answer was.
        if (theChosenOne.getImageButton().getItemData().haveImageAlt()) {
            theChosenOne.getImageButton().displayAlternativeImage();
        }

        // The tapped figure counts as correct when its AnimalData equals the target's.
        if (currentSelection.getItemData().equals(theChosenOne.getImageButton().getItemData())) {
            streak++;
            ZooSuccessView.ZooSuccess success = ZooSuccessView.ZooSuccess.RESPONSE_OK;
            soundRes = R.raw.sonido_resp_ok_1;

            boolean shouldPlaySuccessSound = false;
            // Every third straight hit first raises the figure count. At five figures it instead
            // moves to the next mode and drops back to two, but only while the mode is below
            // random and some animal has a sound. Example: at 2 figures, a third hit gives 3 and
            // LEVEL_UP_3; at 5 in name mode, it gives sound mode with 2 figures.
            if (streak == 3) {

                streak = 0;
                if (numOfFigures < MAXIMUM_NUMBER_OF_FIGURES) {
                    numOfFigures++;
                    switch (numOfFigures) {
                        case 3:
                            success = ZooSuccessView.ZooSuccess.LEVEL_UP_3;
                            soundRes = R.raw.zoolevelup_3;
                            break;
                        case 4:
                            success = ZooSuccessView.ZooSuccess.LEVEL_UP_4;
                            soundRes = R.raw.zoolevelup_4;
                            break;
                        case MAXIMUM_NUMBER_OF_FIGURES:
                            success = ZooSuccessView.ZooSuccess.LEVEL_UP_5;
                            soundRes = R.raw.zoolevelup_5;
                            break;
                    }
                } else if (currentSoundIndex < INDEX_RANDOM && !mItemsWithSound.isEmpty()){
                    numOfFigures = INITIAL_NUMBER_OF_FIGURES;
                    currentSoundIndex++;

                    if (currentSoundIndex == INDEX_SOUND) {
                        success = ZooSuccessView.ZooSuccess.LEVEL_UP_SOUNDS;
                        soundRes = R.raw.zoolevelup_sounds;
                    } else if (currentSoundIndex == INDEX_RANDOM) {
                        success = ZooSuccessView.ZooSuccess.LEVEL_UP_RANDOM;
                        soundRes = R.raw.zoolevelup_random;
                    }
                }

                // A level-up plays only its own jingle; a streak of three that changes nothing
                // stays RESPONSE_OK and gets the normal chime.
                shouldPlaySuccessSound = success != ZooSuccessView.ZooSuccess.RESPONSE_OK;
            }

            renderIconView.addSuccessImage(success);

            // Otherwise the chime is followed by the second clip chosen above, when there is one.
            if (shouldPlaySuccessSound) {
                playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), soundRes, true));
            } else {
                if (sound != null) {
                    playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), R.raw.sonido_resp_ok_1), sound);
                } else {
                    playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), R.raw.sonido_resp_ok_1));
                }
            }

        } else {
            // A miss marks the right figure, plays a prefix clip followed by the second clip, and
            // lowers the difficulty by one step, to no fewer than two figures.
            renderIconView.addHighlightArrow();

            if (sound != null) {
                // The sound-mode prefix depends on the stored mode, not on this round's mode, so a
                // random-mode round uses the default miss clip.
                playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), (currentSoundIndex==INDEX_SOUND) ? R.raw.zoo_wrongprefix : R.raw.sonido_resp_nok_1, currentSoundIndex==INDEX_SOUND), sound);
            } else {
                playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), (currentSoundIndex==INDEX_SOUND) ? R.raw.zoo_wrongprefix : R.raw.sonido_resp_nok_1, currentSoundIndex==INDEX_SOUND));
            }

            streak = 0;
            if (numOfFigures > INITIAL_NUMBER_OF_FIGURES) {
                numOfFigures--;
            }
        }
    }

    /**
     * Releases the sound player and calls onAllSoundsFinished directly; when feedback is showing,
     * this removes the banner and dim, re-enables the controls and starts a new round.
     */
    @Override
    public void onStop() {
        if (getActivity() != null) {
            SoundPlayer.getInstance(getActivity()).releasePlayer();
            onAllSoundsFinished();
        }

        super.onStop();
    }

    /**
     * Always consumes the back press. The back button animates out, and when that animation ends
     * the close goes through handleClose. With no activity attached nothing happens.
     */
    @Override
    public boolean onBackPressed() {
        final MainActivity act = (MainActivity) getActivity();
        if (act != null){
            back.startAnimation(AnimationUtils.loadAnimation(act, R.anim.button_out));
            back.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    back.setVisibility(View.INVISIBLE);
                    handleClose(true);
                }
            });
        }

        return true;
    }

    /**
     * A close runs only when the fragment is not paused. Otherwise shouldEnd stays set, and the
     * handleClose(false) in onResume finishes it. Closing releases both sound players, drops the
     * back-press registration and pops this fragment off the back stack.
     */
    private void handleClose(boolean forceClose) {
        if (shouldEnd || forceClose) {
            shouldEnd = true;

            if (!isPaused) {
                if (player != null) {
                    player.stop();
                    player.release();
                }

                MainActivity act = (MainActivity) getActivity();
                SoundPlayer.getInstance(getActivity()).releasePlayer();
                BackgroundSoundPlayer.getInstance(getActivity()).releasePlayer();

                act.listener = null;
                act.getSupportFragmentManager().popBackStack();
                shouldEnd = false;
            }
        }
    }

    /**
     * Called by SoundPlayer when feedback clips end, and also from onStop. It acts only if an
     * answer left a banner or dim on screen: it clears them, re-enables the controls, starts the
     * next round at the updated difficulty and reopens taps. Any exception is logged and
     * swallowed.
     */
    @Override
    public void onAllSoundsFinished() {
        try {
            if (nameBanner != null) {
                layout.removeView(nameBanner);
            }

            if (dim != null) {
                layout.removeView(dim);
            }

            // The banner or dim is the sign that an answer is in progress, so a call with neither
            // on screen does nothing.
            if (nameBanner != null || dim != null) {
                back.setEnabled(true);
                play.setEnabled(true);
                startGame(numOfFigures);

                playFlag = true;

                nameBanner = null;
                dim = null;
            }
        } catch (Exception e) {
            Log.d("ZooFragment", "Exception on postDelayed", e);
        }
    }
}
