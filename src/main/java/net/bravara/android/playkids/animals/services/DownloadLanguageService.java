/*
 * Started service that queues language-level downloads as DownloadLanguageHandler tasks on a
 * single-thread executor. A level/language pair already queued is skipped, and a request for a
 * different language first cancels all current work. The in-progress key set is shared with the
 * handlers, which remove their own key when they finish and stop the service with their start id.
 */
package net.bravara.android.playkids.animals.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadLanguageService extends Service {

	public static final String DOWNLOAD_ACTION = "net.bravara.android.playkids.animals.services.DownloadLanguageService.DOWNLOAD";
	public static final String CANCEL_ACTION = "net.bravara.android.playkids.animals.services.DownloadLanguageService.CANCEL";

	//data strings
	public static final String URL_TO_DOWNLOAD = "urlToDownloadFrom";
	public static final String TEMP_PATH = "temporaryPath";
	public static final String FINAL_PATH = "finalPath";
	public static final String LEVEL_CODE = "levelCode";
	public static final String LANGUAGE_CODE = "langCode";

	private String downloadingLanguage;
	private ExecutorService executor;
	/**
	 * Keys of the form level_language for queued or running tasks. The field is public so each
	 * handler can remove its key when done.
	 */
	public Set<String> loadingStrings;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A request for another language cancels all queued and running tasks first. Further
		// levels of the same language simply queue behind each other on the single worker thread.
		if (DOWNLOAD_ACTION.equals(intent.getAction())) { //when download new language commanded

			//cancel current download if a different language wants to be downloaded
			if (downloadingLanguage != null && !intent.getStringExtra(LANGUAGE_CODE).equals(downloadingLanguage))
				this.cancelDownload();
			downloadingLanguage = intent.getStringExtra(LANGUAGE_CODE);

			//check if the same string not already downloading
			String progKey = intent.getStringExtra(LEVEL_CODE) + "_" + intent.getStringExtra(LANGUAGE_CODE);
			// Example: two requests for level '1' in 'en' both give '1_en', so only the first
			// submits a handler.
			if (!loadingStrings.contains(progKey)) {
				//create data bundle
				Bundle data = new Bundle();
				data.putString(URL_TO_DOWNLOAD, intent.getStringExtra(URL_TO_DOWNLOAD));
				data.putString(TEMP_PATH, intent.getStringExtra(TEMP_PATH));
				data.putString(FINAL_PATH, intent.getStringExtra(FINAL_PATH));
				data.putString(LEVEL_CODE, intent.getStringExtra(LEVEL_CODE));
				data.putString(LANGUAGE_CODE, intent.getStringExtra(LANGUAGE_CODE));

				// The handler gets a copy of the five extras, not the intent, plus startId so it
				// can stop the service itself when finished.
				executor.submit(new DownloadLanguageHandler(this, data, startId, getApplicationContext()));
				loadingStrings.add(progKey);
			}

		} else if (CANCEL_ACTION.equals(intent.getAction())) { //when download stop commanded
			this.cancelDownload();
			// This stops the service only if the cancel is the latest start request. Running
			// handlers leave their loops at the next cancel check and then call stopSelf with
			// their own ids.
			this.stopSelf(startId);
		}

		// If the process is killed, the system restarts the service and redelivers each intent not
		// yet released through stopSelf.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Broadcasts CANCEL so running handlers set their flag. It then interrupts and replaces the
	 * executor, and forgets every queued key so the same levels can be requested again.
	 */
	private void cancelDownload() {
		Intent cancelIntent = new Intent();
		cancelIntent.setAction(DownloadLanguageHandler.CANCEL_ACTION);
		LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent);

		executor.shutdownNow();
		executor = Executors.newFixedThreadPool(1);
		loadingStrings.clear();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// LIFECYCLE METHODS

	@Override
	public void onCreate() {
		// Created once before the first start request, so onStartCommand can use both fields
		// without null checks while the service lives.
		super.onCreate();
		this.loadingStrings = new HashSet<String>();
		this.executor = Executors.newFixedThreadPool(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// shutdown lets a running task finish instead of interrupting it. Nulling the set here is
		// why handlers check it for null before removing their key.
		if (loadingStrings != null)
			loadingStrings.clear();
		loadingStrings = null;
		if (executor != null)
			executor.shutdown();
		executor = null;
	}

}
