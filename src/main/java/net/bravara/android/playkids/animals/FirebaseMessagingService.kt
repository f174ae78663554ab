package net.bravara.android.playkids.animals

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import net.bravara.android.playkids.animals.util.ServerUtilities

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    companion object {
        const val TAG = "PushNotificationFcm"
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.w(TAG, "onMessageReceived: ${remoteMessage.messageId}")
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.w(TAG, "Message data payload: ${remoteMessage.data}")
            // Only data-bearing messages get here, yet only their notification part is shown, so a
            // message needs both to produce a notification.
            processNotification(remoteMessage)
        }
    }

    /**
     * Called when a new FCM token is available; registers it with the server.
     */
    override fun onNewToken(token: String) {
        Log.w(TAG, "onNewToken: $token")
        try {
            // Exceptions are swallowed so a failed registration never escapes this callback; it is
            // not retried here.
            ServerUtilities.register(this, token)
        } catch (e: Exception) {
            // Registration failures are ignored.
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.i(TAG, "Received deleted messages notification")
    }

    override fun onSendError(msgId: String, exception: Exception) {
        super.onSendError(msgId, exception)
        Log.i(TAG, "Received error: $msgId - ${exception.message}")
    }

    /**
     * Processes notification received from FCM.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    private fun processNotification(remoteMessage: RemoteMessage) {
        // Without a notification part nothing is shown.
        remoteMessage.notification?.apply {
            // The notification's own priority wins; else a high-priority message shows with high
            // priority and any other with the default one.
            val priority = notificationPriority
                ?: if (remoteMessage.priority == RemoteMessage.PRIORITY_HIGH) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT

            //show notification
            showNotification(priority, title, body)
        }
    }

    /**
     * Shows notification by creating a default text notification.
     */
    private fun showNotification(
        priority: Int,
        title: String? = null,
        message: String? = null
    ) {
        // The "0" channel given here is replaced by setChannelId below.
        val builder = NotificationCompat.Builder(this, "0")

        //Notify Notification to Notification Manager
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Fixed id 0: each new notification replaces the one still on display.
        notificationManager.notify(
            0,
            builder.setContentTitle(title)
                .setTicker(message)
                .setContentText(message)
                .setChannelId("NOTIF_CHANNEL_INFO")
                .setSmallIcon(R.drawable.ic_launcher)
                .setOnlyAlertOnce(true)
                .setPriority(priority)
                .setAutoCancel(true)
                .build()
        )
    }
}
