/*
 * Shows one level's animals as pages in a pager over a background image and plays each animal's
 * sounds. onAttach starts a LevelLoader and onCreateView builds the base layout. Only once both
 * have happened does initializeBackground show the background. The end of its fade-in wires the
 * controls and builds the pager. Every settled page change goes through managePageSelection, which
 * counts views toward a level-up, queues the animal's sounds and updates the name banner and the
 * toggle between single-animal and grouped pages. Leaving the screen pops this fragment off the
 * back stack through handleClose, which waits while the fragment is paused.
 */
package net.bravara.android.playkids.animals.fragment.museum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.activity.main.OnBackPressedListener;
import net.bravara.android.playkids.animals.data.AnimalData;
import net.bravara.android.playkids.animals.data.LevelData;
import net.bravara.android.playkids.animals.launchers.LevelLoader;
import net.bravara.android.playkids.animals.launchers.interfaces.OnDataLoadListener;
import net.bravara.android.playkids.animals.util.BackgroundSoundPlayer;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.util.RepeatClickListener;
import net.bravara.android.playkids.animals.util.SoundPlayer;
import net.bravara.android.playkids.animals.view.AnimalImageButton;
import net.bravara.android.playkids.animals.view.CustomViewPager;
import net.bravara.android.playkids.animals.view.NameBanner;
import net.bravara.android.playkids.animals.view.RenderIconView;
import net.bravara.android.playkids.animals.view.TouchHighlightImageButton;

