/*
 * Robolectric tests of notification scheduling. They count alarms on the shadow AlarmManager, tell
 * them apart by the kind extra in each alarm's PendingIntent, and watch the test server's request
 * log. The tests fetch the config from the server or fall back to a bundled one, fire the play
 * alarm and open its notification, count the play alarm's weeks from the install time, and follow
 * the market extra to the store page.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.services.notifs.NotificationService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class NotificationsTest extends ParentalAppTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads the kind extra from the intent saved in the alarm's PendingIntent; tests match it
     * against "playNotification-1".
     */
    private String uid(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra(NotificationService.NOTIFICATION_KIND);
    }

    @Test
    public void serverConfigSchedulesAlarmsAndThePlayNotificationOpensTheApp() {
        // Cleared before start, so the contains check only sees requests from this run.
        server.requests.clear();
        startAtMenu();
        settle(() -> alarms().getScheduledAlarms().size() == 2);
        assertTrue(server.requests.contains("/" + NotificationService.NOTIFICATION_JSON_HTTP));
        ShadowAlarmManager.ScheduledAlarm play = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (uid(alarm).equals("playNotification-1")) {
                play = alarm;
            }
        }
        // play stays null, and this line throws, if no alarm has that kind.
        assertTrue(play.triggerAtTime > System.currentTimeMillis());

        // Firing the alarm sends its PendingIntent; the settle waits for exactly one posted
        // notification.
        alarms().fireAlarm(play);
        settle(() -> shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
        List<Notification> posted = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("The animals miss you. Come and play!", shadowOf(posted.get(0)).getContentText());

        // The notification's content intent is started as a fresh activity. Because the read
        // defaults to true, it only passes if the open flag was written back as false.
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        MainActivity again = start(opened);
        assertTrue(tracked("Notificacion", "Open"));
        assertFalse(again.getSharedPreferences("NotificationPreferences", 0).getBoolean(NotificationService.OPENED_BY_NOTIFICATION, true));
    }

    /** A play alarm set a week after install keeps its date when the app is opened that week later. */
    @Test
    public void playAlarmWeeksCountFromTheInstall() {
        startAtMenu();
        settle(() -> alarms().getScheduledAlarms().size() == 2);
        long now = System.currentTimeMillis();
        // Moves the install time back seven days after the first scheduling, then schedules the
        // play alarm again directly.
        context().getSharedPreferences("NotificationPreferences", 0).edit()
                .putLong(NotificationService.NOTIFICATION_INSTALL_TIME, now - 7 * AlarmManager.INTERVAL_DAY).commit();
        NotificationService.getInstance().scheduleNotification("playNotification-1", null, 2, "17:30:00", 1, "Come and play!", false);
        long play = alarms().getScheduledAlarms().stream().filter(alarm -> uid(alarm).equals("playNotification-1"))
                .findFirst().get().triggerAtTime;
        // Counted from the install a week ago, the alarm falls within three days, not a full week
        // from now.
        assertTrue(play < now + 3 * AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void withoutTheServerTheBundledConfigSchedulesTheAlarms() {
        // Points the download URL at the loopback address instead of the test server, yet two
        // alarms still appear without the config path in the server's log.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("download_server_url", "http://127.0.0.1:1/").commit();
        server.requests.clear();
        startAtMenu();
        settle(() -> alarms().getScheduledAlarms().size() == 2);
        assertFalse(server.requests.contains("/" + NotificationService.NOTIFICATION_JSON_HTTP));
    }

    @Test
    public void notificationOpenedToTheMarketShowsTheStorePage() {
        startAtMenu();
        // The market extra alone makes the started activity open the developer page with
        // ACTION_VIEW and track the event.
        Intent opened = new Intent(context(), MainActivity.class).putExtra(NotificationService.NOTIFICATION_OPENED_TO_MARKET, true);
        MainActivity again = start(opened);
        Intent store = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(again.getString(R.string.developer_animal_world_page), store.getDataString());
        assertTrue(tracked("Popup-Incentivo", "More-Games"));
    }
}
