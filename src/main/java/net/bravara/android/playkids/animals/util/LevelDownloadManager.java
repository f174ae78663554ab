/*
 * Tracks download progress for level packs and language levels from local broadcasts, and turns it
 * into a single percentage or error for one level listener and one language listener. A private
 * receiver passes each INFORM intent to onNewInfo or onNewLanguageInfo. Those methods use
 * getProgressFromIntent to reduce the intent to a percentage or a negative error code and store it
 * in a map. informProgress or informLanguageProgress then combines the map entries for the
 * listener's current target. A report also goes out whenever a listener is added, and an error
 * entry is removed from its map when a report reads it.
 */
package net.bravara.android.playkids.animals.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bravara.android.playkids.animals.fragment.ErrorPopup;

public class LevelDownloadManager {

    /**
     * Built on the first getInstance call; volatile plus the double-checked lock give one instance
     * across threads, and it keeps the Context from that first call while contexts passed later
     * are ignored.
     */
    private static volatile LevelDownloadManager instance;

    /**
     * Negative codes share the maps with percentages, so any value below zero marks a failed level
     * and is turned into an ErrorPopup type; COMPLETED_PROGRESS counts a level as fully done.
     */
    private static final int ERROR_NO_SPACE = -2;
    private static final int ERROR_DOWNLOAD = -3;
    private static final int ERROR_GENERIC = -1;
    private static final int COMPLETED_PROGRESS = 100;

    private Context mContext;
    /**
     * Latest progress per pack level name, written by onNewInfo and read, then pruned of errors,
     * by informProgress.
     */
    private Map<String, Integer> levelProgress;
    private AsyncDownloadProgress listener;
    /**
     * Latest progress per language level, keyed by the language code directly followed by the
     * level code with no separator.
     */
    private Map<String, Integer> languageProgress;
    private AsyncDownloadProgress languageListener;

    public static LevelDownloadManager getInstance(Context mContext) {
        if (instance == null) {
            synchronized (LevelDownloadManager.class) {
                if (instance == null) {
                    instance = new LevelDownloadManager(mContext);
                }
            }
        }

        return instance;
    }

