/*
 * Plays one looping background track through a single shared MediaPlayer. Each play call releases
 * the previous player and track, turns the 0–100 volume into a gain, and prepares the new player
 * asynchronously, starting it once it is ready. Muting releases the player but keeps the track, so
 * unmuting starts it again from the beginning.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class BackgroundSoundPlayer {

    public static final int MAX_VOLUME = 100;
    public static final int BACKGROUND_VOLUME_MAIN = 85;
    public static final int BACKGROUND_VOLUME_LEVELS = 50;

    private volatile static BackgroundSoundPlayer instance = null;

    private Context mContext;

    private MediaPlayer backgroundSoundPlayer;
    private SoundPlayer.SoundFile resource = null;

    private boolean isMuted = false;
    private int volume = BACKGROUND_VOLUME_MAIN;

    private BackgroundSoundPlayer(Context context){
        mContext = context;
    }

    /**
     * Double-checked locking on the volatile field; the context passed on the first call is kept
     * for all later calls.
     */
    public static BackgroundSoundPlayer getInstance(Context context) {
        if(instance == null){
            synchronized (BackgroundSoundPlayer.class){
                if(instance == null)
                    instance = new BackgroundSoundPlayer(context);
            }
        }
        return instance;
    }

    /**
     * Takes effect on the next play call; a track that is already playing keeps its gain.
     */
    public void setVolume(int volume){
        this.volume = volume;
    }

    public void playBackgroundSound(int resource) {
        playBackgroundSound(SoundPlayer.getFileFromRes(mContext, resource));
    }

    public void playBackgroundSound(SoundPlayer.SoundFile resource) {
        if(this.resource != null)
            this.resource.close();
        this.resource = resource;
        if (backgroundSoundPlayer != null) {
            backgroundSoundPlayer.reset();
            backgroundSoundPlayer.release();
        }

        // When muted the track is still stored, so resumePlayer can play it after unmute.
        if (!isMuted()) {
            backgroundSoundPlayer = new MediaPlayer();

            backgroundSoundPlayer.reset();
            backgroundSoundPlayer.setLooping(true);


            // Maps 0–100 to a gain that rises fast near the top. At 85, log(15)/log(100) ≈ 0.588,
            // so the gain is about 0.412. At 50 the gain is about 0.151, and at 0 it is 0.
            final float logVolume = (float) (Math.log(MAX_VOLUME - volume)/Math.log(MAX_VOLUME));

            backgroundSoundPlayer.setVolume(1-logVolume, 1-logVolume);
            try {
                this.resource.open();
                if (this.resource.isResource) {
                    backgroundSoundPlayer.setDataSource(this.resource.getFileDescriptor(), this.resource.getStartOffset(), this.resource.getLength());
                } else {
                    backgroundSoundPlayer.setDataSource(this.resource.getPath());
                }
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                this.resource.close();

                backgroundSoundPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                // prepareAsync keeps the calling thread free; playback starts in onPrepared.
                backgroundSoundPlayer.prepareAsync();

            } catch (IllegalArgumentException | IllegalStateException | IOException ignore) {
            } // Nothing happens, we just don't play.
        }
    }

    public void releasePlayer(){
        if (backgroundSoundPlayer != null) {
            backgroundSoundPlayer.reset();
            backgroundSoundPlayer.release();
            backgroundSoundPlayer = null;
        }
        // The track is closed but the reference is kept, so resumePlayer can reopen it.
        if(resource != null) {
            resource.close();
        }
    }

    public void resumePlayer() {
        if(resource != null) {
            playBackgroundSound(resource);
        }
    }

    public boolean isPlaying(){
        if(backgroundSoundPlayer != null){
            return backgroundSoundPlayer.isPlaying();
        }
        return false;
    }

    public void mute(boolean mute){
        isMuted = mute;
        if(mute) {
            releasePlayer();
        } else {
            resumePlayer();
        }
    }

    public boolean isMuted() {
        return isMuted;
    }
}
