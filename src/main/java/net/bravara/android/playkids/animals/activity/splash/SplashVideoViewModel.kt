/*
 * Decides where the splash screen goes next by reading the current user from the authentication
 * service and posting a one-off navigation event: login when there is no user, the app otherwise.
 * The work runs in viewModelScope, so it stops when the view model is cleared.
 */
package net.bravara.android.playkids.animals.activity.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.feature.authentication.firebase.model.NavigationEvent
import com.ralneria.feature.authentication.firebase.service.AuthenticationService
import com.ralneria.feature.authentication.firebase.utils.LiveEvent
import kotlinx.coroutines.launch

class SplashVideoViewModel(
    private val mAuthenticationService: AuthenticationService
) : ViewModel() {

    // LiveData
    internal val mNavigateToApp = LiveEvent<NavigationEvent>()
    val navigateToApp: LiveData<NavigationEvent> = mNavigateToApp

    internal val mNavigateToLogin = LiveEvent<NavigationEvent>()
    val navigateToLogin: LiveData<NavigationEvent> = mNavigateToLogin

    /**
     * This ensures the login page is shown when no logged user exists
     */
    private fun requestCurrentUser() {
        viewModelScope.launch {
            // Every value the flow emits posts another event, and postValue hands it to observers
            // on the main thread.
            mAuthenticationService.getCurrentUser().collect { currentUser ->
                if (currentUser == null) {
                    mNavigateToLogin.postValue(NavigationEvent())
                } else {
                    mNavigateToApp.postValue(NavigationEvent())
                }
            }
        }
    }

    /**
     * Each call launches a separate collection of the user flow.
     */
    fun onContinueRequested() {
        requestCurrentUser()
    }
}
