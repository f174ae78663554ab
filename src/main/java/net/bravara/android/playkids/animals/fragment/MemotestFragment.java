package net.bravara.android.playkids.animals.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.data.AnimalData;
import net.bravara.android.playkids.animals.data.LevelData;
import net.bravara.android.playkids.animals.data.MemotestItem;
import net.bravara.android.playkids.animals.launchers.TriviaLoader;
import net.bravara.android.playkids.animals.launchers.interfaces.OnDataLoadListener;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.BitmapUtil;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;
import net.bravara.android.playkids.animals.util.SoundPlayer.SoundPlayerListener;
import net.bravara.android.playkids.animals.view.CardView;
import net.bravara.android.playkids.animals.view.MemotestStarSlider;
import net.bravara.android.playkids.animals.view.MemotestSuccessPopup;
import net.bravara.android.playkids.animals.view.MemotestSuccessPopup.OnAnimationEndListener;
import net.bravara.android.playkids.animals.view.MemotestSuccessPopup.StarLevel;
import net.bravara.android.playkids.animals.view.TouchHighlightImageButton;

public class MemotestFragment extends Fragment implements OnDataLoadListener<ArrayList<LevelData>> {

	/**
	 * Delay in milliseconds before flipping the card back.
	 */
	private static final int FLIP_BACK_DELAY = 2000;
	
	/**
	 * Delay in milliseconds before hiding memotest popup.
	 */
	private static final int HIDE_SUCCESS_DELAY = 2000;

	/**
	 * Delay in milliseconds before closing the fragment after completing all levels.
	 */
	private static final int CLOSE_DELAY = 4000;

	/**
	 * Volume in percentage for both songs, all values between 0.0 and 1.0 are authorized.
	 */
	private static final float SOUND_VOLUME = 0.2f;

	/**
	 * The sound change used when increasing/decreasing.
	 */
	private static final float SOUND_INCREASE = 0.02f;
	
	/**
	 * Reference to the StarLevel of the last animation showed. This is needed so when the app
	 * starts again and its resumed, the last image is shown.
	 */
	private StarLevel lastAnimation = null;

	/**
	 * Holds the value if the space to close the fragment element was clicked, 
	 * doing it more than once, depending of the current path, may cause a close fragment op
	 * to be put multiple times on the stack.
	 */
	private boolean shouldEnd = false;

	/**
	 * Holds the value if the Activity is currently pause, doing any visual transactions
	 * when its not actually shown is prohibited.
	 */
	private boolean isPaused = false;
	
	/**
	 * Holds the value if the Level Data async task has already been completed.
	 */
	private boolean isDataLoaded = false;
	
	/**
	 * Holds the value if the View has been created already. This helps doing all necessary 
	 * initializations only on the View Created event.
	 */
	private boolean isViewCreated = false;
	
	/**
	 * Holds which background to show from resources.
	 */
	private int backgroundRes = 0;

	/**
	 * Holds the association between the animal name and it's corresponding memotest card image.
	 * 
	 * @usage {@link #onDetach()} clears this list.
	 * @usage {@link #selectAnimalsForGrid()} clears this list.
	 */
	private HashMap<String, Bitmap> animalsImagesByName;
	
	/**
	 * Holds all available animals for this level.
	 */
	private List<AnimalData> availableAnimals;

	/**
	 * Holds the current Memotest level this level will show.
	 */
	private MemotestLevel currentLevel = MemotestLevel.LEVEL_1;
	
	/**
	 * Holds the loader needed to buffer the level animals images.
	 */
	private TriviaLoader loader;

	/**
	 * Holds the name of the level this Memotest will filter animals to. 
	 * Only those animals will be available to create the game.
	 */
	private String levelName;

	/**
	 * Holds the adapter attached to the grid where the cards are shown.
	 */
	private AnimalsGridAdapter adapter;
	
	/**
	 * The container where the cards are created, this selects the correct amount to show per level.
	 */
	private GridView elementContainer;
		
	/**
	 * Holds the width of the grid, filled on {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
	 */
	private int elementContainerWidth;
	
	/**
	 * The first selected card item.
	 */
	private CardView firstSelection;
	
	/**
	 * The model of the first selected card item.
	 */
	private MemotestItem firstSelectionModel;
	
	/**
	 * The second selected card item.
	 */
	private CardView secondSelection;
	
	/**
	 * The back button to exit to main activity.
	 */
	private TouchHighlightImageButton back;
	
    /**
     * Holds the current activity context for usage on loaders and other singlettons.
     */
	private Context mContext;
	
	/**
	 * Holds the reference to the base that holds the memotest grid.
	 */
	private ImageView memotestBase;
	
