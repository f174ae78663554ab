// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: the Service whose callbacks
// an app overrides to receive push messages and new tokens. Nothing delivers messages here; a
// caller passes them to the callbacks itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base service for push messages; each callback does nothing until overridden.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each message received.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called when a new registration token is issued.
     */
    public void onNewToken(String token) {
    }

    /**
     * Called when pending messages were dropped before delivery.
     */
    public void onDeletedMessages() {
    }

    /**
     * Called when an upstream message failed to send.
     */
    public void onSendError(String msgId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
