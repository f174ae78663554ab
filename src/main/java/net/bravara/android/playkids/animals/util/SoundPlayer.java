/*
 * Plays short sounds through one shared MediaPlayer, and plays notification sounds through a
 * separate player so they never cut off the main sound. Sounds arrive as SoundFile values built
 * either from a raw resource or from a path in the downloaded pack. The current language decides
 * whether a localized asset, a storage copy or the raw resource is used. Callers can play one
 * sound, optionally followed by a second one or with a timed volume fade. They can also build a
 * queue with queueSound and then call startPlaying, which starts each sound from the previous
 * one's completion callback. Playing a single sound cancels the queue, and releasePlayer drops
 * everything.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.playkids.animals.activity.main.MainActivity;

/**
 * A process-wide singleton. The field player refers to the most recently created MediaPlayer, and
 * each play path that uses it resets and releases the previous one before creating its own.
 */
public class SoundPlayer {

    /**
     * Volume change per fade tick, on MediaPlayer's 0 to 1 volume scale.
     */
    private static final float SOUND_INCREASE = 0.02f;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile SoundPlayer instance;

    /**
     * Default listener for the one-argument playSoundAndNotify. If it is null, no callback is
     * sent.
     */
    private SoundPlayerListener mListener;

    private Context                     mContext;
    /**
     * Volatile because the fade task reads it on the Timer thread to tell whether its own player
     * is still the current one.
     */
    private volatile MediaPlayer        player;
    private MediaPlayer                 notificationPlayer;
    /**
     * Parallel queues. queueSound adds one entry to each, so the n-th listener belongs to the n-th
     * sound and is polled when that sound completes.
     */
    private Queue<SoundFile>            soundList;
    private Queue<SoundPlayerListener>  soundListenerList;

    private SoundPlayer(Context context) {
        mContext = context;
        soundList = new ArrayDeque<>();
        soundListenerList = new ArrayDeque<>();
    }

    public interface SoundPlayerListener {
        void onAllSoundsFinished();
    }

    public void setSoundPlayerListener(SoundPlayerListener listener) {
        mListener = listener;
    }

    /**
     * The Context from the first call is kept for the life of the process, and Context arguments
     * on later calls are ignored.
     */
    public static SoundPlayer getInstance(Context context){
        if (instance == null){
            synchronized (SoundPlayer.class){
                if (instance == null){
                    instance = new SoundPlayer(context);
                }
            }
        }
        return instance;
    }