public class MuseumFragment extends Fragment implements View.OnClickListener, OnDataLoadListener<LevelData>
    , SoundPlayer.SoundPlayerListener, OnBackPressedListener, View.OnTouchListener {

    //for touch gesture detection
    private GestureDetectorCompat myDetector;
    /**
     * Minimum horizontal travel, in pixels, for a fling to count as a page swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Flings that drift more than this many pixels vertically are ignored, so steep diagonal drags
     * never turn a page.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, for a
     * swipe to count.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;


    /**
     * True while single-animal pages are being shown. It is cleared when there are no group pages
     * or a group page is selected, and it also decides whether tapping an animal plays its feature
     * sounds.
     */
    private boolean zoomEnabled = true;
    /**
     * Set while the view is being torn down, so the delayed page runnable returns instead of
     * touching released views.
     */
    private boolean destroyingView = false;

    //loader
    private LevelLoader loader;
    private LevelData data;
    /**
     * This flag and isViewCreated must both be true before initializeBackground does anything.
     * Whichever of onDataLoaded or onCreateView happens second triggers it.
     */
    private boolean isDataLoaded = false;
    private boolean isViewCreated = false;
    private int levelNumber = 0;
    /**
     * Counts eligible page selections toward a level-up. It is never reset in this class, so the
     * threshold can be reached only once per fragment instance.
     */
    private int viewsCounter = 0;
    private final int LEVEL_UP_VIEWS_THRESHOLD = 3; //page views needed to level up
    /**
     * Once set, moving forward from the last page (by swipe, right arrow or over-scroll) leaves
     * the screen.
     */
    private boolean isLevelUp = false;

    private Bitmap backgroundBitmap;
    /**
     * False when there are no group pages; updateToggleViewsButton then does nothing.
     */
    private boolean multipleButtons;
    /**
     * Pending close request. handleClose leaves it set while the fragment is paused, and onResume
     * retries the close.
     */
    private boolean shouldEnd;
    private SimpleViewPagerIndicator mIndicator;
    private IconViewPagerAdapter mPagerAdapter;
    private CustomViewPager mViewPager;
    /**
     * The animal button most recently touched in the pager. The icon touch listener sets it, and
     * the tap and long-press handlers act on it.
     */
    private AnimalImageButton button;
    /**
     * Button whose alternative image is shown after a tap; onAllSoundsFinished restores its normal
     * image and clears this.
     */
    private AnimalImageButton lastClickedButton;

    /** tag used for the debug messages */
    private static final String TAG = "MuseumFragment";

    private RelativeLayout layout;
    private LayoutInflater layoutInflater;

    private TouchHighlightImageButton back;
    private NameBanner nameBanner;

    private boolean isPaused;

    /**
     * Created in onAttach and cleared in onDetach. Its continueClick result decides whether a
     * single tap on an animal is honoured.
     */
    private RepeatClickListener clickListener;

    private GestureDetectorCompat myDetectorForIcon;
    /**
     * Index of the next feature sound for tapped animals. It wraps to zero after the last feature,
     * and the pager then advances.
     */
    private int tapCount = 0;

    public MuseumFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reset here because the same fragment instance can build a new view after an earlier one
        // was destroyed.
        destroyingView = false;
        this.layoutInflater = layoutInflater;

        isViewCreated = true;

        // The arguments Bundle is required; getInt yields 0 when the key is missing.
        levelNumber = getArguments().getInt("levelNumber");
        isLevelUp = false;

        // Page-level fling detector used on page backgrounds and by onTouch; a horizontal fling
        // turns the page.
        myDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
                try {
                    // Example: a drag from x=500 to x=300 with 100 px of vertical drift and
                    // velocityX -800 passes the drift test (100 ≤ 250). Because 500-300=200 > 120
                    // and 800 > 200, it goes forward through onRightSwipe.
                    if (Math.abs(e1.getY()-e2.getY())>SWIPE_MAX_OFF_PATH)
                        return false;
                    // right to left swipe
                    if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        onRightSwipe();
                    }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        onLeftSwipe();
                    }
                } catch (Exception e) {

                }
                // Returning false in every case leaves the event unconsumed for other handlers.
                return false;
            }
        });

        // Detector for touches on animal buttons: taps and long presses play the animal's sounds,
        // and flings turn pages just like the page detector.
        myDetectorForIcon = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press plays the sounds without asking the click listener.
                onClickAnimal();
                super.onLongPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The ACTION_DOWN of this tap was already passed to clickListener in
                // instantiateItem; the tap plays sounds only if that listener now allows it.
                if (!clickListener.continueClick())
                    return super.onSingleTapUp(e);

                onClickAnimal();
                return super.onSingleTapUp(e);
            }

            // Plays the animal's own sound, if it has one, with the alternative image shown. When
            // that finishes, the normal image returns and, if zoom is enabled, the current feature
            // sound plays. Without an own sound, the alternative image shows for two seconds and
            // the feature plays straight away.
            public void onClickAnimal() {
                lastClickedButton = button;
                // After each feature sound tapCount advances. With featureCount 3, three taps play
                // features 0, 1 and 2; after the third, tapCount reaches 3, resets to 0 and the
                // pager moves on one page.
                final SoundPlayer.SoundPlayerListener featureSoundListener = new SoundPlayer.SoundPlayerListener() {
                    @Override
                    public void onAllSoundsFinished() {
                        tapCount++;
                        if (tapCount >= button.getItemData().getFeatureCount()) {
                            tapCount = 0;
                            // Smooth scroll to the next page; setCurrentItem clamps past-the-end
                            // indices to the last page.
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                        }
                    }
                };
                if (button.getItemData().haveSound()) {
                    button.displayAlternativeImage();
                    SoundPlayer.getInstance(getActivity()).playSoundAndNotify(button.getItemData().getSound(),
                            new SoundPlayer.SoundPlayerListener() {
                                @Override
                                public void onAllSoundsFinished() {
                                    button.displayNormalImage();
                                    if (zoomEnabled) {
                                        // The feature index is clamped to the last feature, e.g.
                                        // featureCount 2 with tapCount 5 plays feature 1.
                                        int featuresCount = button.getItemData().getFeatureCount();
                                        SoundPlayer.getInstance(getActivity()).playSoundAndNotify(
                                                button.getItemData().getFeature(tapCount < featuresCount ? tapCount : featuresCount - 1), featureSoundListener);
                                    }
                                }
                            });
                } else {
                    if (button.getItemData().haveImageAlt()) {
                        // Without a handler the button has no place to schedule the revert, so it
                        // shows its normal image at once.
                        if (button.getHandler() != null) {
                            button.displayAlternativeImage();
                            // postAtTime uses the uptimeMillis clock, so the alternative image
                            // stays for two seconds before it reverts.
                            button.getHandler().postAtTime(new Runnable() {

                                @Override
                                public void run() {
                                    button.displayNormalImage();
                                }
                            }, SystemClock.uptimeMillis() + 2000);
                        } else {
                            button.displayNormalImage();
                        }
                    }
                    // Feature sounds only play while single-animal pages are active.
                    if (zoomEnabled) {
                        int featuresCount = button.getItemData().getFeatureCount();
                        SoundPlayer.getInstance(getActivity()).playSoundAndNotify(
                                button.getItemData().getFeature(tapCount < featuresCount ? tapCount : featuresCount - 1), featureSoundListener);
                    }
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    final float velocityX, final float velocityY) {
                try {
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;
                    // right to left swipe
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        onRightSwipe();
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        onLeftSwipe();
                    }
                } catch (Exception e) {

                }
                return false;
            }
        });

        // Builds only the base layout; the pager is added later, after the background fade-in.
        buildView();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;
        // Finishes a close that was requested while the fragment was paused.
        handleClose(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, handleClose records a close request instead of popping the back stack.
        isPaused = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the 750 ms page runnable from acting on views that are going away.
        destroyingView = true;
        isViewCreated = false;
        lastClickedButton = null;

        // Clean up views

        if (mIndicator != null) {
            // Listeners are detached and references dropped so the removed views no longer point
            // back into this fragment.
            mIndicator.setOnPageChangeListener(null);
            mIndicator = null;
        }

        if (nameBanner != null) {
            layout.removeView(nameBanner);
            nameBanner.setOnClickListener(null);
            nameBanner = null;
        }

        TouchHighlightImageButton imageButtonRenderLeftSlide = (TouchHighlightImageButton) layout
            .findViewById(R.id.button_render1_slideleft);
        if (imageButtonRenderLeftSlide != null) {
            imageButtonRenderLeftSlide.setOnClickListener(null);
        }

        TouchHighlightImageButton imageButtonRenderRightSlide = (TouchHighlightImageButton) layout
            .findViewById(R.id.button_render1_slideright);
        if (imageButtonRenderRightSlide != null) {
            imageButtonRenderRightSlide.setOnClickListener(null);
        }

        if (mViewPager != null) {
            layout.removeView(mViewPager);
            // Detaching the adapter first lets the pager destroy its pages through destroyItem
            // before the adapter's fields are cleared.
            mViewPager.setAdapter(null);
            if (mPagerAdapter != null) {
                mPagerAdapter.mItemsForGroupView = null;
                mPagerAdapter.mListener = null;
                mPagerAdapter = null;
            }
            mViewPager = null;
        }

        final TouchHighlightImageButton renderTopLeft = (TouchHighlightImageButton) layout
            .findViewById(R.id.imageButtonRenderTop5);
        if (renderTopLeft != null) {
            renderTopLeft.setOnClickListener(null);
            if (renderTopLeft.getAnimation() != null) {
                renderTopLeft.getAnimation().setAnimationListener(null);
                renderTopLeft.setAnimation(null);
            }
        }

        ImageView imageViewBase = (ImageView) layout.findViewById(R.id.imageViewRenderBaseBackground);
        if (imageViewBase != null) {
            // The image is cleared before the bitmap is recycled further down, because drawing a
            // recycled bitmap throws.
            imageViewBase.setImageBitmap(null);
            if (imageViewBase.getAnimation() != null) {
                imageViewBase.getAnimation().setAnimationListener(null);
                imageViewBase.setAnimation(null);
            }
        }

        if (back != null) {
            back.setOnClickListener(null);
            back = null;
        }

        // The inflated layout is detached from any parent so a later onCreateView can attach a
        // fresh one.
        if (layout != null) {
            if (layout.getParent() != null) {
                ((ViewGroup)layout.getParent()).removeView(layout);
            }
            layout = null;
        }

        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }

        // The fragment's root view, if still attached, is detached too.
        if ((getView() != null) && (getView().getParent() != null)) {
            ((ViewGroup)getView().getParent()).removeView(getView());
        }
    }

    private void buildView() {

        // Inflated without a parent; onCreateView returns it and the fragment framework attaches
        // it.
        layout = (RelativeLayout) layoutInflater.inflate(R.layout.render_base, null);
        back = (TouchHighlightImageButton) layout.findViewById(R.id.imageButtonRenderTopBack);

        // Same view as back, looked up again under another local name.
        final TouchHighlightImageButton renderTopBack = (TouchHighlightImageButton) layout
            .findViewById(R.id.imageButtonRenderTopBack);
        final TouchHighlightImageButton renderTopLeft = (TouchHighlightImageButton) layout
            .findViewById(R.id.imageButtonRenderTop5);
        renderTopBack.setImageDrawable(getResources()
            .getDrawable(R.drawable.render_botonmenu));
        renderTopLeft.setImageDrawable(getResources()
            .getDrawable(R.drawable.render_boton5));
        // apply animation to the top linear layout
        Animation animation = AnimationUtils.loadAnimation(getActivity(),
            R.anim.buttons_in);
        // A delay of 1.0 makes each child of the top bar start one full animation duration after
        // the previous one.
        LayoutAnimationController controller = new LayoutAnimationController(
            animation);
        controller.setDelay(1.0f);
        LinearLayout linearLayoutRenderTop = (LinearLayout) layout
            .findViewById(R.id.layout_renderTop);
        linearLayoutRenderTop.setLayoutAnimation(controller);
        // Does nothing yet if the level data has not arrived; onDataLoaded calls it again later.
        initializeBackground();
    }

    /**
     * Public, but guarded so it runs only when both data and view are ready. The fade-in end then
     * calls buildControls and renderIconView.
     */
    public void initializeBackground() {
        if (isDataLoaded && isViewCreated) {
            String levelName = getArguments().getString("levelName");
            // The levelName argument must be present. The ice and sea levels play background sound
            // at 85, and every other level at 50.
            int volume = (levelName.equals("level_ice") || levelName.equals("level_sea")) ? 85 : 50;

            BackgroundSoundPlayer.getInstance(getActivity()).setVolume(volume);
            BackgroundSoundPlayer.getInstance(getActivity()).playBackgroundSound(data.getBackgroundSound());

            final ImageView imageViewBase = (ImageView) layout.findViewById(R.id.imageViewRenderBaseBackground);

            // Any earlier bitmap is recycled before it is replaced.
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
            backgroundBitmap = data.getBackground();
            imageViewBase.setImageBitmap(backgroundBitmap);
            //fade the background in, then build the controls and pages
            Animation backgroundLoadAnimation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fade_in_from_bottom);
            // setAnimation schedules the fade to start on the next draw rather than immediately.
            imageViewBase.setAnimation(backgroundLoadAnimation);
            // Controls and pages are built only when the fade ends, so they appear over a fully
            // shown background.
            Animation.AnimationListener backgroundLoadAnimationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    buildControls(); // all listeners for controls
                    renderIconView(); //pager view creation
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

            };
            // The listener is attached through getAnimation, which returns the animation set just
            // above.
            imageViewBase.getAnimation().setAnimationListener(
                    backgroundLoadAnimationListener);
        }
    }

    private void renderIconView() {
        // A new pager is inflated on every call and added on top of the background.
        mViewPager = (CustomViewPager) layoutInflater.inflate(R.layout.render_pageview, null);
        multipleButtons = true;
        // The adapter reads this.data in its constructor, so the level data must already be loaded
        // here.
        mPagerAdapter = new IconViewPagerAdapter(this);
        View button5 = layout.findViewById(R.id.imageButtonRenderTop5);
        // The group list is empty when no animal has its own sound, so only single-animal pages
        // exist.
        if (mPagerAdapter.mItemsForGroupView.isEmpty()) {
            // No group pages: hide the toggle button and disable zoom.
            multipleButtons = false;
            button5.setVisibility(View.GONE);
            View backButton = layout.findViewById(R.id.imageButtonRenderTopBack);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) backButton.getLayoutParams();
            // Left and right margins of the back button are zeroed once the toggle button is gone.
            params.setMargins(0/*left*/, params.topMargin, 0/*right*/, params.bottomMargin);
            backButton.setLayoutParams(params);
            // Zoom is off, so taps on animals play no feature sounds in this layout.
            zoomEnabled = false;
        } else {
            button5.setVisibility(View.VISIBLE);
        }

        mViewPager.setAdapter(mPagerAdapter);

        // Drag paging is off; pages change through the arrows, the fling detectors and
        // programmatic setCurrentItem.
        mViewPager.setPagingEnabled(false);


        Log.v(TAG, "buildView");
        layout.addView(mViewPager);
        // The pager was added last, so the top bar and arrows are brought back in front of it.
        layout.findViewById(R.id.layout_renderTop).bringToFront();

        TouchHighlightImageButton leftSlide = (TouchHighlightImageButton) layout.findViewById(R.id.button_render1_slideleft);
        leftSlide.bringToFront();
        leftSlide.setOnClickListener(new RepeatClickListener(getActivity()) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Any playing sound is released before the page changes.
                SoundPlayer.getInstance(getActivity()).releasePlayer();
                if (mViewPager.getCurrentItem() > 0) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }
            }
        });

        TouchHighlightImageButton rightSlide = (TouchHighlightImageButton) layout.findViewById(R.id.button_render1_slideright);
        rightSlide.bringToFront();
        rightSlide.setOnClickListener(new RepeatClickListener(getActivity()) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                SoundPlayer.getInstance(getActivity()).releasePlayer();
                // Moves forward when not on the last page. Example: with 4 pages and item 3
                // current, the else branch runs and leaves the screen only if the level-up has
                // happened.
                if (mViewPager.getCurrentItem() < (mPagerAdapter.getCount() - 1)) {
                    if ((mViewPager.getCurrentItem() + 1) <= mPagerAdapter.getCount()) {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    }
                } else {
                    if (isLevelUp) {
                        onBackPressed();
                    }
                }
            }
        });

        nameBanner = new NameBanner(getActivity());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layout.addView(nameBanner, lp);
        nameBanner.setVisibility(View.INVISIBLE);
        nameBanner.setOnClickListener(new RepeatClickListener(getActivity()) {
            @Override
            public void onClick(View v) {
                // Tapping the banner replays the animal name sound, but only on single-animal
                // pages, whose indices are below the animal count.
                if (continueClick() && mViewPager.getCurrentItem() < data.getAnimals().size()) {
                    SoundPlayer.getInstance(getActivity()).playSound(data.getAnimals().get(mViewPager.getCurrentItem()).getSoundName());
                }
            }
        });
        // handle the first page here, since
        // onPageScrollStateChanged is not called for it
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                managePageSelection(mViewPager.getCurrentItem());
            }
        });
        mIndicator = new SimpleViewPagerIndicator(getActivity());
        mIndicator.setViewPager(mViewPager);
        mIndicator.notifyDataSetChanged();
        // lastPosition belongs to this listener and records the page last handled by
        // managePageSelection.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            int lastPosition = 0;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // When a scroll event reports the last page, that page is already the recorded one
                // and the level-up has happened, the screen is closed.
                if (lastPosition == position && position == mPagerAdapter.getCount() - 1) {
                    if (isLevelUp) {
                        onBackPressed();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Handles each change once: only when scrolling goes idle on a page that differs
                // from the one last handled.
                if (mViewPager.getCurrentItem() != lastPosition) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        SoundPlayer.getInstance(getActivity()).releasePlayer();
                        managePageSelection(mViewPager.getCurrentItem());
                        lastPosition = mViewPager.getCurrentItem();
                    }
                }
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The page indicator sits centred along the top of the layout.
        layout.addView(mIndicator, params);

        leftSlide.setVisibility(View.VISIBLE);
        rightSlide.setVisibility(View.VISIBLE);
    }

    /**
     * Pages carry an Integer tag equal to their position (set in instantiateItem), and
     * findViewWithTag matches it by equals.
     */
    private void managePageSelection(final int position) {
        View view = mViewPager.findViewWithTag(position);
        if (view != null) {
            if (view instanceof RenderIconView) {
                RenderIconView iconView = (RenderIconView) view;
                if (!iconView.getIcons().isEmpty()) {
                    // The first icon on the page is reset to its normal image.
                    iconView.getIcons().get(0).getImageButton().displayNormalImage();
                }
            }
        }

        // Counting applies only to level numbers from 0 up to the free-stage count whose level,
        // offset by the default level, is not yet unlocked.
        if (levelNumber >= 0 && levelNumber <= PurchasesManager.getInstance(getActivity()).getCountFreeStages()
            && !PurchasesManager.getInstance(getActivity()).isLevelUnlocked(levelNumber + LevelManager.getInstance(getActivity()).getDefaultLevel())) {
            viewsCounter += 1;
            // Equality means levelUp runs once. Example: the initial post counts as the first
            // view, so the third page handled triggers it.
            if (viewsCounter == LEVEL_UP_VIEWS_THRESHOLD) {
                LevelManager.getInstance(getActivity()).levelUp(levelNumber);
                isLevelUp = true;
                ((PlayKidsAnimalsApp)getActivity().getApplication()).getTracker()
                    .send(new HitBuilders.EventBuilder()
                    .setCategory("Museo")
                    .setAction("LevelUp-" + getArguments().getString("levelName"))
                    .setValue(0)
                    .build());
            }
        }

        // Single-animal pages are the first data.getAnimals().size() positions, and exist only
        // while they are enabled in the adapter.
        if (position < data.getAnimals().size() && mPagerAdapter.singleItemPagesEnabled) {
            if (!zoomEnabled) {
                // Coming back from a group page turns zoom on again and swaps the toggle icon.
                zoomEnabled = true;
                updateToggleViewsButton();
            }
            // only when not on multiple page group, display animal name
            // and image respective to the page index

            //animal play
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyingView)
                        return;

                    // Anything still playing is released before the new queue starts.
                    SoundPlayer.getInstance(getActivity()).releasePlayer();
                    View view = mViewPager.findViewWithTag(position);

                    if (view != null) {
                        if (view instanceof RenderIconView) {
                            RenderIconView iconView = (RenderIconView) view;
                            if (!iconView.getIcons().isEmpty()) {
                                final AnimalImageButton button = iconView.getIcons().get(0).getImageButton();
                                if (button.getItemData().haveImageAlt()) {
                                    button.displayAlternativeImage();
                                }
                                final SoundPlayer sp = SoundPlayer.getInstance(getActivity());

                                if (button.getItemData().haveSound()) {
                                    // The animal's own sound is queued first and its name second;
                                    // startPlaying plays the queue in order.
                                    sp.queueSound(button.getItemData().getSound(),
                                        new SoundPlayer.SoundPlayerListener() {
                                            @Override
                                            public void onAllSoundsFinished() {
                                                // isViewCreated guards the image change in case the
                                                // view is gone when sounds finish. After the own
                                                // sound, the normal image returns.
                                                if (isViewCreated && button.getItemData().haveImageAlt()) {
                                                    button.displayNormalImage();
                                                }
                                            }
                                        });
                                }

                                sp.queueSound(button.getItemData().getSoundName(),
                                    new SoundPlayer.SoundPlayerListener() {
                                        @Override
                                        public void onAllSoundsFinished() {
                                            // Without an own sound, the normal image returns after
                                            // the name sound instead.
                                            if (isViewCreated && !button.getItemData().haveSound() && button.getItemData().haveImageAlt()) {
                                                button.displayNormalImage();
                                            }
                                        }
                                    });
                                sp.startPlaying();
                            }
                        }
                    }

                }
            }, 750);

            if (nameBanner.getVisibility() != View.VISIBLE)
                nameBanner.setVisibility(View.VISIBLE);
            // The banner shows the name of the animal at the current pager item.
            nameBanner.setName(data.getAnimals().get(mViewPager.getCurrentItem()).getName());

            if (getActivity() != null) {
                nameBanner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.table_in));
            }
        } else {
            // On a group page zoom turns off, the toggle icon updates and the banner is hidden.
            if (zoomEnabled) {
                zoomEnabled = false;
                updateToggleViewsButton();
            }
            nameBanner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Null-checked because the pager exists only after the background fade-in.
     */
    private void disablePaging() {
        if (mViewPager != null) {
            mViewPager.setPagingEnabled(false);
        }
    }

    /**
     * Null-checked because the pager exists only after the background fade-in.
     */
    private void enablePaging() {
        if (mViewPager != null) {
            mViewPager.setPagingEnabled(true);
        }
    }

    /**
     * Called when the background fade-in ends, so back and toggle respond only after that.
     */
    private void buildControls() {

        back.setOnClickListener(new RepeatClickListener(getActivity()) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                onBackPressed();
            }
        });

        final TouchHighlightImageButton toggleViews = (TouchHighlightImageButton) layout
            .findViewById(R.id.imageButtonRenderTop5);

        toggleViews.setOnClickListener(new RepeatClickListener(getActivity()) {
            @Override
            public void onClick(final View v) {
                super.onClick(v);
                // The toggle reacts only when the repeat-click check allows it.
                if (!continueClick()) {
                    return;
                }
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The button animates out; its icon swap and the mode change happen when that
                    // animation ends.
                    toggleViews.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.button_out));

                    toggleViews.getAnimation().setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // Switches from group-only pages to single-animal pages. Group
                            // contents are reshuffled and the adapter is set again so the pager
                            // rebuilds its pages.
                            if (!zoomEnabled) {
                                toggleViews.setImageResource(R.drawable.render_boton5);
                                toggleViews.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_in));

                                mPagerAdapter.enableSingleItemPages();
                                mPagerAdapter.shuffleGroupViewList();
                                mViewPager.setAdapter(mPagerAdapter);
                                mIndicator.notifyDataSetChanged();
                                nameBanner.setVisibility(View.VISIBLE);
                                // The banner shows the animal at the pager's current item after
                                // the reset.
                                nameBanner.setName(data.getAnimals().get(mViewPager.getCurrentItem()).getName());
                                nameBanner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.table_in));

                                zoomEnabled = true;

                            } else {
                                toggleViews.setImageResource(R.drawable.render_boton1);
                                toggleViews.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.buttons_in));
                                // Group-only mode: positions now index group pages from 0, and the
                                // banner is hidden.
                                mPagerAdapter.disableSingleItemPages();
                                mViewPager.setAdapter(mPagerAdapter);
                                mIndicator.notifyDataSetChanged();
                                nameBanner.setVisibility(View.INVISIBLE);
                                zoomEnabled = false;
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Animates the toggle out and back in with the icon that matches zoomEnabled at the end of the
     * animation.
     */
    private void updateToggleViewsButton() {
        if (multipleButtons) {
            final TouchHighlightImageButton toggleViews = (TouchHighlightImageButton) layout
                .findViewById(R.id.imageButtonRenderTop5);

            toggleViews.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.button_out));
            final MuseumFragment fragment = this;
            toggleViews.getAnimation().setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toggleViews.setImageResource(zoomEnabled ? R.drawable.render_boton5 : R.drawable.render_boton1);
                    toggleViews.startAnimation(AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.buttons_in));
                }
            });
        }
    }

    /**
     * The fragment is passed to the adapter as its click listener, which the adapter only stores;
     * nothing happens here.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainActivity)getActivity()).listener = this;

        // Both flags are reset so the background waits for a fresh view and fresh data.
        isDataLoaded = false;
        isViewCreated = false;
        clickListener = new RepeatClickListener(getActivity(), this);

        Bundle params = new Bundle();
        // The loader reads the level file named by the levelName argument.
        params.putString("fileName", getArguments().getString("levelName"));

        loader = new LevelLoader((FragmentActivity) activity, this, params);
        // The result arrives through onDataLoaded or onDataLoadFailure.
        loader.load();
    }

    @Override
    public void onDetach() {
        // Dropped here; pager taps after detach would find it null.
        clickListener = null;

        ((MainActivity) getActivity()).listener = null;
        if (loader != null) {
            // The loader is destroyed so it no longer reports to this fragment.
            loader.destroy();
            loader = null;
        }

        super.onDetach();
    }

    /**
     * Removes animals whose display name matches the localized name for "pig" in the current
     * language.
     */
    private void removePig() {
        String parametrizedName = LanguageManager.getInstance(getActivity()).getLocalizedName("pig", null, null);
        for (int i = 0; i < data.getAnimals().size(); ++i) {
            if (data.getAnimals().get(i).getName().equals(parametrizedName)) {
                data.getAnimals().remove(i);
            }
        }
    }

    /**
     * Applies only to the farm level under the ar_SA or tr_TR languages.
     */
    private void removePigIfShould() {
        final String levelName = getArguments().getString("levelName");
        if (levelName != null && levelName.equals("level_farm")) {
            String language = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
            if (language.equals("ar_SA") || language.equals("tr_TR")) {
                removePig();
            }
        }
    }

    @Override
    public void onDataLoaded(LevelData data) {
        Log.i("Museum", "onDataLoaded");
        this.data = data;
        // The removal happens before the adapter is built, so page counts and groups leave those
        // animals out.
        removePigIfShould();
        isDataLoaded = true;
        // Shows the background now if the view already exists; otherwise onCreateView triggers it
        // through buildView.
        initializeBackground();
    }

    @Override
    public void onDataLoadFailure(int errorCode, Exception e) {
        Log.e("Museum", "onDataLoadFailure", e);
        if (getActivity() != null) {
            // After a failed load the asset cache is refilled on a new background thread, which
            // ends with the task. This screen itself is not reloaded here.
            ExecutorService fill = Executors.newSingleThreadExecutor();
            fill.execute(new MainActivity.FillCacheWithAssetsTask(getActivity(), false));
            fill.shutdown();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches passed here go to the page-level fling detector.
        return myDetector.onTouchEvent(event);
    }

    /**
     * Sound-finished callback for the fragment itself. It restores the last tapped button's image,
     * and onStop also calls it.
     */
    @Override
    public void onAllSoundsFinished() {
        if (lastClickedButton != null) {
            lastClickedButton.displayNormalImage();
            lastClickedButton = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // If the fragment is no longer attached, nothing animates and the screen is not closed.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The back button animates out, and the close runs when that animation ends.
            back.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.button_out));

            back.getAnimation().setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    back.setVisibility(View.INVISIBLE);
                    // Forced, so the close proceeds even without an earlier request, unless the
                    // fragment is paused.
                    handleClose(true);
                }

            });
        }

        // Always reports the back press as handled, so the activity does not act on it itself.
        return true;
    }

    /**
     * Goes back one page; on the first page nothing happens.
     */
    private void onLeftSwipe() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Goes forward one page. On the last page it leaves the screen only after the level-up.
     */
    private void onRightSwipe() {
        if (mViewPager.getCurrentItem() < (mPagerAdapter.getCount() - 1)) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        } else {
            if (isLevelUp) {
                onBackPressed();
            }
        }
    }

    @Override
    public void onStop() {
        if (getActivity() != null) {
            // Stops any playing sound and restores the last tapped button before the fragment
            // stops.
            SoundPlayer.getInstance(getActivity()).releasePlayer();
            onAllSoundsFinished();
        }
        super.onStop();
    }

    /**
     * force=true records a close request. While paused it stays recorded and onResume, calling
     * with force=false, completes it. Otherwise both sound players are released and this fragment
     * is popped.
     */
    private void handleClose(boolean force) {
        if (shouldEnd || force) {
            shouldEnd = true;
            if (isPaused) {
                return;
            }
            SoundPlayer.getInstance(getActivity()).releasePlayer();
            BackgroundSoundPlayer.getInstance(getActivity()).releasePlayer();
            getActivity().getSupportFragmentManager().popBackStack();
            // Cleared only after a real pop, so a deferred request is never lost.
            shouldEnd = false;
        }
    }

    /**
     * With single pages enabled, positions 0..animals-1 show one animal each and later positions
     * show groups of up to five animals with sound. With them disabled, only group pages exist.
     */
    private class IconViewPagerAdapter extends PagerAdapter {
        private static final int ITEMS_PER_GROUP_VIEW = 5;

        private View.OnClickListener mListener;
        private ArrayList<AnimalData> mItemsForGroupView;
        private boolean singleItemPagesEnabled = true;

        public IconViewPagerAdapter(View.OnClickListener listener) {
            mListener = listener;

            mItemsForGroupView = new ArrayList<AnimalData>();
            // Only animals with their own sound go into the group list.
            for (AnimalData data : MuseumFragment.this.data.getAnimals()) {
                if (data.haveSound()) {
                    // only animals with sound go into the group pages
                    mItemsForGroupView.add(data);
                }
            }
            shuffleGroupViewList();
        }

        /**
         * Fisher–Yates shuffle: each index i is swapped with a random index in [i, n), giving a
         * uniform order.
         */
        public void shuffleGroupViewList() {
            int n = mItemsForGroupView.size();
            Random random = new Random();
            random.nextInt();
            for (int i = 0; i < n; i++) {
                int change = i + random.nextInt(n - i);
                swap(mItemsForGroupView, i, change);
            }
        }

        private void swap(ArrayList<AnimalData> array, int i, int j) {
            AnimalData temp = array.get(i);
            array.set(i, array.get(j));
            array.set(j, temp);
        }

        public void disableSingleItemPages() {
            singleItemPagesEnabled = false;
            // notifyDataSetChanged tells the pager its page count changed; the toggle also sets
            // the adapter again.
            notifyDataSetChanged();
        }

        public void enableSingleItemPages() {
            singleItemPagesEnabled = true;
            notifyDataSetChanged();
        }

        /**
         * Example: 7 animals, 6 with sound, single pages on: position 8 gives startIndex (8-7)*5=5
         * and endIndex min(10,6)=6, so one animal.
         */
        @Override
        public Object instantiateItem(View collection, final int position) {
            ArrayList<AnimalData> items = new ArrayList<AnimalData>();

            if (singleItemPagesEnabled) {
                if (position < data.getAnimals().size()) {
                    items.add(data.getAnimals().get(position));
                } else {
                    int startIndex = (position - (data.getAnimals().size())) * ITEMS_PER_GROUP_VIEW;
                    int endIndex = (startIndex + ITEMS_PER_GROUP_VIEW) > mItemsForGroupView.size() ?
                        mItemsForGroupView.size() : (startIndex + ITEMS_PER_GROUP_VIEW);
                    for (int i = startIndex; i < endIndex; i++) {
                        items.add(mItemsForGroupView.get(i));
                    }
                }
            } else {
                int startIndex = position * ITEMS_PER_GROUP_VIEW;
                int endIndex = (startIndex + ITEMS_PER_GROUP_VIEW) > mItemsForGroupView.size() ?
                        mItemsForGroupView.size() : (startIndex + ITEMS_PER_GROUP_VIEW);
                for (int i = startIndex; i < endIndex; i++) {
                    items.add(mItemsForGroupView.get(i));
                }
            }

            RenderIconView view = new RenderIconView(getActivity(), items, data
                    .getBaseImage(), null, new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // ACTION_DOWN is forwarded to the shared click listener, which the tap
                        // handler later consults through continueClick.
                        clickListener.onClick(view);
                    }
                    // Records the touched button so the icon detector's callbacks know which
                    // animal was tapped.
                    button = (AnimalImageButton) view;

                    return myDetectorForIcon.onTouchEvent(event);
                }
            });

            // The tag lets managePageSelection find this page by position.
            view.setTag(Integer.valueOf(position));
            // Touches on the page outside the buttons go to the page-level fling detector.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return myDetector.onTouchEvent(event);
                }
            });
            ((ViewPager) collection).addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // Example: 12 group animals give 12/5=2 full group pages; the remainder 2 adds one
            // more, so 3 group pages plus the single pages.
            int count = (singleItemPagesEnabled ? data.getAnimals().size() : 0) + (mItemsForGroupView.size() / ITEMS_PER_GROUP_VIEW);
            count += (mItemsForGroupView.size() % ITEMS_PER_GROUP_VIEW) != 0 ? 1 : 0;
            return count;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            RenderIconView pageView = (RenderIconView) view; 
            ((ViewPager) collection).removeView(pageView);
            // The page's own resources are released once it leaves the pager.
            pageView.recycle();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are themselves the key objects, so identity comparison is enough.
            return view == (RenderIconView) object;
        }
    }
}
