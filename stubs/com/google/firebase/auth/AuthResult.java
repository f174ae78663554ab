// Stand-in for Firebase Authentication's AuthResult: the outcome of a sign-in.
package com.google.firebase.auth;

/**
 * The user a sign-in signed in.
 */
public class AuthResult {

    private final FirebaseUser mUser;

    AuthResult(FirebaseUser user) {
        mUser = user;
    }

    public FirebaseUser getUser() {
        return mUser;
    }
}
