/*
 * Started service that queues pack downloads. Each DOWNLOAD_ACTION intent is copied into a Bundle
 * and handed to a DownloadPackHandler on a one-thread executor, so downloads run one at a time in
 * arrival order. loadingStrings holds the level names that are queued or running. A request for a
 * name already in it is dropped, and the handler removes the name when it finishes.
 */
package net.bravara.android.playkids.animals.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadPackService extends Service{
	public static final String DOWNLOAD_ACTION = "net.bravara.android.playkids.animals.services.DownloadPackService.DOWNLOAD";

	public static final String URL_TO_DOWNLOAD = "urlToDownloadFrom";
	public static final String URL_TO_DOWNLOAD_JSON = "urlToDownloadJsonFrom";
	public static final String TEMP_PATH = "temporaryPath";
	public static final String FINAL_PATH = "finalPath";
	public static final String LEVEL_NAME = "levelName";
    public static final String NOTIFICATION_NAME = "packName";


    /**
     * Synchronized because the main thread adds names while handler threads remove them.
     */
    public Set<String> loadingStrings;
	private ExecutorService executor;


	public DownloadPackService() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
        loadingStrings = Collections.synchronizedSet(new HashSet<String>());
		executor = Executors.newFixedThreadPool(1);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Duplicates are detected by level name only; a second request for the same level is
		// ignored until the first one finishes.
		if(DOWNLOAD_ACTION.equals(intent.getAction()) && !loadingStrings.contains(intent.getStringExtra(LEVEL_NAME))){
			Bundle data = new Bundle();
			data.putString(URL_TO_DOWNLOAD, intent.getStringExtra(URL_TO_DOWNLOAD));
			data.putString(URL_TO_DOWNLOAD_JSON, intent.getStringExtra(URL_TO_DOWNLOAD_JSON));
			data.putString(TEMP_PATH, intent.getStringExtra(TEMP_PATH));
			data.putString(FINAL_PATH, intent.getStringExtra(FINAL_PATH));
			data.putString(LEVEL_NAME, intent.getStringExtra(LEVEL_NAME));
            data.putString(NOTIFICATION_NAME, intent.getStringExtra(NOTIFICATION_NAME));

			// Added before the worker starts, which removes it when done.
			loadingStrings.add(intent.getStringExtra(LEVEL_NAME));
			executor.submit(new DownloadPackHandler(this, data, startId));
		}
		// START_REDELIVER_INTENT makes the system resend the intent if the process dies before
		// that start id is stopped.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(loadingStrings != null)
			loadingStrings.clear();
		loadingStrings = null;
		// shutdown lets handlers that were already submitted finish, which is why they null-check
		// loadingStrings.
		if(executor != null)
			executor.shutdown();
		executor = null;
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
