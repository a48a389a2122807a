package com.garvenor.android.vlcremote_us.Events;

/**
 * Posted when the notification permission has been granted.
 */
public class NotificationPermissionGranted {
}
