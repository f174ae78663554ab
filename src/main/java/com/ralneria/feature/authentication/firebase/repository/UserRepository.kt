package com.ralneria.feature.authentication.firebase.repository

import kotlinx.coroutines.flow.Flow

/**
 * This user's data kept by the backend: the app's access request and the user's settings.
 */
interface UserRepository {

    /**
     * Asks the backend for access to this app for the signed-in user.
     */
    suspend fun saveRequestAccess(): Flow<Result<Unit>>

    /**
     * Whether the given user has already requested access to this app.
     */
    suspend fun hasRequestAccess(userId: String): Flow<Boolean>

    /**
     * Saves the signed-in user's language and messaging token.
     */
    suspend fun saveUserData(language: String): Flow<Result<Unit>>
}
