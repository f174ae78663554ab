/*
 * Builds cross-promotion popup data and a session key from Firebase Remote Config, and keeps two
 * Analytics user properties that gate fetching. The setters record the purchase state and the
 * language. Once both have a value, any change starts a fetch-and-activate. When it completes, the
 * session key is re-read, the popup list is rebuilt and the caller's callback runs. Popups are
 * cached in a field that is cleared on each property change and rebuilt lazily from per-id keys.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.data.CrossPromoPopupData;
import net.bravara.android.playkids.animals.services.notifs.NotificationsTagManager;

public class RemoteConfigHelper {

    private static final String TAG = "RemoteConfigHelper";

    /**
     * Created lazily by getInstance; only the context passed to the first call is kept, and later
     * contexts are ignored.
     */
    private static RemoteConfigHelper instance;
    private final Context appContext;

    private final FirebaseRemoteConfig firebaseRemoteConfig;
    private final FirebaseAnalytics firebaseAnalytics;
    private NotificationsTagManager notificationsTagManager;

    /**
     * Null until the matching setter first runs; fetch does nothing while either property is still
     * null.
     */
    private String currentPropertyHasPurchased = null;
    private String currentPropertySelectedLang = null;
    /**
     * Cached popup list; null means getCrossPromoPopups rebuilds it from the currently active
     * config on its next call.
     */
    private List<CrossPromoPopupData> popups;


    private static final String TEST_PROMO_IDS = "test_promo_ids";
    private static final String TEST_PROMO_IMAGE = "test_promo_image";
    private static final String TEST_PROMO_URL = "test_promo_url";
    private static final String TEST_PROMO_EVENTS = "test_promo_events";
    private static final String TEST_PROMO_PACKAGE_NAME = "test_promo_package";
    private static final String PROPERTY_HAS_PURCHASED = "has_purchased";
    private static final String PROPERTY_SELECTED_LANG = "selected_lang";
    private static final String TEST_SESSION_KEY = "promo_native_session_key";
    /**
     * Read in the constructor and again after every fetch completion, whether the fetch succeeded
     * or not.
     */
    private String sessionKey;

    private RemoteConfigHelper(final Context context) {
        appContext = context;
        notificationsTagManager = new NotificationsTagManager();

        // get firebase objects
        firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // set remote config availability
        final FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60 * 60)
                .build();
        // Sets a minimum fetch interval of 60 * 60 = 3600 seconds; fetch reads this back, so a
        // fetch within an hour of the last one may be served from Firebase's cache.
        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        // getString returns these XML defaults for keys that have no activated remote value.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        sessionKey = firebaseRemoteConfig.getString(TEST_SESSION_KEY);
    }

    public static RemoteConfigHelper getInstance(final Context context) {
        if(instance == null) {
            instance = new RemoteConfigHelper(context);
        }
        return instance;
    }

    private void fetch(final Runnable afterFetch, final boolean refresh) {
        // The first fetch happens only after both setters have run; returning here also means
        // afterFetch is never called.
        if(currentPropertyHasPurchased == null || currentPropertySelectedLang == null) {
            Log.d(TAG, "fetch: not executed because properties are not set yet. " + currentPropertyHasPurchased + " " + currentPropertySelectedLang);
            return;
        }

        Log.d(TAG, "fetch: starting with " + currentPropertyHasPurchased + " " + currentPropertySelectedLang + " - refresh? " + refresh);

        // The minimum interval comes from the config settings currently in force; refresh is only
        // logged.
        firebaseRemoteConfig.fetch(firebaseRemoteConfig.getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds())
            // Values are activated only on success, and read below once activation has finished;
            // on failure the getters keep returning the earlier active or default values.
            .onSuccessTask(new SuccessContinuation<Void, Boolean>() {
                @Override
                public Task<Boolean> then(final Void result) {
                    return firebaseRemoteConfig.activate();
                }
            })
            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(final Task<Boolean> task) {
                    // This runs after either success or failure of fetch or activate, so the
                    // session key and popups are refreshed and afterFetch runs in both cases.
                    if(task.isSuccessful()) {
                        Log.d(TAG, "Success fetching data " + task.getResult());
                    } else {
                        Log.e(TAG, "Error fetching data");
                    }
                    sessionKey = firebaseRemoteConfig.getString(TEST_SESSION_KEY);

                    // create the popup data
                    popups = null;
                    // popups was just cleared, so this rebuilds from the values now active instead
                    // of returning the old list.
                    popups = getCrossPromoPopups();

                    if(popups != null) {
                        Log.d(TAG, "onComplete: " + popups.size());

                        for(final CrossPromoPopupData data : popups) {
                            Log.d(TAG, "onComplete: popup id " + data.getId());
                            Log.d(TAG, "onComplete: popup image " + data.getImageUrl());
                            Log.d(TAG, "onComplete: popup url " + data.getLinkUrl());
                            Log.d(TAG, "onComplete: popup package " + data.getPackageName());
                            for(final CrossPromoPopupData.Event event : data.getEvents()) {
                                Log.d(TAG, "onComplete: popup " + data.getId() + " event " + event.getSession() + " " + event.getLabel());
                            }
                        }
                    }

                    if(afterFetch != null) {
                        afterFetch.run();
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(final Exception e) {
                    // Only logs; afterFetch is run by the complete listener whether or not this
                    // fires.
                    Log.d(TAG, "Fetch failed " + e.getMessage());
                }
            });
    }

    /**
     * Splits a comma-separated id list and drops entries that are blank after trimming, but keeps
     * the rest untrimmed; for example "a, b,,c" gives "a", " b", "c".
     */
    private List<String> parseIds(final String ids) {
        final List<String> list = new ArrayList<>();

        final String[] split = ids.split(",");
        if(split.length > 0) {
            for(final String id : split) {
                Log.d(TAG, "parseIds: id " + id);
                if(id.trim().isEmpty()) {
                    continue;
                }
                list.add(id);
            }
        }

        return list;
    }

    /**
     * Returns the cached list when present; otherwise it builds the list from the ids in
     * test_promo_ids. For each id, it reads the image, url, events and package from keys with "_"
     * and the id appended, so id "x" reads "test_promo_image_x". Callers get the cached list
     * itself.
     */
    public List<CrossPromoPopupData> getCrossPromoPopups() {
        if(popups == null) {
            final String ids = firebaseRemoteConfig.getString(TEST_PROMO_IDS);
            Log.d(TAG, "From FIREBASE REMOTE CONFIG: getCrossPromoPopups: ids " + ids);
            final List<String> list = parseIds(ids);

            popups = new ArrayList<>(list.size());

            for(final String id : list) {
                if(id.trim().isEmpty())
                    continue;

                // Ids come back from parseIds untrimmed, so they are trimmed here before the keys
                // are built.
                final String trimmedId = id.trim();
                Log.d(TAG, "getCrossPromoPopups: searching for id " + trimmedId);

                final String image = getCrossPromoImage(trimmedId);
                final String url = getCrossPromoUrl(trimmedId);
                final String events = getCrossPromoEvents(trimmedId);
                final String packageName = getCrossPromoPackageName(trimmedId);

                // An entry that fails validation is logged and skipped, so one bad id does not
                // stop the others.
                if(CrossPromoPopupData.validCrossPromoData(image, url, trimmedId, events)) {
                    Log.d(TAG, "getCrossPromoPopups: Valid data " + image + " " + url + " " + events + " " + packageName);
                    final CrossPromoPopupData data = new CrossPromoPopupData(trimmedId, image, url, events, packageName);
                    // A valid entry is still left out when it has no events or when its package
                    // equals this app's own package, so the app does not promote itself.
                    if(data.getEvents().size() > 0 && !data.getPackageName().equals(appContext.getPackageName())) {
                        popups.add(data);
                    }
                } else {
                    Log.e(TAG, "getCrossPromoPopups: Invalid data " + image + " " + url + " " + events + " " + packageName);
                }

            }
        }

        return popups;
    }

    private String getCrossPromoImage(final String id) {
        return firebaseRemoteConfig.getString(TEST_PROMO_IMAGE + "_" + id);
    }

    private String getCrossPromoUrl(final String id) {
        return firebaseRemoteConfig.getString(TEST_PROMO_URL + "_" + id);
    }

    private String getCrossPromoEvents(final String id) {
        return firebaseRemoteConfig.getString(TEST_PROMO_EVENTS + "_" + id);
    }

    private String getCrossPromoPackageName(final String id) {
        return firebaseRemoteConfig.getString(TEST_PROMO_PACKAGE_NAME + "_" + id);
    }

    public void setUserPropertyHasPurchased(final boolean hasPurchased) {
        setUserPropertyHasPurchased(hasPurchased, null);
    }

    /**
     * Always reports the property to Analytics, but fetches only when the value is new or changed;
     * if it is unchanged, afterFetch is not run. The second fetch argument is true when a previous
     * value existed and only affects logging.
     */
    public void setUserPropertyHasPurchased(final boolean hasPurchased, final Runnable afterFetch) {
        final String sHasPurchased = hasPurchased ? "true" : "false";
        Log.d(TAG, "setUserPropertyHasPurchased: " + sHasPurchased);
        firebaseAnalytics.setUserProperty(PROPERTY_HAS_PURCHASED, sHasPurchased);

        if(currentPropertyHasPurchased == null || !currentPropertyHasPurchased.equals(sHasPurchased)) {
            final String oldHasPurchased = currentPropertyHasPurchased;
            currentPropertyHasPurchased = sHasPurchased;
            fetch(afterFetch, oldHasPurchased != null);
            // Clears the cache right after the asynchronous fetch starts. Reads made before it
            // completes are rebuilt from the values active now, and completion clears and rebuilds
            // the list again.
            popups = null;
        }
    }

    public void setUserPropertySelectedLang(final String currentLang) {
        setUserPropertySelectedLang(currentLang, null);
    }

    /**
     * Same rules as setUserPropertyHasPurchased; the first language given, or any different one,
     * triggers a fetch.
     */
    public void setUserPropertySelectedLang(final String currentLang, final Runnable afterFetch) {
        Log.d(TAG, "setUserPropertySelectedLang: " + currentLang);
        firebaseAnalytics.setUserProperty(PROPERTY_SELECTED_LANG, currentLang);

        if(currentPropertySelectedLang == null || !currentPropertySelectedLang.equals(currentLang)) {
            final String oldSelectedLang = currentPropertySelectedLang;
            currentPropertySelectedLang = currentLang;
            fetch(afterFetch, oldSelectedLang != null);
            popups = null;
        }
    }

    /**
     * Returns the value read at construction or at the last fetch completion, not a fresh lookup.
     */
    public String getSessionKey() {
        Log.d(TAG, "getSessionKey: " + sessionKey);
        return sessionKey;
    }
}
