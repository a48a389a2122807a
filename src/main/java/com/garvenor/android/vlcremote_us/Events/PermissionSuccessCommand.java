package com.garvenor.android.vlcremote_us.Events;

/**
 * Posted when a permission that a setting needs has been granted.
 */
public class PermissionSuccessCommand {
}