    /**
     * While a notification is already playing, a new request is dropped rather than restarted or
     * queued. The player is created once and then reused through reset().
     */
    public void playNotification(int resId) {
        if (notificationPlayer == null) {
            notificationPlayer = new MediaPlayer();
        }
        if (!notificationPlayer.isPlaying()) {
            AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resId);
            // reset() returns the reused player to the idle state, which setDataSource requires
            // before it can be called again.
            notificationPlayer.reset();
            try {
                notificationPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                notificationPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (mp != null) {
                            mp.setVolume(1f, 1f);
                            mp.start();
                        }
                    }
                });
                notificationPlayer.prepareAsync();
            } catch (Exception ex) {
                Log.e("SoundPlayer", "Exception on playing notification", ex);
            }
        }
    }

    /**
     * Resolved through getFileFromRes without localization, so this plays the raw resource itself.
     */
    public void playSound(int resId){
        playSound(getFileFromRes(mContext, resId));
    }

    public void playSound(SoundFile soundFile){
        playSound(soundFile, null);
    }

    public void playSoundAndNotify(SoundFile soundFile){
        playSoundAndNotify(soundFile, mListener);
    }

    /**
     * playSound is called here with no second sound, so it sets no completion listener, and the
     * listener set below is the only one. playSound leaves player null only when loading failed,
     * and that is what selects the first branch.
     */
    public void playSoundAndNotify(SoundFile soundFile, final SoundPlayerListener listener) {
        playSound(soundFile, null);
        if (listener != null && player == null) {
            // The sound could not be loaded: the listener hears back as if it had ended.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAllSoundsFinished();
                }
            });
        } else if (listener != null){
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    listener.onAllSoundsFinished();
                }
            });
        }
    }

    /**
     * Replaces the current sound like playSound does, but leaves the queue untouched. Playback
     * begins delayToStart ms after preparation. The volume then moves from fadeStart toward
     * fadeEnd by SOUND_INCREASE per tick until it reaches fadeEnd, the player is replaced, or
     * playback stops.
     */
    public void playSoundWithFade(SoundFile soundFile, final long delayToStart, final long duration, final float fadeStart, final float fadeEnd) {
        if (player != null) {
            player.reset();
            player.release();
        }
        player = new MediaPlayer();
        player.reset();
        try {
            soundFile.open();
            if (soundFile.isResource) {
                player.setDataSource(soundFile.getFileDescriptor(), soundFile.getStartOffset(),
                        soundFile.getLength());
            } else {
                player.setDataSource(soundFile.getPath());
            }
            // close() releases the descriptor after setDataSource has already received it.
            soundFile.close();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // A daemon timer, so a pending fade does not keep the process alive. The task
                    // runs on the timer's own thread, not on the main thread.
                    Timer timer = new Timer(true);
                    TimerTask task = new TimerTask() {

                        private Float volume;

                        @Override
                        public void run() {
                            try {
                                // A null volume marks the first tick, so playback starts only
                                // after delayToStart and at fadeStart. The fade acts only on its
                                // own player, and ends once another sound has replaced it.
                                if (volume == null && player == mp) {
                                    volume = fadeStart;
                                    mp.setVolume(fadeStart, fadeStart);
                                    mp.start();
                                }
                                if (player == mp && mp.isPlaying()) {
                                    // Example with fadeStart 1 and fadeEnd 0.5: the first tick
                                    // starts playback at 1 and then steps straight to 0.98. Each
                                    // later tick lowers the volume by 0.02, and the timer stops on
                                    // the tick where the float volume reaches 0.5 or less.
                                    boolean decrease = fadeStart > fadeEnd;
                                    volume = volume + (decrease ? -SOUND_INCREASE : SOUND_INCREASE);
                                    // The value that crosses fadeEnd is never applied, so the
                                    // player keeps the volume from the previous step, about one
                                    // step short of fadeEnd.
                                    if ((decrease && volume <= fadeEnd) || (!decrease && volume >= fadeEnd)) {
                                        timer.cancel();
                                        timer.purge();
                                    } else {
                                        mp.setVolume(volume, volume);
                                    }
                                } else {
                                    timer.cancel();
                                    timer.purge();
                                }
                            } catch (IllegalStateException ex) {
                                timer.cancel();
                                timer.purge();
                            }
                        }
                    };
                    // Period in ms equals the number of steps. A fade from 0 to 1 gives 1 / 0.02,
                    // about 50, so 50 ms per tick and roughly 2.5 s overall. The cast truncates,
                    // and float rounding can give 49. Equal fadeStart and fadeEnd would give 0,
                    // which Timer.schedule rejects, so the period is at least 1 ms.
                    long timerPeriod = Math.max(1, (long) (Math.abs(fadeEnd - fadeStart) / SOUND_INCREASE));
                    timer.schedule(task, delayToStart, timerPeriod);
                }
            });
            player.prepareAsync();
        } catch (Exception ex) {
            Log.e("SoundPlayer", "Exception on playing sound with fade", ex);
        }
    }

    /**
     * Stops and releases any current sound, then cancels a pending queue. The remaining sounds are
     * dropped, and every waiting listener is called at once in queue order, including the listener
     * of the queued sound that was playing.
     */
    public void playSound(SoundFile soundFile, final SoundFile secondSoundFile) {
        if (player != null) {
            player.reset();
            player.release();
        }
        if (!soundListenerList.isEmpty()){
            soundList.clear();
            while (!soundListenerList.isEmpty()) {
                soundListenerList.poll().onAllSoundsFinished();
            }
        }
        player = new MediaPlayer();
        player.reset();
        try {
            soundFile.open();
            if (soundFile.isResource) {
                player.setDataSource(soundFile.getFileDescriptor(), soundFile.getStartOffset(),
                        soundFile.getLength());
            } else {
                player.setDataSource(soundFile.getPath());
            }
            soundFile.close();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mp.setVolume(1f, 1f);
                        mp.start();
                    }
                }
            });
            // The second sound is played through playSoundAndNotify, so mListener is told when it
            // ends. Without a second sound, nobody is notified.
            if (secondSoundFile != null){
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playSoundAndNotify(secondSoundFile);
                    }
                });
            }
            player.prepareAsync();
        } catch (Exception ex) {
            Log.e("SoundPlayer", "Exception on playing sound", ex);
            // On failure player is left null, which playSoundAndNotify and isPlaying rely on to
            // see that nothing is playing.
            player.release();
            player = null;
        }
    }

    /**
     * Returns this so calls can be chained before startPlaying. A null listener is replaced by a
     * no-op, so both queues stay the same length and playNext can call the polled listener without
     * a null check.
     */
    public SoundPlayer queueSound(SoundFile soundFile, SoundPlayerListener listener){
        soundList.offer(soundFile);
        if (listener == null){
            soundListenerList.offer(new SoundPlayerListener() {
                @Override
                public void onAllSoundsFinished() {
                    // just a dud
                }
            });
        }else{
            soundListenerList.offer(listener);
        }
        return this;
    }

    /**
     * Nothing in the queue plays until this is called. It starts the head of the queue and
     * replaces any current sound.
     */
    public void startPlaying(){
        playNext();
    }

    /**
     * Each sound's completion callback first notifies that sound's listener and then starts the
     * next sound, so the queue drains one sound at a time. An empty queue ends the chain silently.
     */
    private void playNext(){
        if (!soundList.isEmpty()){
            playQueueSound(soundList.poll(), new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    SoundPlayerListener listener = soundListenerList.poll();
                    listener.onAllSoundsFinished();
                    playNext();
                }
            });
        }
    }

    private void playQueueSound(SoundFile soundFile, MediaPlayer.OnCompletionListener onCompletionListener){
        if (player != null) {
            player.reset();
            player.release();
        }
        player = new MediaPlayer();
        player.reset();
        try {
            soundFile.open();
            if (soundFile.isResource) {
                player.setDataSource(soundFile.getFileDescriptor(), soundFile.getStartOffset(),
                        soundFile.getLength());
            } else {
                player.setDataSource(soundFile.getPath());
            }
            soundFile.close();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mp.setVolume(1f, 1f);
                        mp.start();
                    }
                }
            });
            if (onCompletionListener != null){
                player.setOnCompletionListener(onCompletionListener);
            }
            player.prepareAsync();
        } catch (Exception ex) {
            Log.e("SoundPlayer", "Exception on playing queue sound", ex);
            // A sound that cannot be loaded counts as ended, so the queue and its listener go on.
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(player);
            }
        }
    }

    public void resumePlayer() {
    }

    /**
     * Unlike playSound, this discards queued listeners without calling them. Both players are set
     * to null, so the next play call creates new ones.
     */
    public void releasePlayer() {
        soundList.clear();
        soundListenerList.clear();

        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        if (notificationPlayer != null) {
            notificationPlayer.reset();
            notificationPlayer.release();
            notificationPlayer = null;
        }
    }

    /**
     * If isPlaying throws, for example because the player is in an error state, this returns false
     * and forgets the player, so later calls treat nothing as playing.
     */
    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (Exception e) {
            player = null;
            return false;
        }
    }

    /**
     * When isLocalizable is set and the current language is not in NATIVE_LANGUAGES, the raw
     * resource is ignored. The sound is instead looked up in storage by the resource entry name
     * plus .mp3, so a resource named cat becomes cat.mp3. Otherwise the returned SoundFile keeps
     * the resource id, and open() chooses between the language asset and the raw resource.
     */
    public static SoundFile getFileFromRes(Context context, int res, boolean isLocalizable){
        SoundFile sound = new SoundFile(context, res, isLocalizable);
        if (isLocalizable){
            String currentLanguage = LanguageManager.getInstance(context).getCurrentLanguage();
            if (!LanguageManager.NATIVE_LANGUAGES.contains(currentLanguage)) {
                String resName = context.getResources().getResourceEntryName(res);
                sound = getFileFromStorage(context, resName + ".mp3", isLocalizable);
            }
        }
        return sound;
    }

    public static SoundFile getFileFromRes(Context context, int res){
        return getFileFromRes(context, res, false);
    }

    /**
     * Builds pack path + "/" + language + "/" + fileName for localizable sounds, and pack path +
     * "/" + fileName otherwise. For a non-native language that is not fully downloaded, a missing
     * file falls back to the en_US folder. A fully downloaded language is used without checking
     * that the file exists. The returned SoundFile is path-based, and the final path is never
     * checked for existence.
     */
    public static SoundFile getFileFromStorage(Context context, String fileName, boolean isLocalizable){
        String mediaPath = MainActivity.getPackPath(context);
        if (isLocalizable){
            String currentLanguage = LanguageManager.getInstance(context).getCurrentLanguage();
            if (!LanguageManager.NATIVE_LANGUAGES.contains(currentLanguage) && !LanguageManager.getInstance(context).isLanguageFullyDownloaded(currentLanguage)){
                File languagePath = new File(mediaPath);
                String filePath = "/" + currentLanguage + "/" + fileName;
                File soundFile = new File(languagePath, filePath);
                if (!soundFile.exists()){
                    currentLanguage = "en_US";
                }
            }
            mediaPath = mediaPath + "/" + currentLanguage;
        }
        String mediaLoc = mediaPath + "/" + fileName;
        Log.i("SoundPlayer", "File location: " + mediaLoc);
        return new SoundFile(context, mediaLoc);
    }

    /**
     * Holds either a resource id (isResource true) or a filesystem path. For resources, the
     * descriptor exists only between open() and close().
     */
    public static class SoundFile{

        public boolean isResource;
        public boolean isLocalizable;

        // used if isResource is true
        private Integer resId;
        private AssetFileDescriptor resSound;
        private Context context;

        // if isResource is false, uses this path
        // used also to get storage sound
        private String path;

        private SoundFile(Context context, int resId, boolean isLocalizable) {
            this(context, resId);
            this.isLocalizable = isLocalizable;
        }

        private SoundFile(Context context, int resId) {
            this.context = context;
            this.resId = resId;
            this.resSound = null;
            this.isResource = true;
            this.path = null;
        }

        private SoundFile(Context context, String path){
            this.context = context;
            this.path = path;
            this.isResource = false;
            this.resId = null;
            this.resSound = null;
        }

        /**
         * Valid only after open() on a resource-based file. resSound is null before open(), after
         * close() and for path-based files, so calling this then throws NullPointerException.
         */
        public FileDescriptor getFileDescriptor(){
            return resSound.getFileDescriptor();
        }

        public long getStartOffset(){
            return resSound.getStartOffset();
        }

        public long getLength(){
            return resSound.getLength();
        }

        /**
         * Reopening closes the previous descriptor first, and path-based files open nothing. For a
         * localizable resource in a native language other than en_US, the asset
         * audio_<language>/<entry name>.mp3 is tried first, and any failure falls back to the raw
         * resource. Every other resource case opens the raw resource directly, which can throw
         * Resources.NotFoundException.
         */
        public void open() throws FileNotFoundException, Resources.NotFoundException{
            if (resSound != null){
                close();
            }

            if (resId != null) {
                boolean openRaw = false;
                String currentLanguage = LanguageManager.getInstance(context).getCurrentLanguage();
                if (isLocalizable && LanguageManager.NATIVE_LANGUAGES.contains(currentLanguage)) {
                    if (!currentLanguage.contains("en_US")) {
                        Log.d("SoundPlayer", "what?");
                        AssetManager assetManager = context.getAssets();
                        String audioLanguage = "audio_" + currentLanguage;
                        String resName = context.getResources().getResourceEntryName(resId);
                        String resSoundPath = audioLanguage + "/" + resName + ".mp3";
                        try {
                            resSound = assetManager.openFd(resSoundPath);
                        } catch (Exception ex) {
                            Log.e("SoundPlayer", ex.getMessage());
                            openRaw = true;
                        }
                    } else {
                        openRaw = true;
                    }
                }else{
                    openRaw = true;
                }

                if (openRaw) {
                    resSound = context.getResources().openRawResourceFd(resId);
                }
            }
        }

        /**
         * Idempotent: a second call finds resSound null and does nothing.
         */
        public void close(){
            if (resSound != null) {
                try {
                    resSound.close();
                } catch (IOException ignore) {
                } // The player keeps its own copy of the descriptor.
            }
            resSound = null;
        }

        public String getPath(){
            return path;
        }

    }
}