	/**
	 * Hold the listener needed to change the overlapping image. It's a listener because we need
	 * to wait to the layouts to finish being calculated before showing it.
	 */
	private OnPreDrawListener listener;
	
	/**
	 * Holds the main layout for the fragment, it will always be the combination of the needed
	 * fragment layout and the render base.
	 */
	private RelativeLayout layout;
	
	/**
	 * Storage where the memotest stars are shown showing the user progress.
	 */
	private MemotestStarSlider memotestStars;
	
	/**
	 * Storage where the memotest popup is shown in the middle of the game grid.
	 */
	private MemotestSuccessPopup memotestPopup;
	
	/**
	 * Reference to the base background holding the fragment needed to properly dealocate its memory. 
	 */
	private Bitmap backgroundBitmap;
	
	/**
	 * Number of turns played on the current level, used to calculate the final score.
	 */
	private int turns = 0;

	/**
	 * Reference to the number of corrects cards matched.
	 */
	private int numberCorrects = 0;

	/**
	 * Reference to the memotest background music player.
	 */
	private MediaPlayer backgroundMusic;
	
	/**
	 * Value holding the values if the backgroundMusic should be played.
	 */
	private boolean isMuted = true;
	
	/**
	 * Value holding the values of what song should be currently played.
	 */
	private boolean playFirstSong;
	
	/**
	 * Reference to Timer used when fading in/out the current background.
	 */
	private Timer fadeTimer;
	
	/**
	 * Reference to the fading in/out task.
	 */
	private TimerTask fadeTask;

	/**
	 * Flag to avoid clicking two different cards while flipping.
	 */
	private boolean flipingCard = false;
	
	/**
	 * Reference to the cards size. Used for both gride adapter and the gridView config.
	 */
	private int cardViewSize = 0;

	/**
	 * Timer holding the flipper to flip two cards back if they are not a pair.
	 */
	private Timer flipBackTimer;

	/**
	 * Timer holding the task to flip two cards back .
	 */
	private TimerTask flipBackTask;
	
	/**
	 * Timer holding the task to hide memotest popup.
	 */
	private TimerTask hideMemotestTask;

	/**
	 * Timer holding the task to close fragment.
	 */
	private TimerTask closeFragmentTask;
	
	/**
	 * Width of the screen
	 */
	private int screenWidth;
	
	/**
	 * Height of the screen
	 */
	private int screenHeight;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		adapter = new AnimalsGridAdapter(activity);
		adapter.currentLevel = currentLevel;
		adapter.cardViewSize = cardViewSize;
		isDataLoaded = false;
		isViewCreated = false;
		currentLevel = MemotestLevel.LEVEL_1;
		mContext = getActivity();
		
