package com.ralneria.feature.authentication.firebase.service

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Answers from Firebase Authentication.
 */
class AuthenticationServiceApi(
    private val firebaseAuth: FirebaseAuth
) : AuthenticationService {

    /**
     * The listener is called once when added and then on each sign-in or sign-out; it is removed
     * when the collector stops.
     */
    override fun getCurrentUser(): Flow<FirebaseUser?> = callbackFlow {
        val listener = FirebaseAuth.AuthStateListener { auth -> trySend(auth.currentUser) }
        firebaseAuth.addAuthStateListener(listener)
        awaitClose { firebaseAuth.removeAuthStateListener(listener) }
    }

    override fun logout(): Boolean {
        firebaseAuth.signOut()
        return firebaseAuth.currentUser == null
    }
}
