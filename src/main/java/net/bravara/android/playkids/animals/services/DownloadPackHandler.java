/*
 * Runs one pack download on a worker thread. It fetches the archive to a temporary file, unpacks
 * it into the final folder, then reports the outcome. Progress and results go out as local
 * broadcasts with INFORM_ACTION, and the notification built in the constructor is updated as the
 * phase changes. While run is active, a local REFRESH_ACTION broadcast makes the handler re-send
 * its current status without touching the notification. At the end it removes temp files,
 * unregisters its receiver, frees the level name in the owning DownloadPackService and asks that
 * service to stop for its start id.
 */
package net.bravara.android.playkids.animals.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;

public class DownloadPackHandler extends DownloadItemHandler {

    /**
     * Action other components send locally to ask a running handler to re-broadcast its status.
     */
    public static final String REFRESH_ACTION = "net.bravara.android.playkids.animals.services.DownloadPackHandler.REFRESH";
    /**
     * Action carried by every status, success and error broadcast this handler sends; the INFORM_
     * keys below are its extras.
     */
    public static final String INFORM_ACTION = "net.bravara.android.playkids.animals.services.DownloadPackHandler.INFORM";

    public static final String INFORM_LEVEL = "downloadingLevel";
    public static final String INFORM_ERROR = "errorOnDownload";
    public static final String INFORM_ERROR_SPACE = "isErrorOfSpace";
    public static final String INFORM_DONE = "downloadComplete";
    public static final String INFORM_IS_DOWNLOADING = "downloadingNow";
    public static final String INFORM_PERCENTAGE = "downloadingPercentage";

    /**
     * Fixed archive name inside the temporary folder, used alike by the download, unpack and
     * cleanup calls.
     */
    private static final String TEMP_FILE = "temp.zip";


    /**
     * Set to true at the start of run and cleared only after a successful download. It decides
     * whether status broadcasts carry a percentage and which notification text is shown.
     */
    private boolean isDownloading;


    private DownloadPackService service;
    private int startId;
    private Bundle data;

    private LocalBroadcastManager manager;
    private BroadcastReceiver receiver;