		// Screen size is read once at attach. Its width minus the grid padding is the space used
		// to size the cards.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			this.screenWidth = size.x;
			this.screenHeight = size.y;
		} else {
			this.screenWidth = display.getWidth();
			this.screenHeight = display.getHeight();
		}

		// The "levelName" argument is required. It picks the data file to load and keys the saved
		// records.
		levelName = getArguments().getString("levelName");		
		Bundle arguments = new Bundle();
		arguments.putString("fileName", levelName);
		loader = new TriviaLoader((FragmentActivity) activity, this, arguments);
		loader.load();
		
		// Fails when the canonical level name argument is missing.
		getArguments().getString("canonicalLevelName").hashCode();

		flipBackTimer = new Timer();
	}

	@Override
	public void onDetach() {
		mContext = null;
		firstSelectionModel = null;
		firstSelection = null;
		secondSelection = null;
		
		if (loader != null) {
			loader.destroy();
			loader = null;
		}
		
		if (flipBackTimer != null) {
			flipBackTimer.cancel();
			flipBackTimer = null;
		}
		
		if (adapter != null) {
			adapter.clearAndDestroy();
			adapter = null;
		}
		
		// The card images are recycled here as well as when a new grid is picked, so nothing is
		// left when the fragment detaches.
		if (animalsImagesByName != null && !animalsImagesByName.isEmpty()) {
			for (Bitmap value : animalsImagesByName.values()) {
				value.recycle();
			}
			animalsImagesByName.clear();
		}
		
		 //now call super to complete operation
		super.onDetach();
	}

	private void removePig(ArrayList<LevelData> levels)
	{
		final LanguageManager languageManager = LanguageManager.getInstance(getActivity());
		final String pigLocalizedName = languageManager.getLocalizedName("pig", null, null);

		for (int levelIndex = 0; levelIndex < levels.size(); ++levelIndex)
		{
			for (int animalIndex = 0; animalIndex < levels.get(levelIndex).getAnimals().size(); ++animalIndex)
			{
				if (levels.get(levelIndex).getAnimals().get(animalIndex).getName().equals(pigLocalizedName))
				{
					levels.get(levelIndex).getAnimals().remove(animalIndex);
				}
			}
		}
	}

	private void removePigIfShould(ArrayList<LevelData> levels)
	{
		final String currentLevelName = getArguments().getString("levelName");
		if (currentLevelName != null)
		{
			// Only farm levels in the two listed languages have the localized pig removed from the
			// loaded data.
			if (currentLevelName.contains("level_farm"))
			{
				final String language = LanguageManager.getInstance(getActivity()).getCurrentLanguage();

				if (language.equals("ar_SA")
					|| language.equals("tr_TR"))
				{
					removePig(levels);
				}
			}
		}
	}

	@Override
	public void onDataLoaded(ArrayList<LevelData> levels) {
		Log.i("Memotest", "onDataLoaded");
		removePigIfShould(levels);
		availableAnimals = new ArrayList<AnimalData>();

		for (LevelData level : levels) {
			for (AnimalData animalData : level.getAnimals())
				availableAnimals.add(animalData);
		}
		
		isDataLoaded = true;
		initializeBackground();
	}
	
	@Override
	public void onDataLoadFailure(int id, Exception exception) {
		Log.e("Memotest", "onDataLoadFailure", exception);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = (RelativeLayout) inflater.inflate(R.layout.render_base, null);
		backgroundRes = R.drawable.background_memotest;
		
		back = (TouchHighlightImageButton) layout.findViewById(R.id.imageButtonRenderTopBack);
		back.setImageDrawable(getResources().getDrawable(R.drawable.render_botonmenu));
		android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) back.getLayoutParams();
		params.setMargins(0, params.topMargin, 0, params.bottomMargin);
		back.setLayoutParams(params);
		
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		layout.findViewById(R.id.imageButtonRenderTop5).setVisibility(View.GONE);
		
        // Set animation for buttons at top bar.
		Animation animations[] = new Animation[3];
		animations[0] = AnimationUtils.loadAnimation(mContext, R.anim.buttons_in);
		LayoutAnimationController controller = new LayoutAnimationController(animations[0]);
		controller.setDelay(1);
		((LinearLayout)layout.findViewById(R.id.layout_renderTop)).setLayoutAnimation(controller);

		// Setup fragment layout.
		View vgroup = inflater.inflate(R.layout.fragment_memotest, layout, true);
		
		// Setup memotest elements container.
		elementContainer = (GridView) vgroup.findViewById(R.id.container_elements);
		elementContainer.setAdapter(adapter);
		
		// Calculate available space
		elementContainerWidth = this.screenWidth - (elementContainer.getPaddingLeft() + elementContainer.getPaddingRight());
		
		// Setup base.
		memotestBase = (ImageView) vgroup.findViewById(R.id.memotest_grid_base);
		
		// Setup stars.
		memotestStars = (MemotestStarSlider) vgroup.findViewById(R.id.memotest_stars);
		memotestStars.setVisibility(View.INVISIBLE);
		
		// Setup popup.
		memotestPopup = (MemotestSuccessPopup) vgroup.findViewById(R.id.memotest_popup);
		// Replay switches the track and starts a new game at currentLevel, which checkIfWon has
		// already advanced.
		memotestPopup.setOnResetListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMusic();
				startNewGame();
				memotestPopup.setVisibility(View.GONE);
			}
		});
		memotestPopup.setVisibility(View.GONE);

		isViewCreated = true;
		initializeBackground();
		return layout;
	}

	@Override
	public void onDestroyView() {
		isViewCreated = false;
		if (elementContainer != null){
			elementContainer.setOnItemClickListener(null);
			elementContainer.setAdapter(null);
			elementContainer = null;
		}
		
		if (closeFragmentTask != null) {
			closeFragmentTask.cancel();
			closeFragmentTask = null;
		}
		
		if (flipBackTask != null) {
			flipBackTask.cancel();
			flipBackTask = null;
		}
		
		if (hideMemotestTask != null) {
			hideMemotestTask.cancel();
			hideMemotestTask = null;
		}
		
		if (memotestStars != null) {
			memotestStars.destroy();
			memotestStars = null;
		}
		
		if (back != null) {
			back.setOnClickListener(null);
			back = null;
		}
		
		if (memotestPopup != null) {
			memotestPopup.destroy();
			memotestPopup = null;
		}

		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		
		// The pending base listener is removed before the fields are cleared, so it cannot run
		// against a destroyed view.
		if (memotestBase != null && listener != null && memotestBase.getViewTreeObserver() != null) {
			memotestBase.getViewTreeObserver().removeOnPreDrawListener(listener);
		}
		
		memotestBase = null;
		listener = null;

		if (layout != null) {
			ImageView icon = (ImageView) layout.findViewById(R.id.imageViewRenderBaseBackground);
			icon.setImageDrawable(null);

			layout.removeAllViews();
			layout = null;
		}

		super.onDestroyView();
		if (getView() != null && getView().getParent() != null) {
			((ViewGroup) getView().getParent()).removeView(getView());
		}
	}

	/**
	 * Initializes the fragment background only if the base has been created before.
	 * If not the base creation will call this method when created.
	 */
	private void initializeBackground()
	{
		// Runs only once both the view exists and the level data has loaded. Both onCreateView and
		// onDataLoaded call it, so whichever finishes last starts the game when the fade-in ends.
		if (!isViewCreated || !isDataLoaded ) return;
		ImageView bg = (ImageView) layout.findViewById(R.id.imageViewRenderBaseBackground);
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		backgroundBitmap = BitmapUtil.createFromResource(getResources(), backgroundRes, R.dimen.background_height);
		bg.setImageBitmap(backgroundBitmap);

		Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_from_bottom);
		fadeIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				startNewGame();
			}
		});
		bg.setAnimation(fadeIn);
	}
	
	/**
	 * Always reports the back press as handled. The fragment closes only after the button's exit
	 * animation ends.
	 */
	public boolean onBackPressed() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			Animation backToMainMenuAnim = AnimationUtils.loadAnimation(activity, R.anim.button_out);
			back.startAnimation(backToMainMenuAnim);
			
			back.getAnimation().setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					back.setVisibility(View.INVISIBLE);
					handleClose(true);
				}
			});
		}
		return true;
	}
	
	private void handleClose(boolean forceClose) {
		// If the fragment is paused, shouldEnd stays true and onResume finishes the close through
		// handleClose(false). While shouldEnd is set, a second call does not pop the back stack
		// again.
		if (shouldEnd || forceClose) {
			shouldEnd = true;
			if (!isPaused) {
				MainActivity activity = (MainActivity) getActivity();
				SoundPlayer.getInstance(mContext).releasePlayer();
				activity.listener = null;
				activity.getSupportFragmentManager().popBackStack();
				shouldEnd = false;
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		isMuted = BackgroundSoundPlayer.getInstance(getActivity()).isMuted();
		startMusic();
		// Shows the stars again if the popup was still on screen when the fragment stopped.
		if (lastAnimation != null && memotestPopup.getVisibility() == View.VISIBLE)
			memotestPopup.showStars(lastAnimation, currentLevel.isLast());
	}
	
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
	public void onStop() {
		if (getActivity() != null)
			SoundPlayer.getInstance(getActivity()).releasePlayer();
		
		// On stop, every face-up card is flipped back and the turn and match counts are reset. The
		// same level continues with its cards unchanged.
		if (firstSelection != null) {
			firstSelection.flipCardBack(null);
			firstSelection = null;
		}
		
		if (secondSelection != null) {
			secondSelection.flipCardBack(null);
			secondSelection = null;
		}
		
		for (int index = 0; index < elementContainer.getChildCount(); index++) {
			CardView card = (CardView) elementContainer.getChildAt(index);
			if (card.isShowingFront()) {
				card.flipCardBack(null);
			}
		}
		
		turns = 0;
		numberCorrects = 0;

		stopMusic();
		super.onStop();
	}
	
	/**
	 * Starts a new game, this can be called from the beggining, as well as while we are playing
	 * as in changing to the next level or repeating the same level again.
	 */
	private void startNewGame() {
		this.lastAnimation = null;
		if (!isDataLoaded || !isViewCreated) return;
		this.firstSelection = null;
		this.secondSelection = null;
		turns = 0;
		numberCorrects = 0;
		selectAnimalsForGrid();
		
		// Calculate size of each card on the grid.
		int numberOfColumns = getResources().getInteger(currentLevel.getColRes());
		// rows uses integer division, so the card count should be a multiple of the columns, and
		// at least one full row is needed or the next division fails.
		int rows = adapter.getCount() / numberOfColumns;
		int maxColumnWidth = elementContainerWidth / numberOfColumns;
		int maxRowWidth = elementContainerWidth / rows;
		int size = 0;
		int padding = 0;
		// Cards are square. When the rows would be taller than the grid is wide, the size comes
		// from the row count and the grid is centered with side margins. For example, width 900
		// with 3 columns and 4 rows gives maxColumnWidth 300 and maxRowWidth 225, so size 225 and
		// padding (900 - 675) / 2 = 112.
		if (maxRowWidth < maxColumnWidth) {
			size = (int) Math.floor(elementContainerWidth / (rows * 1.0f));
			int adjustedSize = size * numberOfColumns;
			padding = (elementContainerWidth - adjustedSize) / 2;
		} else {
			size = (int) Math.floor(elementContainerWidth  / (numberOfColumns * 1.0f));
		}
		
		cardViewSize = size;
		adapter.cardViewSize = size;
		elementContainer.setNumColumns(numberOfColumns);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) elementContainer.getLayoutParams();
		lp.setMargins(padding, 0, padding, 0);
		
		// Set up base scale.
		RelativeLayout.LayoutParams baseLayoutParams = (RelativeLayout.LayoutParams) memotestBase.getLayoutParams();
		// The base starts at the bottom edge of the card rows. The pre-draw listener then moves it
		// up by half its own height, once that height is known.
		baseLayoutParams.setMargins(0, cardViewSize * rows, 0, 0);

		// Calculate center of base after having its own size available.
		if (listener != null)
			memotestBase.getViewTreeObserver().removeOnPreDrawListener(listener);
		listener = new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				RelativeLayout.LayoutParams baseLayoutParams = (RelativeLayout.LayoutParams) memotestBase.getLayoutParams();
				baseLayoutParams.setMargins(0, baseLayoutParams.topMargin - memotestBase.getHeight() / 2, 0, 0);
				memotestBase.getViewTreeObserver().removeOnPreDrawListener(listener);
				memotestBase.requestLayout();
				listener = null;
				// Returning false cancels this frame's draw, so the base is first drawn after the
				// margin is corrected. The listener removes itself, so the shift is applied only
				// once per game.
				return false;
			}
		};
		memotestBase.getViewTreeObserver().addOnPreDrawListener(listener);
		memotestBase.setImageResource(currentLevel.getBaseRes());
	}
	
	/**
	 * Shows the stars matching the stored record of the current level.
	 */
	private void initializeStars() {
		LevelManager manager = LevelManager.getInstance(mContext);
		int score = manager.getLevelRecord(levelName, currentLevel.getLevelNumber());
		StarLevel starLevel = null;
		// A stored record of 0, or any value outside 1 to 3, shows no stars.
		switch (score) {
		case 1:
			starLevel = StarLevel.BRONCE;
			break;
			
		case 2:
			starLevel = StarLevel.SILVER;
			break;
			
		case 3:
			starLevel = StarLevel.GOLD;
			break;
		}
		
		memotestStars.showStars(starLevel, false);
	}

	/**
	 * Checks whether all pairs were found, saves the score and shows the success popup.
	 */
	private void checkIfWon() {
		// The win check uses integer division, so LEVEL_3 is won after 4 pairs, even though it has
		// 9 cells.
		if (numberCorrects == currentLevel.getCardsForGrid() / 2) {
			int score = currentLevel.getFinalScore(turns);
			LevelManager manager = LevelManager.getInstance(mContext);
			manager.saveScoreIfShould(levelName, currentLevel.getLevelNumber(), score);
			final boolean isLastLevel = currentLevel.isLast();
			
			memotestPopup.setOnAnimationEndListener(new OnAnimationEndListener() {
				@Override
				public void onAnimationEnd() {
					if (isLastLevel) {
						if (MemotestFragment.this.isDetached() || MemotestFragment.this.isRemoving())
							return;

						SoundPlayer.getInstance(getActivity()).playSound(R.raw.memotest_completed_level);
						// Timer tasks run off the UI thread. Each one clears its own field and
						// then checks isViewCreated again on the UI thread, because the view can
						// be destroyed between scheduling and running.
						closeFragmentTask = new TimerTask() {
							@Override
							public void run() {
								closeFragmentTask = null;
								Activity activity = MemotestFragment.this.getActivity();
								if (!isViewCreated || activity == null) return;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isViewCreated) return;
										memotestPopup.setVisibility(View.GONE);
										handleClose(true);
									}
								});
							}
						};
						// One timer carries the close, hide-popup and flip-back tasks. It is only
						// cancelled in onDetach.
						flipBackTimer.schedule(closeFragmentTask, CLOSE_DELAY);
					} else {
						hideMemotestTask = new TimerTask() {
							@Override
							public void run() {
								hideMemotestTask = null;
								Activity activity = MemotestFragment.this.getActivity();
								if (!isViewCreated || activity == null) return;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isViewCreated) return;
										changeMusic();
										startNewGame();
										memotestPopup.setVisibility(View.GONE);
									}
								});
							}
						};
						flipBackTimer.schedule(hideMemotestTask, HIDE_SUCCESS_DELAY);
					}
				}
			});

			// Move to the next level before the popup is shown. isLastLevel was captured above, so
			// the listener still acts on the level just finished. After the last level,
			// getNextLevel wraps back to LEVEL_1.
			currentLevel = currentLevel.getNextLevel();
			adapter.currentLevel = currentLevel;

			// A score of 1, or any value other than 2 or 3, shows bronze. The value is kept in
			// lastAnimation so onStart can show the popup stars again.
			this.lastAnimation = StarLevel.BRONCE;
			switch (score) {
				case 2:
					this.lastAnimation = StarLevel.SILVER;
					break;
				case 3:
					this.lastAnimation = StarLevel.GOLD;
					break;
			}
			memotestPopup.setVisibility(View.VISIBLE);
			memotestPopup.showStars(this.lastAnimation, isLastLevel);
		}
	}
	
	private void selectAnimalsForGrid() {
		//shuffle the available animals and pick at random the quantity needed for a given level 
		Collections.shuffle(availableAnimals);
		List<AnimalData> selectedAnimals = new ArrayList<AnimalData>();
		
		if (animalsImagesByName == null)
			animalsImagesByName = new HashMap<String, Bitmap>();
		else if (!animalsImagesByName.isEmpty()) {
			// Bitmaps from the previous grid are recycled before new ones are picked, so only the
			// current level's images stay in memory.
			for (Bitmap value : animalsImagesByName.values()) {
				value.recycle();
			}
			animalsImagesByName.clear();
		}
		// Requires at least cardsForGrid / 2 available animals. Each picked animal is added twice
		// to form a pair, and its image is stored once by name.
		for (int i = 0; i < currentLevel.getCardsForGrid() / 2; i++) {
			selectedAnimals.add(availableAnimals.get(i));
			selectedAnimals.add(availableAnimals.get(i));
			animalsImagesByName.put(availableAnimals.get(i).getName(), availableAnimals.get(i).getImageMemotest());
		}
		
		//shuffle the selected animals
		Collections.shuffle(selectedAnimals);
		// Destroys every card view made for the previous grid before the new items are added.
		adapter.clearAndDestroy();
		
		for (int index = 0; index < selectedAnimals.size(); index ++) {
			AnimalData data = selectedAnimals.get(index);
			MemotestItem item = new MemotestItem(data, animalsImagesByName.get(data.getName()));
			// On LEVEL_3 the blank item goes in before the fifth animal card, so it always sits at
			// position 4. getView and onClick both rely on that position.
			if (index == 4 && currentLevel.equals(MemotestLevel.LEVEL_3)) {
				adapter.add(new MemotestItem(null, null));
			}
			adapter.add(item);
		}
	}
	
	/**
	 * Starts the background music in a loop.
	 */
	private void startMusic() {
		// isMuted is read in onStart. stopMusic checks the same flag, so a player is only released
		// when it was created here.
		if (!isMuted) {
			BackgroundSoundPlayer.getInstance(getActivity()).releasePlayer();
			playFirstSong = true;
			fadeTimer = new Timer();
			backgroundMusic = new MediaPlayer();
			playMusic(R.raw.memotest_background_sound_1);
		}
	}
	
	/**
	 * Changes the music being played by this fragment.
	 */
	private void changeMusic() {
		// Replaying from the popup on the last level cancels the pending automatic close.
		if (closeFragmentTask != null) {
			closeFragmentTask.cancel();
			closeFragmentTask = null;
		}
		
		if (!isMuted) {
			playFirstSong = !playFirstSong;
			// Fades down from SOUND_VOLUME to SOUND_INCREASE, then switches to the other track.
			// playMusic fades the new track back up.
			fadeCurrentMusic(SOUND_VOLUME, SOUND_INCREASE, new Runnable() {
				@Override
				public void run() {
					playMusic(playFirstSong ? R.raw.memotest_background_sound_1 : R.raw.memotest_background_sound_2);
				}
			});
		}
	}
	
	/**
	 * Stops the music from playing.
	 */
	private void stopMusic() {
		if (!isMuted) {
			if (fadeTimer != null) {
				fadeTimer.cancel();
				fadeTimer = null;
			}
			
			if (backgroundMusic != null) {
				backgroundMusic.stop();
				backgroundMusic.release();
				backgroundMusic = null;
			}
		}
	}
	
	/**
	 * Plays the needed music.
	 */
	private void playMusic(int resource) {
		
		if (backgroundMusic == null)
			return;

		try{
			backgroundMusic.stop();
			backgroundMusic.reset();
			backgroundMusic.setLooping(true);
			// Each track starts at the lowest step and is faded up to SOUND_VOLUME once prepared.
			backgroundMusic.setVolume(SOUND_INCREASE, SOUND_INCREASE);
			backgroundMusic.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					backgroundMusic.start();
					fadeCurrentMusic(SOUND_INCREASE, SOUND_VOLUME, null);
				}
			});
			try {
				AssetFileDescriptor afd = getResources().openRawResourceFd(resource);
				backgroundMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} catch (Exception exception) {
				Log.e("MemotestFragment", "Exception on playing " + (playFirstSong ? "first" : "second") + " background music", exception);
			}
			backgroundMusic.prepareAsync();
		} catch (Exception e){
			//Nothing to do
		}
	}
	
	private void fadeCurrentMusic(final float start, final float end, final Runnable onFadeEnd) {
		Log.i("MemotestFragment", "Started music fading. From: " + start + " To: " + end);
		this.fadeTask = new TimerTask() {
			
			private float volume = start;
			
			@Override
			public void run() {
				boolean isLowering = start > end;
				boolean shouldCancel;
				this.volume += isLowering ? -SOUND_INCREASE : SOUND_INCREASE;
				if (isLowering)
					shouldCancel = this.volume <= end;
				else
					shouldCancel = this.volume >= end;
				// The final step is not applied. The volume stays at the previous step and
				// onFadeEnd runs on the timer thread.
				if (shouldCancel) {
					fadeTask.cancel();
					fadeTimer.purge();
					if (onFadeEnd != null)
						onFadeEnd.run();
				} else {
					Log.i("MemotestFragment", "Fading music at volume: " + volume);
					backgroundMusic.setVolume(volume, volume);
				}
			}
		};
		// Period in milliseconds, chosen so a whole fade takes about one second. The divisor is
		// the number of SOUND_INCREASE steps between start and end, so the two must differ by at
		// least one step. From 0.02 to 0.2 that is about nine steps of a little over 100 ms.
		long time = 1000l / (long) (Math.abs(end - start) / SOUND_INCREASE);
		Log.i("MemotestFragment", "Fading every " + time + " seconds");
		// With no timer (muted, or music already stopped) the fade is dropped. onFadeEnd is then
		// never run.
		if (fadeTimer == null) {
			this.fadeTask.cancel();
			this.fadeTask = null;
		} else {
			this.fadeTimer.scheduleAtFixedRate(fadeTask, time, time);
		}
		
	}
	
	private class AnimalsGridAdapter extends ArrayAdapter<MemotestItem> {

		/**
		 * Holds up to date information necessary to pick the correct back this cards will show.
		 */
		public MemotestLevel currentLevel;
		
		/**
		 * Holds a list of all the cards created by this adapter.
		 */
		private List<CardView> recycleViews = new ArrayList<CardView>();
		
		public int cardViewSize;
		
		public AnimalsGridAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("MemoryLeaks", "Getting view for position: " + position + " have parent? " + (parent != null) + " have old view? " + (convertView != null));
			
			CardView cardView;
			// Reused views get their size set again below, because cardViewSize changes with each
			// level.
			if (convertView != null && convertView instanceof CardView)
				cardView = (CardView) convertView;
			else {
				cardView = new CardView(getContext());
				cardView.setLayoutParams(new AbsListView.LayoutParams(cardViewSize, cardViewSize + 1));
				// Every card created is tracked so clearAndDestroy can destroy it, even if the
				// grid no longer shows it.
				this.recycleViews.add(cardView);
			}
			
			cardView.getLayoutParams().width = cardViewSize;
			cardView.getLayoutParams().height = cardViewSize + 1;
			
			MemotestItem item = getItem(position);
			cardView.setCardInfo(position == 4 && currentLevel.equals(MemotestLevel.LEVEL_3) 
					? R.drawable.card_back_blank : R.drawable.card_back, item.getImage());
			cardView.setOnClickListener(new onAnimalCardClick(position));
			return cardView;
		}

		/**
		 * Clear all data from this Adapter, before performing a clear all cards
		 * are destroyed since we don't know which are still being used.
		 */
		public void clearAndDestroy() {
			clear();
			if (recycleViews.isEmpty()) return;
			for (CardView card : recycleViews) {
				card.destroy();
			}
			recycleViews.clear();
		}
		
	}
	
	private class onAnimalCardClick implements OnClickListener, SoundPlayerListener {

		private int position;

		public onAnimalCardClick(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			// flipingCard blocks every tap until the current flip animation ends. The blank
			// LEVEL_3 cell is never flippable.
			if (flipingCard || 
				(position == 4 && currentLevel.equals(MemotestLevel.LEVEL_3)))
			return;
			CardView card = (CardView) v;
			if (card.isShowingFront()) return;
			flipingCard = true;
			
			if (flipBackTask != null) {
				flipBackTask.cancel();
				flipBackTask = null;
			}

			// A mismatched pair still face up is flipped back as soon as a third card is tapped,
			// instead of waiting for FLIP_BACK_DELAY. The pending flip-back task is cancelled just
			// above. On the UI thread, runOnUiThread runs this immediately, so both selections are
			// already cleared when the checks below run.
			flipIncorrectMatch();
			if (firstSelection == null) {
				firstSelection = card;
				firstSelectionModel = adapter.getItem(position);
				
				card.flipCardFront(new Runnable() {
					@Override
					public void run() {
						flipingCard = false;
					}
				});
			} else if (secondSelection == null) {
				// A turn is counted for each second card flipped, whether or not it matches.
				turns++;
				secondSelection = card;
				MemotestItem secondSelectionModel = adapter.getItem(position);
				boolean isPair = firstSelectionModel.isSameAnimal(secondSelectionModel);
				if (isPair) {
					firstSelection = null;
					secondSelection = null;
					numberCorrects++;
					card.flipCardFront(new Runnable() {
						@Override
						public void run() {
							if (!MemotestFragment.this.isDetached() && !MemotestFragment.this.isRemoving()) {
								// The win check waits for the match sound to finish, through
								// onAllSoundsFinished, so the popup never overlaps it.
								SoundPlayer.getInstance(getActivity()).playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), R.raw.memotest_available), onAnimalCardClick.this);
							}
							flipingCard = false;
						}
					});
				} else {
					card.flipCardFront(new Runnable() {
						@Override
						public void run() {
							flipingCard = false;
						}
					});

					flipBackTask = new TimerTask() {
						@Override
						public void run() {
							flipIncorrectMatch();
							flipBackTask = null;
						}
					};
					// The flip-back runs on the timer thread. flipIncorrectMatch hands the work to
					// the UI thread and does nothing once the fragment has no activity.
					flipBackTimer.schedule(flipBackTask, FLIP_BACK_DELAY);
				}
			}
		}

		private void flipIncorrectMatch() {
			Activity activity = MemotestFragment.this.getActivity();
			if (activity == null)
				return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (firstSelection == null || secondSelection == null) 
						return;
					firstSelection.flipCardBack(null);
					secondSelection.flipCardBack(null);
					firstSelection = null;
					secondSelection = null;
				}
			});
		}
		
		@Override
		public void onAllSoundsFinished() {
			checkIfWon();
		}
	}
	
	private enum MemotestLevel {
		LEVEL_1(4, 4, 2, R.integer.level_1_columns, R.drawable.memotest_bottom_shadow_big),
		LEVEL_2(6, 9, 6, R.integer.level_2_columns, R.drawable.memotest_bottom_shadow_small),
		/**
		 * Nine cells hold only 9 / 2 = 4 pairs. The spare cell is a blank card put at adapter
		 * position 4, which is never dealt or matched.
		 */
		LEVEL_3(9, 12, 9, R.integer.level_3_columns, R.drawable.memotest_bottom_shadow_big),
		LEVEL_4(12, 18, 15, R.integer.level_4_columns, R.drawable.memotest_bottom_shadow_small),
		LEVEL_5(16, 24, 21, R.integer.level_5_columns, R.drawable.memotest_bottom_shadow_big);
		
		private final int cardsForGrid;
		private final int goldTurns;
		private final int silverTurns;
		private final int colRes;
		private final int baseRes;
		
		private MemotestLevel(int cardsForGrid, int silverTurns, int goldTurns, int colRes, int baseRes) {
			this.cardsForGrid = cardsForGrid;
			this.goldTurns = goldTurns;
			this.silverTurns = silverTurns;
			this.colRes = colRes;
			this.baseRes = baseRes;
		}
		
		public int getCardsForGrid() {
			return cardsForGrid;
		}
		
		public int getColRes() {
			return colRes;
		}
		
		public int getBaseRes() {
			return baseRes;
		}
		
		public boolean isLast() {
			// Only LEVEL_5, the last constant, counts as the last level.
			return this.equals(MemotestLevel.values()[MemotestLevel.values().length - 1]);
		}
		
		/**
		 * Zero-based, so LEVEL_1 is 0. This index is the key LevelManager uses for records.
		 */
		public int getLevelNumber() {
			int index = 0;
			MemotestLevel[] values = MemotestLevel.values();
			for (MemotestLevel level : values) {
				if (equals(level)) break;
				index++;
			}
			return index;
		}
		
		public MemotestLevel getNextLevel() {
			MemotestLevel[] values = MemotestLevel.values();
			int index = 0;
			for (MemotestLevel level : values) {
				if (equals(level)) break;
				index++;
			}
			return index == (values.length - 1) ? values[0] : values[index + 1];
		}
		
		public int getFinalScore(int turns) {
			// Maps turns to a score of 1 to 3, the same numbers saved by LevelManager and turned
			// into stars. The constructor takes silverTurns before goldTurns. For LEVEL_1 (silver
			// 4, gold 2): 2 turns give 3, 3 or 4 turns give 2, and 5 or more give 1.
			return (turns > silverTurns) ? 1 : (turns > goldTurns) ? 2 : 3; 
		}
	}
}
