// Stand-in for com.google.firebase.messaging.RemoteMessage: a push message with id, data payload,
// priority and an optional notification part, made through its public constructors.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A received push message.
 */
public class RemoteMessage {

    public static final int PRIORITY_HIGH = 1;

    private final String mMessageId;
    private final Map<String, String> mData;
    private final int mPriority;
    private final Notification mNotification;

    /**
     * @param priority the message priority (the library's 0 unknown, 1 high, 2 normal)
     * @param notification the notification part, or null for a data-only message
     */
    public RemoteMessage(String messageId, Map<String, String> data, int priority,
            Notification notification) {
        mMessageId = messageId;
        mData = Collections.unmodifiableMap(new HashMap<>(data));
        mPriority = priority;
        mNotification = notification;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public int getPriority() {
        return mPriority;
    }

    public Notification getNotification() {
        return mNotification;
    }

    /**
     * The notification part of a message.
     */
    public static class Notification {

        private final String mTitle;
        private final String mBody;
        private final Integer mNotificationPriority;

        /**
         * @param notificationPriority a NotificationCompat priority, or null when the message
         *            sets none
         */
        public Notification(String title, String body, Integer notificationPriority) {
            mTitle = title;
            mBody = body;
            mNotificationPriority = notificationPriority;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }

        public Integer getNotificationPriority() {
            return mNotificationPriority;
        }
    }
}
