package com.ralneria.feature.authentication.firebase.service

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.Flow

/**
 * The signed-in user of this app.
 */
interface AuthenticationService {

    /**
     * Emits the signed-in user, or null when nobody is signed in, and again on each change.
     */
    fun getCurrentUser(): Flow<FirebaseUser?>

    /**
     * Signs the user out; true when nobody is signed in afterwards.
     */
    fun logout(): Boolean
}
