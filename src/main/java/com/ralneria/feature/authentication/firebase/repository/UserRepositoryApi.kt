/*
 * Wraps Firebase calls for this app's user record as cold flows, which run on the injected
 * dispatcher only when collected and again on each collection. The two save methods call HTTPS
 * callable functions with payloads tagged with the app name and emit a success result. Any error
 * they throw becomes a failure result. hasRequestAccess reads the user's Firestore document and
 * reports whether an access request for this app is stored, falling back to false on any error.
 */
package com.ralneria.feature.authentication.firebase.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.tasks.await

class UserRepositoryApi(
    private val firestore: FirebaseFirestore,
    private val firebaseFunction: FirebaseFunctions,
    private val firebaseMessaging: FirebaseMessaging,
    private val dispatcher: CoroutineDispatcher
) : UserRepository {

    override suspend fun saveRequestAccess(): Flow<Result<Unit>> = flow<Result<Unit>> {
        val data = hashMapOf(APP to APP_NAME)

        firebaseFunction
            .getHttpsCallable(CloudFunction.REQUEST_ACCESS)
            .call(data)
            .await()

        emit(Result.success(Unit))
    }.catch { emit(Result.failure(it)) }.flowOn(dispatcher)

    override suspend fun hasRequestAccess(userId: String) = flow {
        val hashMap = firestore
            .collection(USER_COLLECTION)
            .document(userId)
            .get()
            .await()

        @Suppress("UNCHECKED_CAST")
        val requestAccess = hashMap[REQUEST_ACCESS] as ArrayList<HashMap<String, Any>>
        val hasRequestAccess = requestAccess.any { it[APP] == APP_NAME }

        emit(hasRequestAccess)
    }.catch { emit(false) }.flowOn(dispatcher)

    override suspend fun saveUserData(language: String) = flow {
        // The messaging token is fetched first because it is part of the payload; if fetching it
        // fails, the callable is never invoked and a failure is emitted.
        val token = firebaseMessaging.token.await()

        val hashMap = hashMapOf(
            LANGUAGE to language,
            FCM_TOKEN to token,
            APP to APP_NAME,
            PLATFORM to PLATFORM_ANDROID
        )

        firebaseFunction
            .getHttpsCallable(CloudFunction.UPDATE_USER_FROM_STANDALONE)
            .call(hashMap)
            .await()

        emit(Result.success(Unit))
    }.catch { emit(Result.failure(it)) }.flowOn(dispatcher)

    companion object {
        private const val LANGUAGE = "language"
        private const val FCM_TOKEN = "token"
        private const val APP = "app"
        private const val PLATFORM = "platform"
        private const val PLATFORM_ANDROID = "android"
        private const val REQUEST_ACCESS = "request_access"
        // Sent with every request and compared against each request_access entry, so access is
        // tracked per app within one shared user document.
        private const val APP_NAME = "PlayAnimals"
        private const val USER_COLLECTION = "users"

        object CloudFunction {
            const val UPDATE_USER_FROM_STANDALONE = "updateUserFromStandalone"
            const val REQUEST_ACCESS = "requestAccess"
        }
    }
}