    private int notificationId;
    private String notificationName;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public DownloadPackHandler(DownloadPackService service, Bundle data, int startId) {
        this.service = service;
        manager = LocalBroadcastManager.getInstance(service);
        this.data = data;
        notificationName = data.getString(DownloadPackService.NOTIFICATION_NAME);
        // Every later notify call of this handler uses this id, so each update replaces the
        // previous notification.
        notificationId = PurchasesManager.getNotificationId(notificationName);
        this.startId = startId;

        downloadingPercentage = 0;

        // Answers refresh requests with broadcastStatus(true), so listeners get the state but the
        // notification is not re-posted.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(REFRESH_ACTION))
                    broadcastStatus(true);
            }
        };

        // FLAG_IMMUTABLE exists only from API 23, so older devices get just FLAG_UPDATE_CURRENT.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one when the notification is tapped.
        Intent intent = new Intent(service.getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent p = PendingIntent.getActivity(service.getApplicationContext(), 0, intent, pendingIntentFlags);

        notificationBuilder = new NotificationCompat.Builder(service);

        notificationBuilder = notificationBuilder
                .setContentTitle(LanguageManager.getInstance(service).getNotificationLevel(PurchasesManager.getInstance(service).getDownloadDescription(notificationName)))
                .setChannelId("NOTIF_CHANNEL_INFO")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(p);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void run() {
        boolean hasDownloaded;
        IntentFilter filter = new IntentFilter();
        filter.addAction(REFRESH_ACTION);
        // Registered before the download starts, so refresh requests made during it get an answer;
        // it is unregistered at the end of run.
        manager.registerReceiver(receiver, filter);

        isDownloading = true;
        hasDownloaded = downloadFile(data.getString(DownloadPackService.URL_TO_DOWNLOAD), data.getString(DownloadPackService.TEMP_PATH),
                TEMP_FILE, data.getString(DownloadPackService.LEVEL_NAME), false);

        if (hasDownloaded) {
            // Cleared before the broadcast, so listeners and the notification switch to the
            // unpacking phase and no percentage extra is sent.
            isDownloading = false;
            broadcastStatus(false);
            hasDownloaded = descompressFile(data.getString(DownloadPackService.TEMP_PATH), data.getString(DownloadPackService.FINAL_PATH),
                    TEMP_FILE, data.getString(DownloadPackService.LEVEL_NAME));
        }

        // hasDownloaded is true here only if both the download and the unpack succeeded; a failed
        // download skips unpacking and lands in the error branch.
        if (hasDownloaded) {
            PurchasesManager.getInstance(service).downloadedItem(data.getString(DownloadPackService.LEVEL_NAME));
            Intent intent = new Intent();
            intent.setAction(INFORM_ACTION);
            intent.putExtra(INFORM_LEVEL, data.getString(DownloadPackService.LEVEL_NAME));
            intent.putExtra(INFORM_DONE, true);
            manager.sendBroadcast(intent);
            notifyFinish();
        } else {
            Intent intent = new Intent();
            intent.setAction(INFORM_ACTION);
            intent.putExtra(INFORM_LEVEL, data.getString(DownloadPackService.LEVEL_NAME));
            intent.putExtra(INFORM_ERROR, true);
            // The space flag is attached only when the base class reports isNewApi, so listeners
            // must treat it as optional.
            if (isNewApi)
                intent.putExtra(INFORM_ERROR_SPACE, noSpaceError);
            manager.sendBroadcast(intent);
            notifyError();
        }

        // Temp files are removed on success and failure alike.
        removeTempFiles(data.getString(DownloadPackService.TEMP_PATH), TEMP_FILE);

        //unregister the broadcast receiver
        manager.unregisterReceiver(receiver);

        // The service's onDestroy may already have set this set to null while this task was still
        // running.
        if (service.loadingStrings != null)
            service.loadingStrings.remove(data.getString(DownloadPackService.LEVEL_NAME));
        // Per Service.stopSelf(int), the service stops only if no newer start request has arrived
        // since startId.
        service.stopSelf(startId);
    }


    /**
     * Shows an indeterminate bar with either the download or the unpack message, chosen by
     * isDownloading.
     */
    private void actualizeNotification() {
        if (isDownloading) {
            notificationBuilder = notificationBuilder.setProgress(0, 0, true).setContentText(LanguageManager.getInstance(service).getLocalizedResource(R.string.download_title));
        } else {
            notificationBuilder = notificationBuilder.setProgress(0, 0, true).setContentText(LanguageManager.getInstance(service).getLocalizedResource(R.string.download_decompress));
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void notifyFinish() {
        // The completed text is shown only when isMemotestDownloaded returns true for the
        // notification name; otherwise the last phase text stays.
        if (PurchasesManager.getInstance(service).isMemotestDownloaded(notificationName)) {
            notificationBuilder = notificationBuilder.setProgress(0, 0, false).setContentText(LanguageManager.getInstance(service).getLocalizedResource(R.string.download_completed));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    private void notifyError() {
        notificationBuilder = notificationBuilder.setProgress(0, 0, false).setContentText(LanguageManager.getInstance(service).getLocalizedResource(R.string.download_error));
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Sends the level, the phase and, while downloading, the inherited percentage; ignoreNotify
     * set to true skips the notification update.
     */
    @Override
    protected void broadcastStatus(boolean ignoreNotify) {
        Intent intent = new Intent();
        intent.setAction(INFORM_ACTION);
        intent.putExtra(INFORM_LEVEL, data.getString(DownloadPackService.LEVEL_NAME));
        intent.putExtra(INFORM_IS_DOWNLOADING, isDownloading);
        if (isDownloading)
            intent.putExtra(INFORM_PERCENTAGE, downloadingPercentage);
        manager.sendBroadcast(intent);
        if (!ignoreNotify) {
            actualizeNotification();
        }
    }
}
