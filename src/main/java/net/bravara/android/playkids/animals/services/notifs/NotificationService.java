/*
 * Loads a notification config as JSON, first from the server base URL and otherwise from a bundled
 * asset, then schedules AlarmManager broadcasts for its buy, download and play entries and flags
 * usage-count popups. It runs as an AsyncTask: doInBackground stores the Context and calls
 * checkIfHasToNotificate, which records the install date, picks a day and time for each entry and
 * hands it to scheduleNotification. When an alarm fires, the nested AlarmReceiver either opens the
 * buy popup in MainActivity or posts a system notification. All state between runs and the
 * receiver lives in the "NotificationPreferences" SharedPreferences file, keyed by entry uid and
 * the constants below. On Android O and later, initializeChannel must run before any notification
 * is posted, because the builder targets that channel id.
 */
package net.bravara.android.playkids.animals.services.notifs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.InstalledAppsChecker;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The singleton from getInstance is the one whose mContext the receiver reads, so the task that
 * gets executed should be that instance; an AsyncTask can be executed only once, and reset swaps
 * in a fresh one.
 */
public class NotificationService extends AsyncTask<Context, Void, Void> {

	public static final String TAG = "NotificationService";
	/**
	 * Intent extra that carries the entry uid; the same uid also serves as the preference key
	 * marking the entry as handled.
	 */
	public static final String NOTIFICATION = "notif";


	public static final String NOTIFICATION_TITLE = "notification_title", NOTIFICATION_TEXT = "notification_text";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String NOTIFICATION_UID = "notification_uid";
	public static final String NOTIFICATION_TYPE_ID = "notification_type_id";
	public static final String NOTIFICATION_TYPE_ID_USES = "notification_type_id_uses";
	public static final String NOTIFICATION_TYPE = "notification_type";
	/**
	 * The same file name is used twice: it opens the bundled asset, and it is appended to the
	 * server base URL.
	 */
	public static final String NOTIFICATION_JSON_LOCAL = "newIncentivesConfig.json";
	public static final String NOTIFICATION_JSON_HTTP = "newIncentivesConfig.json";
	public static final String NOTIFICATION_OPENED = "notification_opened";
	public static final String NOTIFICATION_OPENED_TO_BUY = "notification_opened_to_buy";
	public static final String NOTIFICATION_OPENED_TO_MARKET = "notification_opened_to_market";
	public static final String NOTIFICATION_SHOW_POPUP = "notification_show_popup";
	public static final String NOTIFICATION_SHOW_POPUP_USES = "notification_show_popup_uses";
	public static final String NOTIFICATION_DONT_SHOW = "notification_dont_show";
	public static final String NOTIFICATION_CHANNEL_ID_INFO = "NOTIF_CHANNEL_INFO";
	public static final String NOTIFICATION_INSTALL_DAY = "notification_install_day";
	public static final String NOTIFICATION_INSTALL_DAY_OF_MONTH = "notification_install_day_of_month";
	public static final String NOTIFICATION_INSTALL_TIME = "notification_install_time";
	/**
	 * Combined with a buy uid, this key stores the day of month on which that buy popup is due;
	 * the download and play scheduling compares against it.
	 */
	public static final String NOTIFICATION_SPECIAL_OFFER_DAY = "notification_special_offer_day";
	/**
	 * Combined with a uid, this marks an alarm that falls on a buy-offer date; the receiver then
	 * skips the play notification.
	 */
	public static final String NOTIFICATION_SPECIAL_OFFER_TODAY = "notification_special_offer_today";
	/**
	 * Highest broadcast id handed out so far, read and advanced by getNotificationBroadcastId.
	 */
	public static final String NOTIFICATION_BROADCAST_LAST_ID = "notification_broadcast_last_id";
	public static final String ID_SUFIX = "_id";
	public static final String OPENED_BY_NOTIFICATION = "opened_by_notification";
	public static final String ID_BUY_ONE = "buyNotification-1";
	public static final String ID_BUY_TWO = "buyNotification-2";
	/**
	 * Used both as an intent extra key holding the uid and as the substring that marks a uid as a
	 * download entry.
	 */
	public static final String NOTIFICATION_KIND = "downloadNotification";


	/**
	 * Last JSON text loaded by getJSONLocal or getJSONHttp; either call overwrites it.
	 */
	private String json;
	/**
	 * Null until doInBackground runs; most methods dereference it, so they need doInBackground to
	 * have run first.
	 */
	private Context mContext;
	
	/**
	 * Day of the week (Calendar.SUNDAY..SATURDAY) stored at first run; download and play alarms
	 * are placed relative to it.
	 */
	private int installDay;
	private int installDayOfMonth;

	/**
	 * Recomputed for each buy entry and then read by scheduleNotification's popup branch, so it
	 * must be set before that call.
	 */
	private boolean postponeNotif = false;

	private static volatile NotificationService instance = null;
	/**
	 * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
	 * built instance, and the second check inside the lock stops two threads from each creating
	 * one.
	 */
	public static NotificationService getInstance() {
		if (instance == null) {
			synchronized(NotificationService.class) {
				if (instance == null)
					instance = new NotificationService();
			}
		}
		return instance;
	}

