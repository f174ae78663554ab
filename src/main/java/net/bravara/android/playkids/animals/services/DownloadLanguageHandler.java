/*
 * Runs one language-level download as a task on the service's executor. It downloads the ZIP,
 * extracts it to the final folder, records the level with LanguageManager and broadcasts progress,
 * completion or failure through LocalBroadcastManager. While it runs it listens for
 * REFRESH_ACTION, which re-sends the current status, and CANCEL_ACTION, which sets the cancel flag
 * polled by the base class loops. At the end it unregisters that listener, removes its key from
 * the service's in-progress set and stops the service for its own start id.
 */
package net.bravara.android.playkids.animals.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LevelDownloadManager;

public class DownloadLanguageHandler extends DownloadItemHandler {

	/**
	 * INFORM is the action of status messages sent out, while REFRESH and CANCEL are requests this
	 * handler receives. The INFORM_* keys name the extras carried by the status intents.
	 */
	public static final String INFORM_ACTION = "net.bravara.android.playkids.animals.services.DownloadLanguageHandler.INFORM";
	public static final String REFRESH_ACTION = "net.bravara.android.playkids.animals.services.DownloadLanguageHandler.REFRESH";
	public static final String CANCEL_ACTION = "net.bravara.android.playkids.animals.services.DownloadLanguageHandler.CANCEL";

	public static final String INFORM_LANGUAGE = "downloadingLanguageLang";
	public static final String INFORM_LEVEL = "downloadingLanguageLevel";
	public static final String INFORM_PERCENTAGE = "downloadingPercentage";
	public static final String INFORM_IS_DOWNLOADING = "downloadingNow";
	public static final String INFORM_DONE = "downloadComplete";
	public static final String INFORM_ERROR = "errorOnDownload";
	public static final String INFORM_ERROR_SPACE = "isErrorOfSpace";

	/**
	 * Every language and level uses this same name, so each download into a given TEMP_PATH
	 * overwrites the previous file there.
	 */
	private static final String TEMP_FILE = "temp_lang.zip"; //temp file for downloading

	private DownloadLanguageService service;
	private LocalBroadcastManager manager;
	private Bundle data;
	private int startId;

	/**
	 * Set true at the start of run and cleared only when the download succeeds without cancel.
	 * After a failed or cancelled download it stays true.
	 */
	private boolean isDownloading;
	private BroadcastReceiver receiver;

