package com.ralneria.feature.authentication.firebase.navigation

import android.content.Context

/**
 * Implemented by the app: where to go once the user has signed in.
 */
interface OnAuthenticationFlowCompletedNavigation {

    fun onAuthenticationFlowCompleted(context: Context)
}
