/*
 * Checks in the background whether a newer Android version of the app is published, and raises a
 * sticky flag in "GeneralPreferences". doInBackground fetches appVersion.json from
 * PurchasesManager's base download URL, parses it into AppVersion and passes androidVersion to
 * saveVersion, which compares it with the last version seen. onPostExecute then tells MainActivity
 * to show its popup while the flag is set, and haveShownPopup clears it.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import net.bravara.android.playkids.animals.activity.main.MainActivity;

public class AppVersionChecker extends AsyncTask<Void, Void, Void> {

    private static final String URL_TO_VERSION = "http://downloads.example/descargas/api/v3/appVersion.json";

    private static final String SHOW_NEW_VERSION = "showVersionPopup";
    private static final String LAST_APP_VERSION = "lastCheckedAppVersion";
    /**
     * Weak, so a running task does not keep a finished activity alive; every get may return null.
     */
    private WeakReference<MainActivity> weak_main;

    public AppVersionChecker(MainActivity mainActivity) {
        weak_main = new WeakReference<>(mainActivity);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Network errors, parse errors and a collected activity all end in this catch and leave
        // the preferences untouched; a non-200 reply simply saves nothing.
        try {
            URL url = new URL(PurchasesManager.getInstance(weak_main.get()).getBaseDownloadURL()+"appVersion.json");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            Log.i("Popup", "Server responded with: "+conn.getResponseCode());
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                saveVersion(ServiceLocator.get().getJsonObjectMapper().readValue(conn.getInputStream(), AppVersion.class).androidVersion);
            }
        } catch (Exception e) {
            Log.e("Popup", "Exception on loading version: ",e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        MainActivity mainActivity = weak_main.get();
        // Runs on the main thread; the popup fires whenever the stored flag is set, even if this
        // run fetched nothing.
        if(mainActivity != null && shouldShowPopup(mainActivity))
            mainActivity.onNewAppVersion();
    }

    private void saveVersion(int version){
        Log.i("Popup", "Version to save: "+version);
        SharedPreferences sharedPreferences = weak_main.get().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);

        // If the installed version cannot be read it stays 0, so any positive server version
        // counts as new on a first check.
        int currentAppVersion =  0;
        try {
            PackageInfo pInfo = weak_main.get().getPackageManager().getPackageInfo(weak_main.get().getPackageName(), 0);
            currentAppVersion = pInfo.versionCode;
        } catch (Exception e) {
            Log.e("Popup", "Exception on saving version: ", e);
        }

        // Without a stored value, the installed versionCode is the baseline. Example: installed
        // 40, server 42 sets the flag and stores 42. A later reply of 42 is not greater, so the
        // flag stays as it was until haveShownPopup clears it.
        int lastVersionChecked = sharedPreferences.getInt(LAST_APP_VERSION, currentAppVersion);
        boolean showPopup = version > lastVersionChecked;
        Log.i("Popup", "Version to save: "+version+" Show popup: "+showPopup);
        sharedPreferences.edit()
                .putBoolean(SHOW_NEW_VERSION, showPopup || sharedPreferences.getBoolean(SHOW_NEW_VERSION, false))
                .putInt(LAST_APP_VERSION, showPopup ? version : lastVersionChecked)
                .commit();
    }

    private static boolean shouldShowPopup(Context context){
        return context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getBoolean(SHOW_NEW_VERSION, false);
    }

    public static void haveShownPopup(Context context){
        context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean(SHOW_NEW_VERSION, false).commit();
    }

    public static class AppVersion{
        int androidVersion;
    }

}
