package com.ralneria.feature.authentication.firebase.model

/**
 * A request to move to another screen; it carries no data.
 */
class NavigationEvent
