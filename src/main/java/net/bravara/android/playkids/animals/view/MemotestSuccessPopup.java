/*
 * Shows a modal success overlay for the memory game that lights up one, two or three stars in
 * turn, each with its own animal picture, localized caption and sound. showStars resets the stars,
 * fills the queue animationList with the star levels to show, and calls startNextAnimation. That
 * method takes the head of the queue and passes it to animate. animate fades the star in and plays
 * its sound, and the sound's finish callback calls startNextAnimation again. When the queue is
 * empty, the registered OnAnimationEndListener is told, and detaching the view clears listeners
 * and the queue.
 */
package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.SoundPlayer;

public class MemotestSuccessPopup extends RelativeLayout {

    /**
     * Each level bundles the view id of its lit star image, its animal drawable, caption string,
     * sound and fade duration in milliseconds; GOLD fades slightly faster (650) than the other two
     * (670).
     */
    public static enum StarLevel {
        BRONCE(R.id.star_bronce_active, R.drawable.memotest_popup_star_bronce_animal, R.string.memotest_very_good, R.raw.memotest_star_bronze, 670),
        SILVER(R.id.star_silver_active, R.drawable.memotest_popup_star_silver_animal, R.string.memotest_excellent, R.raw.memotest_star_silver, 670),
        GOLD(R.id.star_gold_active, R.drawable.memotest_popup_star_gold_animal, R.string.memotest_incredible, R.raw.memotest_star_gold, 650);

        int activeViewId;
        int animalRes;
        int textRes;
        int soundRes;
        int animationDuration;

        StarLevel(int activeViewId, int animalRes, int textRes, int soundRes, int animationDuration) {
            this.activeViewId = activeViewId;
            this.animalRes = animalRes;
            this.textRes = textRes;
            this.soundRes = soundRes;
            this.animationDuration = animationDuration;
        }
    }

    public interface OnAnimationEndListener {
        public void onAnimationEnd();
    }

    private OnAnimationEndListener listener;

    private List<StarLevel> animationList;

    public MemotestSuccessPopup(Context context) {
        super(context);
        init(context);
    }

    public MemotestSuccessPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MemotestSuccessPopup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inits the component.
     */
    private void init(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.memotest_success_popup_component, this);

        setBackgroundResource(R.color.popup_window_overlay);
        // An empty listener makes the overlay consume clicks, so views underneath cannot be tapped
        // while the popup is shown.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing for surrounding views
            }
        });
        animationList = new ArrayList<StarLevel>();
    }

    /**
     * Clearing the queue here means a sound callback that arrives later finds an empty list and,
     * with listener already null, does nothing.
     */
    public void destroy() {
        setOnClickListener(null);
        findViewById(R.id.restart).setOnClickListener(null);
        listener = null;
        animationList.clear();
    }

    /**
     * Sets the click listener for the restart button.
     *
     * @param listener Click listener
     */
    public void setOnResetListener(OnClickListener listener) {
        findViewById(R.id.restart).setOnClickListener(listener);
    }

    public void setOnAnimationEndListener(OnAnimationEndListener listener) {
        this.listener = listener;
    }

    public void showStars(StarLevel starLevel, boolean showRestart) {
        // All three lit stars are hidden first, so a repeated call never leaves stars from the
        // previous result visible.
        clearStatus(StarLevel.GOLD);
        clearStatus(StarLevel.SILVER);
        clearStatus(StarLevel.BRONCE);
        animationList.clear();
        ImageView animal = (ImageView) findViewById(R.id.animal);
        animal.setImageResource(starLevel.animalRes);
        final MemotestBorderedTextView text = (MemotestBorderedTextView) findViewById(R.id.text);
        text.setText(LanguageManager.getInstance(getContext()).getLocalizedResource(starLevel.textRes));

        // The gradient runs vertically from y=0 to the text size, so it spans one line of caption
        // from start colour to end colour; CLAMP keeps the end colour below that.
        Shader textShader = new LinearGradient(0, 0, 0, text.getTextSize(),
                getResources().getColor(R.color.gradient_text_start), getResources().getColor(R.color.gradient_text_end),
                Shader.TileMode.CLAMP);
        text.getTextPaint().setShader(textShader);

        List<StarLevel> starLevelList = new ArrayList<StarLevel>();
        // Deliberate fall-through: GOLD collects [GOLD, SILVER, BRONCE], SILVER collects [SILVER,
        // BRONCE], BRONCE only [BRONCE].
        switch (starLevel) {
            case GOLD:
                starLevelList.add(StarLevel.GOLD);
            case SILVER:
                starLevelList.add(StarLevel.SILVER);
            case BRONCE:
                starLevelList.add(StarLevel.BRONCE);
                break;
        }
        // Reversing makes the stars light up from lowest to highest, e.g. GOLD gives the queue
        // [BRONCE, SILVER, GOLD].
        for (int i = starLevelList.size() - 1; i >= 0; i--) {
            starLevel = starLevelList.get(i);
            animationList.add(starLevel);
        }


        final int buttonVisibility = showRestart ? View.VISIBLE : View.GONE;
        findViewById(R.id.restart).setVisibility(buttonVisibility);
        startNextAnimation();
    }

    /**
     * Consumes the queue from the front; it is re-entered from each sound's completion callback,
     * so one call in showStars drives the whole sequence.
     */
    private void startNextAnimation() {
        if (animationList.isEmpty()) {
            if (listener != null) {
                listener.onAnimationEnd();
            }
        } else {
            StarLevel nextAnimation = animationList.remove(0);
            animate(nextAnimation);
        }
    }

    private void animate(StarLevel starLevel) {
        // The next star starts when this sound finishes, not when the fade ends, so sound length
        // sets the pace between stars.
        SoundPlayer.getInstance(getContext()).playSoundAndNotify(SoundPlayer.getFileFromRes(getContext(), starLevel.soundRes), new SoundPlayer.SoundPlayerListener() {
            @Override
            public void onAllSoundsFinished() {
                startNextAnimation();
            }
        });

        ImageView imageView = (ImageView) findViewById(starLevel.activeViewId);
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeIn.setDuration(starLevel.animationDuration);
        // The view must be made visible before the fade starts, since clearStatus left it
        // INVISIBLE.
        imageView.setVisibility(View.VISIBLE);
        imageView.startAnimation(fadeIn);
    }

    /**
     * Hides the active image of the given star level.
     *
     * @param starLevel The star level to clear
     */
    private void clearStatus(StarLevel starLevel) {
        ImageView view = (ImageView) findViewById(starLevel.activeViewId);
        // INVISIBLE rather than GONE keeps the star's space in the layout, so the popup doesn't
        // shift as stars appear.
        view.setVisibility(INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroy();
    }
}