	public DownloadLanguageHandler(DownloadLanguageService service, Bundle data, int startId, Context context) {
		this.service = service;
		this.manager = LocalBroadcastManager.getInstance(service);
		this.data = data;
		this.startId = startId;
		this.isDownloading = false;
		// These repeat what the base constructor, run implicitly before this body, has already
		// set.
		this.isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		this.noSpaceError = false;
		this.downloadingPercentage = 0;
		this.context = context;

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// LocalBroadcastManager delivers this on the main thread while run executes on the
				// executor thread. That is why the base class makes isCanceled volatile.
				if (intent.getAction().equals(REFRESH_ACTION))
					DownloadLanguageHandler.this.broadcastStatus(true);
				else if (intent.getAction().equals(CANCEL_ACTION))
					DownloadLanguageHandler.this.isCanceled = true;
			}
		};
		LevelDownloadManager.getInstance(this.service);
	}

	@Override
	public void run() {
		// registering action listener
		IntentFilter filter = new IntentFilter();
		filter.addAction(REFRESH_ACTION);
		filter.addAction(CANCEL_ACTION);
		manager.registerReceiver(receiver, filter);

		// downloading
		isDownloading = true;
		// Same key format the service stores in loadingStrings; for example, level '2' and
		// language 'es' give '2_es'. That lets the handler remove its own entry at the end.
		String progKey = data.getString(DownloadLanguageService.LEVEL_CODE) + "_" + data.getString(DownloadLanguageService.LANGUAGE_CODE);
		// The last argument is false, so progress is reported and each change in whole percentage
		// sends a status broadcast.
		boolean error = !this.downloadFile(
				data.getString(DownloadLanguageService.URL_TO_DOWNLOAD), //url to download from
				data.getString(DownloadLanguageService.TEMP_PATH), //temporaty path of download
				TEMP_FILE, // temp file to download to
				progKey, //progress key for reporting
				false //don't report downloading progress, or whether I want the downloading to be 'silent'
		);

		// descompressing
		if (!error && !isCanceled) {
			// Cleared before extraction, so this broadcast tells listeners the download phase is
			// over. Extraction sends no percentage.
			isDownloading = false;
			this.broadcastStatus(false);

			error = !this.descompressFile(
					data.getString(DownloadLanguageService.TEMP_PATH), //temp path of downloaded file
					data.getString(DownloadLanguageService.FINAL_PATH), //final location of unzipped assets
					TEMP_FILE, //temp ZIP file name
					progKey //download progress key for reporting
			);
		}

		// Success needs both steps to succeed and no cancel. LanguageManager is notified before
		// the INFORM_DONE broadcast goes out.
		if (!error && !isCanceled) {
			//inform about done downloading/descompressing level
			LanguageManager.getInstance(this.service).onLanguageLevelDownloaded(
					data.getString(DownloadLanguageService.LANGUAGE_CODE), //language code
					data.getString(DownloadLanguageService.LEVEL_CODE)); //level code

			//inform about completion
			Intent informIntent = new Intent();
			informIntent.setAction(INFORM_ACTION);
			informIntent.putExtra(INFORM_LEVEL, data.getString(DownloadLanguageService.LEVEL_CODE));
			informIntent.putExtra(INFORM_LANGUAGE, data.getString(DownloadLanguageService.LANGUAGE_CODE));
			informIntent.putExtra(INFORM_DONE, true);
			manager.sendBroadcast(informIntent);
		} else if (!isCanceled) {
			//inform about error on this one
			Intent informIntent = new Intent();
			informIntent.setAction(INFORM_ACTION);
			informIntent.putExtra(INFORM_LEVEL, data.getString(DownloadLanguageService.LEVEL_CODE));
			informIntent.putExtra(INFORM_LANGUAGE, data.getString(DownloadLanguageService.LANGUAGE_CODE));
			informIntent.putExtra(INFORM_ERROR, true);
			// This extra is added only where free space can be measured. It is true if free space
			// looked too small for the download or if extraction threw.
			if (isNewApi)
				informIntent.putExtra(INFORM_ERROR_SPACE, noSpaceError);
			manager.sendBroadcast(informIntent);
		}

		// removing the temporary zip file
		if (!isCanceled)
			this.removeTempFiles(
					data.getString(DownloadLanguageService.TEMP_PATH), //temp path of downloaded file
					TEMP_FILE //temp ZIP file name
			);

		// unregistering action listener
		manager.unregisterReceiver(receiver);
		// The null check covers the service having been destroyed, which nulls loadingStrings
		// while this task is still running. stopSelf(startId) stops the service only if no later
		// start request has arrived.
		if (service.loadingStrings != null)
			service.loadingStrings.remove(progKey);
		service.stopSelf(startId);
	}

	/**
	 * Sends a snapshot keyed by level and language. INFORM_PERCENTAGE is present only in the
	 * download phase, so receivers must treat it as optional.
	 */
	@Override
	protected void broadcastStatus(boolean entireUpdate) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(INFORM_ACTION);
		statusIntent.putExtra(INFORM_LEVEL, data.getString(DownloadLanguageService.LEVEL_CODE));
		statusIntent.putExtra(INFORM_LANGUAGE, data.getString(DownloadLanguageService.LANGUAGE_CODE));
		statusIntent.putExtra(INFORM_IS_DOWNLOADING, isDownloading);
		if (isDownloading)
			statusIntent.putExtra(INFORM_PERCENTAGE, downloadingPercentage);
		manager.sendBroadcast(statusIntent);
	}

}
