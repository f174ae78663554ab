/*
 * Counts clicks made while the shared SoundPlayer is playing, and on every fifth such click plays
 * a warning sound unless one is already playing. The owning view calls continueClick to decide
 * whether to handle the click itself.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.view.View;

import net.bravara.android.playkids.animals.R;

public class RepeatClickListener implements View.OnClickListener, SoundPlayer.SoundPlayerListener {

    private static final int MAX_TOUCH_TIMES = 5;

    private Context context;
    private int touch;
    /**
     * True after a click that arrived during playback; it is reset by a click that comes while
     * nothing plays.
     */
    private boolean clickConsumed;
    private SoundPlayer.SoundPlayerListener listener;
    private boolean soundPlaying;

    public RepeatClickListener(final Context context) {
        this.context = context;
        clickConsumed = false;
        touch = 0;
        listener = null;
        soundPlaying = false;
    }

    public RepeatClickListener(final Context context, final SoundPlayer.SoundPlayerListener listener) {
        this(context);
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        if(SoundPlayer.getInstance(context).isPlaying()) {
            clickConsumed = true;
            touch++;
            // With MAX_TOUCH_TIMES at 5, clicks 5, 10, 15 during playback trigger the warning; a
            // trigger is skipped while the previous warning is still unfinished.
            if(touch % MAX_TOUCH_TIMES == 0 && !soundPlaying) {
                soundPlaying = true;
                SoundPlayer.getInstance(context).playSoundAndNotify(SoundPlayer.getFileFromRes(context, R.raw.warning_slow_down, true), this);
            }
        } else {
            soundPlaying = false;
            clickConsumed = false;
            touch = 0;
        }
    }

    public boolean continueClick() {
        return !clickConsumed;
    }

    @Override
    public void onAllSoundsFinished() {
        // Clears the flag so the next fifth click can warn again, then forwards to the optional
        // listener.
        soundPlaying = false;
        if(listener != null)
            listener.onAllSoundsFinished();
    }
}