    private LevelDownloadManager(Context context) {
        this.mContext = context;

        // Routes the two INFORM actions to their handlers; the filter below means no other action
        // reaches it.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Logic to handle what to do with incoming intent.
                if (intent.getAction() == "net.bravara.android.playkids.animals.services.DownloadPackHandler.INFORM") {
                    onNewInfo(intent);
                } else if (intent.getAction()
                        == "net.bravara.android.playkids.animals.services.DownloadLanguageHandler.INFORM") {
                    onNewLanguageInfo(intent);
                }
            }
        };

        //Register the receiver to listen for pack and language download updates.
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.bravara.android.playkids.animals.services.DownloadPackHandler.INFORM");
        filter.addAction("net.bravara.android.playkids.animals.services.DownloadLanguageHandler.INFORM");
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(
                context);
        // The receiver is registered before the REFRESH broadcasts go out, so INFORM intents sent
        // in answer are not missed.
        broadcaster.registerReceiver(receiver, filter);

        levelProgress = new HashMap<>();
        languageProgress = new HashMap<>();

        // Sent only after both maps exist, so an answering INFORM intent finds them ready.
        Intent intent = new Intent();
        intent.setAction("net.bravara.android.playkids.animals.services.DownloadPackHandler.REFRESH");
        broadcaster.sendBroadcast(intent);

        Intent languageIntent = new Intent();
        languageIntent.setAction("net.bravara.android.playkids.animals.services.DownloadLanguageHandler.REFRESH");
        broadcaster.sendBroadcast(languageIntent);
    }

    /**
     * Only one listener is held, so this replaces any previous one; reporting at once gives the
     * new listener the current state without waiting for the next broadcast.
     */
    public void addListener(AsyncDownloadProgress listener) {
        this.listener = listener;
        informProgress();
    }

    /**
     * Clears the listener whatever argument is passed; broadcasts keep updating levelProgress but
     * report to no one until addListener runs again.
     */
    public void removeListener(AsyncDownloadProgress listener) {
        this.listener = null;
    }

    public void addLanguageListener(AsyncDownloadProgress listener) {
        this.languageListener = listener;
        informLanguageProgress();
    }

    public void removeLanguageListener(AsyncDownloadProgress listener) {
        this.languageListener = null;
    }

    /**
     * A level asked for again starts over, so an error left from its last download (one that came
     * after the popup had closed on the first error) is not shown for the new one.
     */
    public void onLanguageLevelRequested(String language, String levelCode) {
        // Uses the same key form as onNewLanguageInfo, so it drops exactly the entry that intent
        // stored.
        languageProgress.remove(language + levelCode);
    }

    private void onNewInfo(Intent intent) {
        //Takes the value from the intent and puts in in a hashmap
        //Informs if it's complete, error or download percentage.
        String levelName = intent.getStringExtra("downloadingLevel");

        // Overwrites any earlier value, so only the newest state per level is kept.
        levelProgress.put(levelName, getProgressFromIntent(intent));

        informProgress();
    }

    private void onNewLanguageInfo(Intent intent) {
        String levelName = intent.getStringExtra("downloadingLanguageLevel");
        String lang = intent.getStringExtra("downloadingLanguageLang");

        languageProgress.put(lang + levelName, getProgressFromIntent(intent));

        Log.i("TEST", "New intent with progress: " + lang + levelName + " => " +
                languageProgress.get(lang + levelName));

        informLanguageProgress();
    }

    private Integer getProgressFromIntent(Intent intent) {
        // Starts at COMPLETED_PROGRESS, so a completion intent, or an intent carrying none of the
        // known flags, counts as a finished level.
        int progress = COMPLETED_PROGRESS;
        // The error flag is checked first, so an intent flagged both as error and as complete
        // reports the error.
        if (intent.getBooleanExtra("errorOnDownload", false)) {
            Log.i("TEST", "Inform error");
            // Check if it's for lack of space or it's an internal error from the server.
            if (intent.hasExtra("isErrorOfSpace")) {
                // isErrorOfSpace true gives -2 and false gives -3; when the extra is absent the
                // result is -1.
                boolean isSpaceError = intent.getBooleanExtra("isErrorOfSpace",
                        false);
                progress = (isSpaceError) ? ERROR_NO_SPACE : ERROR_DOWNLOAD;
            } else {
                // It should be a shouldn't happens.
                progress = ERROR_GENERIC;
            }

        } else if (intent.getBooleanExtra("downloadComplete", false)) {
            Log.i("TEST", "Inform done");
        } else if (intent.getBooleanExtra("downloadingNow", false)) {
            Log.i("TEST", "Inform is downloading");
            // A missing percentage extra counts as 0.
            progress = intent.getIntExtra("downloadingPercentage", 0);
        } else {
            Log.i("TEST", "Inform complete: " + intent.getExtras().toString());
        }
        return progress;
    }

    private void informProgress() {
        if (listener == null) {
            return;
        }

        PurchasesManager purchasesManager = PurchasesManager.getInstance(mContext);
        // A target already recorded as downloaded reports finished without reading the map.
        if (purchasesManager.isMemotestDownloaded(listener.getLevelName())) {
            listener.onDownloadFinished();
            return;
        }
        int downloadPercentage = 0;

        // Sums one value per sublevel and divides by the number of sublevels that are not free
        // stages; e.g. three sublevels, one free and downloaded, one at 50 and one with no entry
        // give 50 / (3 - 1) = 25.
        List<String> sublevels = PurchasesManager.getSublevelsOrSelf(listener.getLevelName());
        int freeLevels = 0;
        for (String subLevel : sublevels) {
            // After an error has been found, the remaining sublevels are skipped, so their
            // entries, errors included, stay in the map.
            if (downloadPercentage < 0) {
                continue;
            }

            if (purchasesManager.isMemotestDownloaded(subLevel)) {
                // Downloaded free stages add nothing and are also taken out of the divisor, so
                // they do not lower the percentage.
                if (PurchasesManager.freeStages.contains(subLevel)) {
                    freeLevels++;
                } else {
                    downloadPercentage += COMPLETED_PROGRESS;
                }
                continue;
            }

            // A sublevel that is neither downloaded nor in the map adds 0 but still counts in the
            // divisor.
            if (levelProgress.containsKey(subLevel)) {
                int progress = levelProgress.get(subLevel);
                if (progress < 0) {
                    // Remove the level from the progress map
                    levelProgress.remove(subLevel);
                    downloadPercentage = progress;
                } else {
                    downloadPercentage += progress;
                }
            }
        }

        if (downloadPercentage < 0) {
            ErrorPopup.ErrorTypes errorType = ErrorPopup.ErrorTypes.GENERIC;
            if (downloadPercentage == ERROR_DOWNLOAD) {
                errorType = ErrorPopup.ErrorTypes.DOWNLOAD;
            } else if (downloadPercentage == ERROR_NO_SPACE) {
                errorType = ErrorPopup.ErrorTypes.NO_SPACE;
            }

            listener.onError(errorType);
        } else {
            // Calculate the percentage
            listener.onProgressChange(
                    downloadPercentage / (sublevels.size() - freeLevels));
        }
    }

    private void informLanguageProgress() {
        if (languageListener == null) {
            return;
        }

        String language = languageListener.getLevelName();
        LanguageManager languageManager = LanguageManager.getInstance(mContext);

        // A fully downloaded language reports finished and leaves languageProgress untouched.
        if (languageManager.isLanguageFullyDownloaded(language)) {
            languageListener.onDownloadFinished();
            return;
        }

        int downloadPercentage = 0;

        List<String> languageLevels = languageManager.getLanguageLevels();
        // Map entries take priority over the downloaded check, so a level with a stored value is
        // counted by that value. E.g. for four levels, two downloaded with no entry, one at 60 and
        // one absent, the total is 260 / 4 = 65.
        for (String level : languageLevels) {
            if (languageProgress.containsKey(language + level)) {
                int progress = languageProgress.get(language + level);
                // An error replaces the sum; later positive values are not added because of the >=
                // 0 guards, but a later error overrides the earlier one.
                if (progress < 0) {
                    // Remove the level from the progress map
                    languageProgress.remove(language + level);
                    downloadPercentage = progress;
                } else if (downloadPercentage >= 0) {
                    downloadPercentage += progress;
                }
            } else if (languageManager.isLanguageLevelDownloaded(language, level)) {
                Log.i("TEST", "Language downloaded : " + language + level);
                if (downloadPercentage >= 0) {
                    downloadPercentage += COMPLETED_PROGRESS;
                }
            }
        }

        Log.i("TEST", "Language download percentage: " +
                downloadPercentage / languageLevels.size());
        if (downloadPercentage < 0) {
            ErrorPopup.ErrorTypes errorType = ErrorPopup.ErrorTypes.GENERIC;
            if (downloadPercentage == ERROR_DOWNLOAD) {
                errorType = ErrorPopup.ErrorTypes.DOWNLOAD;
            } else if (downloadPercentage == ERROR_NO_SPACE) {
                errorType = ErrorPopup.ErrorTypes.NO_SPACE;
            }

            languageListener.onError(errorType);
        } else {
            // Calculate the percentage
            languageListener.onProgressChange(downloadPercentage /
                    languageLevels.size());
        }
    }

    /**
     * Callbacks for a single download target; for the language listener, getLevelName returns the
     * language code that is used to build the languageProgress keys.
     */
    public interface AsyncDownloadProgress {

        String getLevelName();

        void onProgressChange(int downloadPercentage);

        void onDownloadFinished();

        void onError(ErrorPopup.ErrorTypes type);
    }
}