	/**
	 * Below API 26 there are no channels and nothing is done; creating a channel with an id that
	 * already exists is harmless, so this can be called on every start.
	 */
	public static void initializeChannel(Context context){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// The id of the channel.
			String id = NOTIFICATION_CHANNEL_ID_INFO;

			// The user-visible name of the channel.
			CharSequence name = context.getString(R.string.app_name);

			// The channel name comes from the app name resource.
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel mChannel = new NotificationChannel(id, name, importance);

			mNotificationManager.createNotificationChannel(mChannel);

		}

	}

	public NotificationService() {
	}

	/**
	 * Only replaces an existing instance; if none was created yet it leaves the field null, and
	 * getInstance creates one later.
	 */
	public void reset(){
		if (instance != null){
			instance = null;
			instance = new NotificationService();
		}
	}

	/**
	 * params[0] must be present and non-null, because every later step reads preferences through
	 * it.
	 */
	@Override
	protected Void doInBackground(Context... params) {

		mContext = params[0];

		checkIfHasToNotificate();

		return null;
	}


	public String getJson() {
		return json;
	}


	/**
	 * Returns null when no context is set or the asset cannot be read.
	 */
	public String getJSONLocal(){
		if (mContext == null) return null;
		try {
			InputStream is = mContext.getAssets().open(NOTIFICATION_JSON_LOCAL);
			// The buffer is sized from available() and filled with a single read.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * Never returns null: on a non-200 status or an I/O error the builder stays empty and the
	 * empty string is returned, which loadJson takes as the signal to fall back.
	 */
	public String getJSONHttp(){
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		String baseDownloadURL =  PurchasesManager.getInstance(mContext).getBaseDownloadURL();
		HttpGet httpGet = new HttpGet(baseDownloadURL + NOTIFICATION_JSON_HTTP);


		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Lines are appended without separators, which is harmless for JSON.
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} else {
				Log.e(MainActivity.class.toString(), "Failed get JSON object");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		json = builder.toString();
		return json;
	}


	/**
	 * The server copy wins whenever it returned any text; the asset is only read when the HTTP
	 * result is empty.
	 */
	public String loadJson(){
		String jsonConfig = getJSONHttp();
		if (jsonConfig.equals("")){
			Log.v(NotificationService.TAG, "Could not load json from server.. Local json will be used.");
			jsonConfig = getJSONLocal();
		}
		return jsonConfig;
	}

	
	/**
	 * Order matters: the install date is stored first so that getInstallDay and
	 * getInstallDayOfMonth read real values instead of their default of 1.
	 */
	public void checkIfHasToNotificate(){
		setInstallDate();

		installDay = getInstallDay();
		installDayOfMonth = getInstallDayOfMonth();

		String jsonConfig = loadJson();

		JSONArray buyArray;

		try {
			JSONObject jsonObj = new JSONObject(jsonConfig);

			// Any missing key or wrong type raises JSONException, which ends the whole run at the
			// catch at the end, so later arrays are not processed either.
			JSONObject localObject = jsonObj.getJSONObject("localNotifications");

			//			BUY NOTIFICATIONS
			buyArray = localObject.getJSONArray("toBuyIncentives");
			// True until the first buy entry not yet flagged in preferences has been processed;
			// entries skipped by the uid check do not clear it.
			boolean isFirstToBuy = true;

			for (int i = 0; i < buyArray.length(); i++) {
				JSONObject notificationObject = buyArray.getJSONObject(i);

				// A uid stored as true (set when the alarm fired or was due today) means the entry
				// is never scheduled again.
				boolean notificationSchedule = mContext.getSharedPreferences(
						"NotificationPreferences", Context.MODE_PRIVATE)
						.getBoolean(notificationObject.getString("uid"), false);
				if (notificationSchedule){
					//Already dealt with
					continue;
				}

				// A language of "default" is replaced by the predicted one; the message object
				// must then have a key for that language or a JSONException follows.
				String lang = LanguageManager.getInstance(mContext).getCurrentLanguage();
				if (lang.equals("default")) lang = LanguageManager.getInstance(mContext).predictCurrentLanguage();

				JSONObject messageObj = notificationObject.getJSONObject("message");
				String notificationText = messageObj.getString(lang);

				JSONObject option1 = notificationObject.getJSONObject("option1");
				JSONObject option2 = notificationObject.getJSONObject("option2");


				// Days use Calendar numbering, 1 = Sunday to 7 = Saturday, and times are
				// "HH:mm:ss"; fewer than three parts makes the index access fail.
				int day1 = option1.getInt("dayOfTheWeek");
				int day2 = option2.getInt("dayOfTheWeek");

				String time1 = option1.getString("time");
				String time2 = option2.getString("time");

				Calendar currentTime = Calendar.getInstance();


				// time1Cal and time2Cal are built but only day1/day2 and time1/time2 reach
				// scheduleNotification.
				Calendar time1Cal = Calendar.getInstance();
				time1Cal.set(Calendar.DAY_OF_WEEK, day1);
				String [] timeArray = time1.split(":");
				int time1hour = Integer.parseInt(timeArray[0]);
				int time1min = Integer.parseInt(timeArray[1]);
				int time1sec = Integer.parseInt(timeArray[2]);
				time1Cal.set(Calendar.HOUR_OF_DAY, time1hour);
				time1Cal.set(Calendar.MINUTE, time1min);
				time1Cal.set(Calendar.SECOND, time1sec);


				Calendar time2Cal = Calendar.getInstance();
				time2Cal.set(Calendar.DAY_OF_WEEK, day2);
				String [] timeArray2 = time2.split(":");
				int time2hour = Integer.parseInt(timeArray2[0]);
				int time2min = Integer.parseInt(timeArray2[1]);
				int time2sec = Integer.parseInt(timeArray2[2]);
				time2Cal.set(Calendar.HOUR_OF_DAY, time2hour);
				time2Cal.set(Calendar.MINUTE, time2min);
				time2Cal.set(Calendar.SECOND, time2sec);

				
				// checkCurrentDay and checkOptionDay summarize where today falls relative to the
				// two option days, and whether today is the install date.
				boolean checkOptionDay = false;
				boolean checkCurrentDay = false;
				int currentDayPos =  currentTime.get(Calendar.DAY_OF_WEEK);
				int currentDayOfMonth = currentTime.get(Calendar.DATE);
				
				// Today is option1's day: both flags are true unless the day of month equals the
				// install day of month, in which case both are false.
				if (currentDayPos == day1){
					if (currentDayOfMonth == installDayOfMonth){
						checkCurrentDay = false;
						checkOptionDay = false;
					} else {
						checkCurrentDay = true;
						checkOptionDay = true;
					}

				} else if (currentDayPos == day2){
					if (currentDayOfMonth == installDayOfMonth){
						checkCurrentDay = true;
						checkOptionDay = false;
					} else {
						checkCurrentDay = false;
						checkOptionDay = true;
					}

				} else  {
					// Today is neither option day, so checkOptionDay stays false. Example with
					// day1 = 3 and day2 = 7: today 5 gives false (between them), today 1 gives
					// true (before day1).
					if (currentDayPos < day2){
						if (currentDayPos >= day1){
							checkCurrentDay = false;
						} else {
							checkCurrentDay = true;
						}
					} else { 
						if (currentDayPos > day2 && currentDayPos > day1 ){
							checkCurrentDay = false;
						} else {
							checkCurrentDay = true;
						}
					}
				}
				
				
				// Installed today on one of this entry's notification days: delay the notification
				postponeNotif = false;
				// postponeNotif is true only when an option day matches the install weekday and
				// today is that same weekday and day of month, that is, the app was installed
				// today on an option day.
				if (installDay == day1 || installDay == day2) {
					if (installDay == currentTime.get(Calendar.DAY_OF_WEEK)){
						if (installDayOfMonth == currentTime.get(Calendar.DAY_OF_MONTH)){
							postponeNotif = true;
						}
					}
				} 

				// This holds NOTIFICATION_DONT_SHOW, which is set once a popup
				// has been due on the current day.
				boolean popupAlreadyDue = mContext.getSharedPreferences(
						"NotificationPreferences", Context.MODE_PRIVATE)
						.getBoolean(NOTIFICATION_DONT_SHOW, false);

				// Decides whether option1 is used instead of option2
				boolean useFirstOption = false;
				// The branches below only decide useFirstOption; false means option2's day and
				// time are used.
				if (!checkCurrentDay) {
					// First pending buy entry with no popup due yet today.
					if (isFirstToBuy && !popupAlreadyDue){
						Log.v(TAG, "1");
						// Today is not an option day: option2 is kept.
						if (!checkOptionDay){
							Log.v(TAG, "2");
						} else if (postponeNotif){
							useFirstOption = true;
						} else {
							Log.v(TAG, "3");
							
							// Of this condition, only the Saturday test can still be false here,
							// because the enclosing branches already fix the other terms; option1
							// also needs an install day above 4 that is not Saturday.
							if (!checkCurrentDay && isFirstToBuy && !popupAlreadyDue && !postponeNotif && checkOptionDay && currentDayPos == Calendar.SATURDAY){
								if (installDay != Calendar.SATURDAY && installDay > 4){
									Log.v(TAG, "18");
									useFirstOption = true;
								}
							}
						}
					} else if (postponeNotif || checkOptionDay && !isFirstToBuy){
						// Option1 is chosen only on a Saturday when the entry is not the first, a
						// popup is already due, there is no postponement and today is an option
						// day.
						Log.v(TAG, "4");
						if (currentDayPos == Calendar.SATURDAY && !postponeNotif && checkOptionDay && !isFirstToBuy && popupAlreadyDue){
							Log.v(TAG, "5");
							useFirstOption = true;
						}
					} else  if (!postponeNotif && checkOptionDay && isFirstToBuy){
						// Reached for the first entry on an option day when a popup is already
						// due: option2 is kept.
						Log.v(TAG, "6");
					} else if (popupAlreadyDue){
						// A popup is already due and no earlier branch matched: option2 is kept.
						Log.v(TAG, "7");
					} else if (postponeNotif || !checkOptionDay || !popupAlreadyDue){
						// Here no popup is due and the entry is not the first, so this test holds
						// and option1 is chosen.
						useFirstOption = true;
					} else {
						Log.v(TAG, "8");
						if (currentDayPos == Calendar.WEDNESDAY){
							Log.v(TAG, "9");
							useFirstOption = true;
						}
					}
				} else {
					// checkCurrentDay is true in this half.
					if (isFirstToBuy && !popupAlreadyDue){
						if (postponeNotif && checkOptionDay){
							Log.v(TAG, "13");
						} else if (!postponeNotif && checkOptionDay && popupAlreadyDue){
							// This needs popupAlreadyDue to be true, while the enclosing test
							// requires it to be false.
							Log.v(TAG, "14");
							if (currentDayPos == Calendar.SATURDAY){
								Log.v(TAG, "15");
								useFirstOption = true;
							}
						} else if (!checkCurrentDay || !isFirstToBuy || popupAlreadyDue || postponeNotif || !checkOptionDay){
							// Given the enclosing tests, this condition reduces to postponeNotif
							// || !checkOptionDay.
							useFirstOption = true;
						} else {
							// Not postponed and on an option day: option1 only when the install
							// day is above 4 and not Saturday.
							Log.v(TAG, "17");
							if (installDay != Calendar.SATURDAY && installDay > 4){
								Log.v(TAG, "19");
								useFirstOption = true;
							}
						}
					} else {
						// Either the entry is not the first, or a popup is already due.
						Log.v(TAG, "10");
						if (!checkOptionDay){
							Log.v(TAG, "11");
							if (!postponeNotif && isFirstToBuy){
								Log.v(TAG, "12");
								useFirstOption = true;
							}
						} else if (!checkCurrentDay || isFirstToBuy || !popupAlreadyDue || postponeNotif || !checkOptionDay){
							// With checkOptionDay true here, this reduces to isFirstToBuy ||
							// !popupAlreadyDue || postponeNotif; otherwise option2 is kept.
							useFirstOption = true;
						} else {
							Log.v(TAG, "16");
						}
					}
				}


				// Buy entries are scheduled only once the launch count in the "apprater"
				// preferences reaches timesToSchedule; a missing count reads as 1.
				long launchCount = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 1);
				int timesToScheduleInt = notificationObject.getInt("timesToSchedule");
				if (launchCount >= timesToScheduleInt){
					String uid = notificationObject.getString("uid");
					String popupUid = notificationObject.getString("popupUID");
					int weeksInt = notificationObject.getInt("weeks");
					// Buy entries are always scheduled as popups (the last argument is true), so
					// scheduleNotification aims them at the next given weekday.
					if (useFirstOption){
						scheduleNotification(uid, popupUid,
								day1, time1, weeksInt, notificationText, true);
					} else {
						scheduleNotification(uid, popupUid,
								day2, time2, weeksInt, notificationText, true);
					}

				}

				// Clearing after the first processed entry makes later entries take the non-first
				// branches above.
				if (isFirstToBuy){
					isFirstToBuy = false;
				}
			}

			//			DOWNLOAD NOTIFICATIONS
			JSONArray downloadArray = localObject.getJSONArray("toDownloadIncentives");

			for (int i = 0; i < downloadArray.length(); i++) {
				JSONObject notificationObject = downloadArray.getJSONObject(i);

				boolean hasSchedule = mContext.getSharedPreferences(
						"NotificationPreferences", Context.MODE_PRIVATE)
						.getBoolean(notificationObject.getString("uid"), false);
				if (hasSchedule){
					//Already scheduled
					continue;
				}

				String lang = LanguageManager.getInstance(mContext).getCurrentLanguage();
				if (lang.equals("default")) lang = LanguageManager.getInstance(mContext).predictCurrentLanguage();

				JSONObject messageObj = notificationObject.getJSONObject("message");
				String notificationText = messageObj.getString(lang);

				// For download and play entries the day value is an offset from the install
				// weekday, not a weekday.
				int daysAfterInstall = notificationObject.getInt("daysAfterInstall");
				String time = notificationObject.getString("time");

				// A download entry carries no popup uid and is not a popup.
				scheduleNotification(notificationObject.getString("uid"), null,
						daysAfterInstall, time, notificationObject.getInt("weeks"), notificationText, false);

			}

			
			//			PLAY NOTIFICATIONS
			JSONArray playArray = localObject.getJSONArray("toPlayIncentives");

			for (int i = 0; i < playArray.length(); i++) {
				JSONObject notificationObject = playArray.getJSONObject(i);

				boolean hasSchedule = mContext.getSharedPreferences(
						"NotificationPreferences", Context.MODE_PRIVATE)
						.getBoolean(notificationObject.getString("uid"), false);
				if (hasSchedule){
					//Already scheduled
					continue;
				}

				String lang = LanguageManager.getInstance(mContext).getCurrentLanguage();
				if (lang.equals("default")) lang = LanguageManager.getInstance(mContext).predictCurrentLanguage();

				JSONObject messageObj = notificationObject.getJSONObject("message");
				String notificationText = messageObj.getString(lang);

				// Play entries are scheduled exactly like download entries; only the uid tells the
				// receiver how to treat them.
				scheduleNotification(notificationObject.getString("uid"), null,
						notificationObject.getInt("daysAfterInstall"),
						notificationObject.getString("time"),
						notificationObject.getInt("weeks"), notificationText, false);
			}


			//			USES prompt
			boolean hasPurchased = PurchasesManager.getInstance(mContext).userHasPurchased();
			// A purchase skips the usage popups below, but only after all alarms have already been
			// scheduled.
			if (hasPurchased){
				return;
			}
			
			// The popup list sits at the top level of the JSON, not under localNotifications.
			JSONArray usesArray = jsonObj.getJSONArray("popupsToShow");
			
			for (int k = 0; k < usesArray.length(); k++) {
				JSONObject notificationObject = usesArray.getJSONObject(k);
				
				boolean scheduledPopup = mContext.getSharedPreferences(
						"NotificationPreferences", Context.MODE_PRIVATE)
						.getBoolean(notificationObject.getString("uid"), false);
				if (scheduledPopup){
					continue;
				}
				
				int uses = notificationObject.getInt("timesUsed");

				SharedPreferences numOpened = mContext.getSharedPreferences(
						"OPENED_TIMES_PREFERENCES_NAME", Context.MODE_PRIVATE);
				// The launch count here comes from a separate preferences file and key than the
				// one used for buy entries, and a missing value reads as 1.
				long launches = numOpened.getLong("LAUNCH_COUNT", 1);

				// Each popup whose usage threshold is reached is flagged so it is never checked
				// again, and the last one reached in this loop overwrites
				// NOTIFICATION_TYPE_ID_USES.
				if(launches >= uses){
					SharedPreferences.Editor editor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
					editor.putBoolean(notificationObject.getString("uid"), true);
					editor.putString(NOTIFICATION_TYPE_ID_USES, notificationObject.getString("uid"));
					editor.putBoolean(NOTIFICATION_SHOW_POPUP_USES, true);
					editor.commit();
				}
			}

		} catch (JSONException e) {
			// Entries processed before the failing one keep their alarms and preference flags.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the broadcast id stored for the uid, creating and storing a new one if there is none.
	 */
	private int getNotificationBroadcastId(String uid){
		int broadCastId = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getInt(uid + ID_SUFIX, -1);

		if (broadCastId == -1){
			// The first uid seen gets 1 (stored last id defaulting to 0, plus 1), the next new uid
			// gets 2, and so on; a known uid keeps its id, so rescheduling reuses the same request
			// code and FLAG_UPDATE_CURRENT replaces the earlier alarm instead of adding one.
			broadCastId = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getInt(NOTIFICATION_BROADCAST_LAST_ID, 0) + 1;

			SharedPreferences.Editor editor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt(uid + ID_SUFIX, broadCastId);
			editor.putInt(NOTIFICATION_BROADCAST_LAST_ID, broadCastId);
			editor.commit();
		}
		return broadCastId;
	}


	/**
	 * The default of 1 only applies if setInstallDate has not run.
	 */
	private int getInstallDay() {
		return mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getInt(NOTIFICATION_INSTALL_DAY, 1);
	}

	private int getInstallDayOfMonth() {
		return mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getInt(NOTIFICATION_INSTALL_DAY_OF_MONTH, 1);
	}


	/**
	 * Each value is written only when absent, so it keeps the first-run date; the install time is
	 * written with the weekday and later anchors the week count in scheduleNotification.
	 */
	private void setInstallDate() {
		int storedInstallDay = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getInt(NOTIFICATION_INSTALL_DAY, -1);
		int storedInstallDayOfMonth = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getInt(NOTIFICATION_INSTALL_DAY_OF_MONTH, -1);
		if (storedInstallDay == -1){
			SharedPreferences.Editor editor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt(NOTIFICATION_INSTALL_DAY, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			editor.putLong(NOTIFICATION_INSTALL_TIME, System.currentTimeMillis());
			editor.commit();
		}

		// Checked separately from the weekday, so a missing day of month is filled in even if the
		// weekday already exists.
		if (storedInstallDayOfMonth == -1){
			SharedPreferences.Editor editor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt(NOTIFICATION_INSTALL_DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DATE));
			editor.commit();
		}
	}

	/**
	 * Schedules an alarm that delivers the notification to {@link AlarmReceiver}.
	 */
	public void scheduleNotification(String uid, String uidPopup,
			int daysToSchedule, String timeToSchedule, 
			int weeksToSchedule, String text, boolean isPopup){

		// The receiver reads all of these extras back; NOTIFICATION and NOTIFICATION_KIND both
		// carry the uid.
		Intent intent = new Intent(mContext, AlarmReceiver.class);
		intent.putExtra(NOTIFICATION, uid);
		if (uidPopup != null ){
			intent.putExtra(NOTIFICATION_UID, uidPopup);
		}

		intent.putExtra(NOTIFICATION_TITLE, LanguageManager.getInstance(mContext).getLocalizedResource(R.string.app_name));
		intent.putExtra(NOTIFICATION_TEXT, text);
		intent.putExtra(NOTIFICATION_TYPE, isPopup);

		// A stable id per uid is both the PendingIntent request code and the notification id, so
		// one uid maps to one alarm and one notification slot.
		int broadcastId = getNotificationBroadcastId(uid);

		intent.putExtra(NOTIFICATION_ID, broadcastId);
		intent.putExtra(NOTIFICATION_KIND, uid);

		// FLAG_IMMUTABLE is added from API 23, where it first exists.
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE; 
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, broadcastId, intent, flag);

		AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		Calendar notificationDateCal = Calendar.getInstance();

		// isPopup selects the placement rule: false places the alarm from the install weekday plus
		// an offset, true places it on the next matching weekday.
		if (!isPopup){
			// Scheduled relative to the install day of the week

			String [] timeArray = timeToSchedule.split(":");
			int hour = Integer.parseInt(timeArray[0]);
			int min = Integer.parseInt(timeArray[1]);
			int sec = Integer.parseInt(timeArray[2]);


			// Can exceed 7; for example, install on Friday (6) with an offset of 5 gives 11, which
			// wraps below to 4 in the following week.
			int newAlarmDay = daysToSchedule + installDay;
			// weeksToSchedule counts from the install week, and a wrapped day lies one week later.
			// The whole weeks gone since then are taken off, so a later launch keeps the date. An
			// install from before the time was stored counts as long ago: its weeks are gone.
			Calendar installWeek = Calendar.getInstance();
			installWeek.setTimeInMillis(mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
					.getLong(NOTIFICATION_INSTALL_TIME, 0));
			// Moves the install timestamp to today's weekday within the install week, so the
			// difference to now is a whole number of weeks.
			installWeek.set(Calendar.DAY_OF_WEEK, notificationDateCal.get(Calendar.DAY_OF_WEEK));
			// Example: installed on Monday (2), offset 3, weeks 1. Launched in the install week, 0
			// weeks have passed, so weeksLeft is 1 and the alarm goes to next week's Thursday.
			// Launched one week later, weeksLeft is 0, so it goes to this week's Thursday, the
			// same date.
			int weeksLeft = weeksToSchedule + (newAlarmDay > 7 ? 1 : 0)
					- Math.round((notificationDateCal.getTimeInMillis() - installWeek.getTimeInMillis()) / (7f * AlarmManager.INTERVAL_DAY));
			// Reused from here on as the number of weeks to add, starting from none.
			weeksToSchedule = 0;
			// With the wrapped day, if today's weekday is already past it, the date moves one week
			// on; for example, today Thursday (5) and a target of 4 adds 1 week.
			if (newAlarmDay > 7){
				//Schedule for next weeks day
				newAlarmDay -= 7;
				if (notificationDateCal.get(Calendar.DAY_OF_WEEK) > newAlarmDay){
					weeksToSchedule += 1;
				}
			}
			// The larger of the wrap adjustment and the remaining weeks wins, so it never goes
			// below 0 when the install time is missing.
			weeksToSchedule = Math.max(weeksToSchedule, weeksLeft);
			// Setting DAY_OF_WEEK moves the date within the current calendar week before the whole
			// weeks are added.
			notificationDateCal.set(Calendar.DAY_OF_WEEK, newAlarmDay);

			notificationDateCal.add(Calendar.DAY_OF_YEAR, weeksToSchedule*7);

			notificationDateCal.set(Calendar.HOUR_OF_DAY, hour);
			notificationDateCal.set(Calendar.MINUTE, min);
			notificationDateCal.set(Calendar.SECOND, sec);
			

			SharedPreferences prefs = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE);

			// 99 never equals a day of month (1 to 31), so an unstored offer day never matches.
			int specialOfferDay1 = prefs.getInt(NOTIFICATION_SPECIAL_OFFER_DAY + ID_BUY_ONE, 99);
			int specialOfferDay2 = prefs.getInt(NOTIFICATION_SPECIAL_OFFER_DAY + ID_BUY_TWO, 99);

			boolean onSpecialOfferDay = false;

			// Only the day of month is compared, against the dates stored for the two buy ids.
			if (notificationDateCal.get(Calendar.DATE) == specialOfferDay1 || notificationDateCal.get(Calendar.DATE) == specialOfferDay2){
				onSpecialOfferDay = true;
			}
			
			// Download entries are never marked; any other non-popup alarm on an offer date is
			// marked so the receiver skips it.
			if (onSpecialOfferDay && !uid.contains(NOTIFICATION_KIND)){
				if (!uid.contains(NOTIFICATION_KIND)){
					SharedPreferences.Editor editor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
					editor.putBoolean(NOTIFICATION_SPECIAL_OFFER_TODAY + uid, true);
					editor.commit();
					Log.v(TAG, "Special offer same day! wont show play notif: " + uid);
				}
			}
			

			
		} else {
			// Scheduled on the next given day of the week
			String [] timeArray = timeToSchedule.split(":");
			int hour = Integer.parseInt(timeArray[0]);
			int min = Integer.parseInt(timeArray[1]);
			int sec = Integer.parseInt(timeArray[2]);


			// Here daysToSchedule is a weekday number (1 to 7), not an offset.
			int currentDOW = notificationDateCal.get(Calendar.DAY_OF_WEEK);
			int daysAhead = daysToSchedule - currentDOW;
			
			// With today Saturday (7) and target Monday (2), daysAhead is -5, which becomes 7 - 7 + 2 =
			// 2 days ahead.
			if (daysAhead < 0){
				//for example, schedule to monday when current is saturday
				daysAhead = 7 - notificationDateCal.get(Calendar.DAY_OF_WEEK) + daysToSchedule;
			}
			
			
			// On install day, a popup that would be due today is pushed a full week on instead.
			if (daysAhead == 0 && postponeNotif){
				daysAhead = daysAhead + 7;
			} 
			// The weeks value from the entry adds whole weeks beyond the next matching weekday.
			daysAhead = daysAhead + (weeksToSchedule * 7);

			// Adding to DAY_OF_WEEK moves the date forward by daysAhead days and rolls over month and
			// year as needed.
			notificationDateCal.add(Calendar.DAY_OF_WEEK, daysAhead);
			notificationDateCal.set(Calendar.HOUR_OF_DAY, hour);
			notificationDateCal.set(Calendar.MINUTE, min);
			notificationDateCal.set(Calendar.SECOND, sec);

			SharedPreferences.Editor editor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			// The stored day of month is what the non-popup branch compares as the special-offer
			// day.
			editor.putInt(NOTIFICATION_SPECIAL_OFFER_DAY + uid, notificationDateCal.get(Calendar.DATE));
			editor.commit();
		} 

		// Only the day of month is compared with today's.
		if (notificationDateCal.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE)){
			SharedPreferences.Editor editor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			Log.v(TAG, "Notification is today: " + uid);
			// A popup due today is raised in the menu straight away. The global
			// NOTIFICATION_DONT_SHOW is then set, and the buy logic reads it as popupAlreadyDue.
			if(isPopup) {
				activateShowPopupOnMenu(uid);
				editor.putBoolean(NOTIFICATION_DONT_SHOW, true);
			}
			// Both flags are set for any alarm due today: the receiver reads
			// NOTIFICATION_DONT_SHOW + uid, and the plain uid stops checkIfHasToNotificate from
			// scheduling the entry again.
			editor.putBoolean(NOTIFICATION_DONT_SHOW + uid, true);
			editor.putBoolean(uid, true);
			editor.commit();
		}


		// Only used for the log line below.
		String s = DateUtils.formatDate(notificationDateCal.getTime(), "yyyy/MM/dd HH:mm:ssZ");

		Log.v(NotificationService.TAG, "Notification scheduled day : " + uid + " ->" + s);
		// RTC does not wake the device, so an alarm due while it sleeps is delivered once it
		// wakes; a time already past fires straight away.
		alarmMgr.set(AlarmManager.RTC, notificationDateCal
				.getTimeInMillis(), pendingIntent);
	}

	
	/**
	 * The menu reads these two keys to know that a popup is pending and which uid it belongs to.
	 */
	private void activateShowPopupOnMenu(String uid) {
		SharedPreferences preferences =  mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(NOTIFICATION_SHOW_POPUP, true);
		editor.putString(NOTIFICATION_TYPE_ID, uid);
		editor.commit();
	}

	
	/**
	 * Receives the alarms set by scheduleNotification; everything it needs comes from the intent
	 * extras and the shared preferences file.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {

		/**
		 * The popup is keyed by the popup uid from NOTIFICATION_UID, not the alarm's own uid.
		 */
		private void showPopupOnMenu(Context context, Intent intent) {
			Log.d(TAG, "showPopupOnMenu: ENTRA ACA: " + intent);

			SharedPreferences.Editor editor = context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean(NOTIFICATION_SHOW_POPUP, true);
			String id = intent.getStringExtra(NOTIFICATION_UID);

			editor.putString(NOTIFICATION_TYPE_ID, id);
			editor.commit();

			// Context of the running service, if any
			Context mContext = NotificationService.getInstance().mContext;

			// The cast requires the context passed to execute to be a MainActivity; with no
			// context stored, a notification is posted instead.
			if (mContext != null){
				((MainActivity) mContext).openIncentiveBuyPopup();
			} else {
				showNotification(context, intent, true);
			}
		}

		/**
		 * Returns without posting in the filtered cases below; a missing NOTIFICATION_KIND extra
		 * would make the contains calls throw.
		 */
		private void showNotification(Context context, Intent intent, boolean showPopup){
			if (context == null) return;
			boolean hasPurchased = PurchasesManager.getInstance(context).userHasPurchased();
			// Download notifications are suppressed when this package is already on the device.
			boolean installed = InstalledAppsChecker.isPackageInstalled("com.ralneria.animalsoundsbabiesandtoddler", context.getPackageManager());

			String notText = intent.getStringExtra(NOTIFICATION_TEXT);
			String notTitle = intent.getStringExtra(NOTIFICATION_TITLE);
			// 99 is only used if the intent carries no id; scheduleNotification always sets one.
			int notificationId = intent.getIntExtra(NOTIFICATION_ID, 99);

			final Intent emptyIntent = new Intent(context, MainActivity.class);

			String broadcasterUID = intent.getStringExtra(NOTIFICATION_KIND);

			Log.d(TAG, "showNotification: LA NOTIF: " + notText + ", " + notTitle + ", " + broadcasterUID);

			// Download notifications are dismissed when the app is already installed
			if (broadcasterUID.contains(NOTIFICATION_KIND)){
				// When not installed, the opened activity is told to go to the store.
				if (installed){
					return;
				} else {
					emptyIntent.putExtra(NOTIFICATION_OPENED_TO_MARKET, true);
				}
			}

			if (broadcasterUID.contains("buyNotification") ||
					broadcasterUID.contains("more-levels") ||
					broadcasterUID.contains("learn-english") ||
					broadcasterUID.contains("learn-english") ||
					broadcasterUID.contains("first-words") ||
					broadcasterUID.contains("animal-world") ||
					broadcasterUID.contains(NOTIFICATION_KIND)){
				// For these uids the notification is posted only when the user has purchased.
				if (!hasPurchased){
					return;
				}
			}

			// These extras tell MainActivity that it was opened from a notification and whether to
			// show the buy popup.
			emptyIntent.putExtra(NOTIFICATION_OPENED, true);
			if (showPopup){
				emptyIntent.putExtra(NOTIFICATION_OPENED_TO_BUY, true);
			} else {
				emptyIntent.putExtra(NOTIFICATION_OPENED_TO_BUY, false);
			}
			int flag = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE; 
			}
			// The low 32 bits of the current time serve as request code, so each notification gets
			// its own PendingIntent and they do not overwrite one another's extras.
			final PendingIntent pendingIntent =  PendingIntent.getActivity(context, (int)System.currentTimeMillis(), emptyIntent, flag);

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(notTitle)
					.setContentText(notText)
					.setChannelId(NOTIFICATION_CHANNEL_ID_INFO)
					.setSound(soundUri)
					;

			builder.setContentIntent(pendingIntent);      

			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = builder.build();
			// Assigning rather than OR-ing replaces any flags the builder set, leaving only
			// auto-cancel, so a tap dismisses the notification.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			// Reusing the per-uid broadcast id means a later alarm for the same uid replaces the
			// notification on screen.
			mNotificationManager.notify(notificationId, notification);

		}

		/**
		 * Decision order: filtered uids stop here, then the buy popup or the play notification is
		 * shown, and finally the uid is flagged as handled.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "showPopupOnMenu: On receive, ENTRA ACA: " + intent);

			// A missing extra counts as a popup.
			boolean showPopup = intent.getBooleanExtra(NOTIFICATION_TYPE, true);

			Intent notificationService = new Intent(context, NotificationService.class);

			String notificationGiven = intent.getStringExtra(NotificationService.NOTIFICATION);
			notificationService.putExtra(NotificationService.NOTIFICATION, notificationGiven);

			context.startService(notificationService);

			String broadcasterUID = intent.getStringExtra(NOTIFICATION_KIND);
			

			// isNotificationKind is computed but not read below; isPlayNotif gates the non-popup
			// notification.
			boolean isNotificationKind = broadcasterUID.contains(NOTIFICATION_KIND);
			boolean isPlayNotif = broadcasterUID.contains("playNotification");
			boolean dontShowPopup = false;
			boolean hasPurchased = PurchasesManager.getInstance(context).userHasPurchased();

			// These uids return before the popup or notification code and before the handled flag
			// at the end is written.
			if (broadcasterUID.contains("buyNotification") ||
					broadcasterUID.contains("more-levels") ||
					broadcasterUID.contains("learn-english") ||
					broadcasterUID.contains("learn-english") ||
					broadcasterUID.contains("first-words") ||
					broadcasterUID.contains("animal-world") ||
					broadcasterUID.contains(NOTIFICATION_KIND)){

				Log.d(TAG, "Dismissing notification: " + broadcasterUID);
				return;
			}

			SharedPreferences notsPreferences = context.getSharedPreferences(
					"NotificationPreferences", Context.MODE_PRIVATE);

			// Set by scheduleNotification when this alarm was due on the day it was scheduled.
			dontShowPopup = notsPreferences
					.getBoolean(NOTIFICATION_DONT_SHOW + intent.getStringExtra(NOTIFICATION), false);
			// Set by scheduleNotification for a play alarm that falls on a buy-offer date.
			boolean specialOfferToday = notsPreferences
			.getBoolean(NOTIFICATION_SPECIAL_OFFER_TODAY + intent.getStringExtra(NOTIFICATION), false);

			// For popups, a purchase or an already-due flag blocks the popup; otherwise it opens
			// in the menu or falls back to a notification.
			if (showPopup){
				if (PurchasesManager.getInstance(context).userHasPurchased() ) {
					Log.v(NotificationService.TAG, "User has purchased something. Not showing buy notification");
				} else {
					if (dontShowPopup){
						Log.v(NotificationService.TAG, "This notification has been shown earlier today. Not Showing buy notification");
					} else {
						showPopupOnMenu(context, intent);
					}
				}
			} else {
				// Only play uids are posted here, and only if not already due and not on a
				// buy-offer date.
				if (!dontShowPopup && !specialOfferToday && isPlayNotif) {
					showNotification(context, intent, false);
				}
			}

			// Flagging the uid makes the next checkIfHasToNotificate run skip this entry.
			SharedPreferences.Editor editor = context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean(intent.getStringExtra(NOTIFICATION), true);
			editor.commit();

		}

	}

}
