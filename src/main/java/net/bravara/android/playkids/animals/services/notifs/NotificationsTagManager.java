/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package net.bravara.android.playkids.animals.services.notifs;

public class NotificationsTagManager {}
