/*
 * Declares Koin modules binding the authentication-completed navigation to its implementation and
 * building the splash video view model.
 */
package net.bravara.android.playkids.animals.modules

import com.ralneria.feature.authentication.firebase.navigation.OnAuthenticationFlowCompletedNavigation
import com.ralneria.feature.authentication.firebase.service.AuthenticationService
import net.bravara.android.playkids.animals.activity.splash.SplashVideoViewModel
import net.bravara.android.playkids.animals.navigation.OnAuthenticationFlowCompletedNavigationApi
import org.koin.dsl.module

val navigationModules = module {
    // As a factory, each injection gets a new instance rather than a shared one.
    factory<OnAuthenticationFlowCompletedNavigation> { OnAuthenticationFlowCompletedNavigationApi() }
}

val viewModelModules = module {
    // get() must find an AuthenticationService declared in a loaded module, or creating the view
    // model fails.
    factory { SplashVideoViewModel(mAuthenticationService = get<AuthenticationService>()) }
}
