// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: this app instance's messaging token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Gives this process's token, made on the first request and kept.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    private String mToken;

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public synchronized Task<String> getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return Tasks.forResult(mToken);
    }
}
