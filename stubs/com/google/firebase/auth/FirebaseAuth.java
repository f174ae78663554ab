// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): email and password
// accounts kept in this process; signing in with an unknown email creates its account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's signed-in user and the accounts known to this process.
 */
public class FirebaseAuth {

    private static FirebaseAuth sInstance;

    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, FirebaseUser> mUsers = new HashMap<>();
    private final List<AuthStateListener> mListeners = new CopyOnWriteArrayList<>();
    private FirebaseUser mCurrentUser;

    /**
     * Called when a listener is added and on each sign-in and sign-out.
     */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Signs in the account of this email, creating it with this password the first time; a wrong
     * password fails the task.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            String stored = mPasswords.get(email);
            if (stored == null) {
                mPasswords.put(email, password);
                mUsers.put(email, new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email));
            } else if (!stored.equals(password)) {
                return Tasks.forException(new Exception("The password is invalid for " + email));
            }
            user = mUsers.get(email);
            mCurrentUser = user;
        }
        notifyListeners();
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        synchronized (this) {
            mCurrentUser = null;
        }
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) {
            listener.onAuthStateChanged(this);
        }
    }
}
