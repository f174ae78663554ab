/*
 * Declares the authentication feature's dependency graph and adds it to Koin on init(). The
 * authentication service wraps the FirebaseAuth instance, and the user repository is built from
 * the Firestore, Functions and Messaging instances plus the IO dispatcher.
 */
package com.ralneria.feature.authentication.config

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessaging
import com.ralneria.feature.authentication.firebase.repository.UserRepository
import com.ralneria.feature.authentication.firebase.repository.UserRepositoryApi
import com.ralneria.feature.authentication.firebase.service.AuthenticationService
import com.ralneria.feature.authentication.firebase.service.AuthenticationServiceApi
import kotlinx.coroutines.Dispatchers
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/**
 * Entry point of the authentication feature for the app.
 */
object FeatureAuthentication {

    private val authenticationModule = module {
        // Each single is built on its first injection and then shared, so everything that injects
        // a type gets the same object.
        single<AuthenticationService> { AuthenticationServiceApi(FirebaseAuth.getInstance()) }
        single<UserRepository> {
            UserRepositoryApi(
                FirebaseFirestore.getInstance(),
                FirebaseFunctions.getInstance(),
                FirebaseMessaging.getInstance(),
                Dispatchers.IO
            )
        }
    }

    /**
     * Loads this feature's Koin module; Koin must already be started.
     */
    fun init() {
        loadKoinModules(authenticationModule)
    }
}
