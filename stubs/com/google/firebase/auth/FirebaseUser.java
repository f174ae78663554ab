// Stand-in for Firebase Authentication's FirebaseUser: an account of the FirebaseAuth stand-in.
package com.google.firebase.auth;

/**
 * A signed-up user: its id and email.
 */
public class FirebaseUser {

    private final String mUid;
    private final String mEmail;

    FirebaseUser(String uid, String email) {
        mUid = uid;
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }
}
