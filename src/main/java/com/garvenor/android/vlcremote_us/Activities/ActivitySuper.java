/*
 * Base activity shared by the app's screens. It applies the keep-screen-on preference on each
 * resume, offers screen-size and news checks, and opens a store page. It also runs the runtime
 * permission flows for phone state and notifications. Each flow first shows an explaining dialog,
 * then calls requestPermissions with code 1 for phone state or 2 for notifications.
 * onRequestPermissionsResult uses those codes to update callsMonitoringPrefs2 or
 * enableNotifications and post EventBus events, or to offer the app settings screen after a
 * denial. Declining in any dialog stores false in the matching preference.
 */
package com.garvenor.android.vlcremote_us.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.garvenor.android.vlcremote_us.Events.NotificationPermissionGranted;
import com.garvenor.android.vlcremote_us.Events.PermissionSuccessCommand;
import com.garvenor.android.vlcremote_us.NotificationProvider;
import com.garvenor.android.vlcremote_us.Prefs;
import com.garvenor.android.vlcremote_us.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ActivitySuper extends FragmentActivity {

    /**
     * Store details URI that purchaseFullApp opens through getUrlForBuyFullVersion.
     */
    private static final String URL_BUY_FULL_VERSION_GOOGLE = "market://details?id=com.garvenor.android.vlcremote_us";
    /**
     * The analytics key: none is set.
     */
    private static final String FLURRY_KEY = "";

    public static String getFlurryKey() {
        return FLURRY_KEY;
    }

    private boolean isLargeScreenSize() {
        int screenMask = Configuration.SCREENLAYOUT_SIZE_MASK;
        int largeValue = Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK leaves only the size class. A device
        // reporting SCREENLAYOUT_SIZE_LARGE matches here, while XLARGE does not.
        return (this.getResources().getConfiguration().screenLayout & screenMask) == largeValue;
    }

    public static boolean isPaid() {
        // Returns true unconditionally, so callers that branch on it always take the paid path.
        return true;
    }

    private boolean isXLargeScreenSize() {
        int screenMask = Configuration.SCREENLAYOUT_SIZE_MASK;
        int largeValue = Configuration.SCREENLAYOUT_SIZE_XLARGE;
        return (this.getResources().getConfiguration().screenLayout & screenMask) == largeValue;
    }

    public void checkAndRequestReadPhoneStatePermissionIfNeeded(Boolean askAgain) {
        // Phone state permission is a runtime permission from Android Marshmallow upwards, so it has to be requested here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        // A stored false stops further prompts unless askAgain is true. askAgain is unboxed here,
        // so it must not be null.
        if (Prefs.getBooleanPref(this, "callsMonitoringPrefs2", true) || askAgain) {

            int phonePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            // Holds at most one permission, and is empty when phone state is already granted.
            List<String> requestedPermissions = new ArrayList<>();

            if (phonePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestedPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }

            //If we requested one (or more) then request the permission
            if (!requestedPermissions.isEmpty()) {
                new AlertDialog.Builder(this).setTitle("").setMessage(R.string.phone_permission_text)
                        .setPositiveButton(R.string.phone_permission_yes_please, (dialog, which) -> {
                            String[] permissions = new String[requestedPermissions.size()];
                            permissions = requestedPermissions.toArray(permissions);
                            // Request code 1 sends the outcome to the phone branch of
                            // onRequestPermissionsResult.
                            requestPermissions(permissions, 1);
                        }
                        ).setNegativeButton(R.string.phone_permission_no_thanks, (dialog, which) -> {
                            Prefs.setBooleanPref(ActivitySuper.this, "callsMonitoringPrefs2", false);
                }).create().show();

            } else {
                // The permission is already granted, so the preference is set back to true without
                // asking.
                Prefs.setBooleanPref(this, "callsMonitoringPrefs2", true);
            }
        }
    }

    boolean checkScreenSizeTablet() {
        // A large or extra large screen counts as a tablet
        boolean isLargeScreenSize = this.isLargeScreenSize();
        boolean isXLargeScreenSize = this.isXLargeScreenSize();
        // Either size class counts as a tablet; normal and small screens do not.
        return isLargeScreenSize || isXLargeScreenSize;
    }

    /**
     * Protected, so a subclass can point purchaseFullApp at a different store URI.
     */
    protected String getUrlForBuyFullVersion() {
        return ActivitySuper.URL_BUY_FULL_VERSION_GOOGLE;
    }

    boolean hasNews() {
        int toSaveNewsDate = Prefs.getIntPref(this, "toSaveNewsDate", 0);
        int lastReadNewsDate = Prefs.getIntPref(this, "lastReadNewsDate", 0);
        // Both values default to 0 when unset. With toSaveNewsDate 5 and lastReadNewsDate 3 the
        // result is true, and with both at 5 it is false. A toSaveNewsDate of 0 always gives true.
        return toSaveNewsDate > lastReadNewsDate || toSaveNewsDate == 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single granted result counts as success. An empty result array, which the
        // platform returns for a cancelled request, takes the denial branch.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                Prefs.setBooleanPref(this, "callsMonitoringPrefs2", true);
                // PermissionSuccessCommand is posted for both request codes; the notification code
                // also posts NotificationPermissionGranted.
                EventBus.getDefault().post(new PermissionSuccessCommand());
            }
            else if (requestCode == 2) {
                Prefs.setBooleanPref(this, "enableNotifications", true);
                EventBus.getDefault().post(new PermissionSuccessCommand());
                EventBus.getDefault().post(new NotificationPermissionGranted());
            }
        } else {
            if (requestCode == 1) {
                new AlertDialog.Builder(this).setTitle("").setMessage(R.string.phone_permission_denied_text)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // Open the app's settings screen, where the permission can still be granted

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package: URI built from this app's package name tells
                            // ACTION_APPLICATION_DETAILS_SETTINGS which app's page to open.
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        }
                        ).setNegativeButton(R.string.phone_permission_no_thanks, (dialog, which) -> {
                            Prefs.setBooleanPref(ActivitySuper.this, "callsMonitoringPrefs2", false);
                }).create().show();

            } else if (requestCode == 2) {
                // The permission may be granted even though the request did not report it
                if (NotificationProvider.notificationPermissionGranted(this)) {
                    // Same outcome as the granted branch for code 2: the preference is set to true
                    // and both events are posted.
                    Prefs.setBooleanPref(this, "enableNotifications", true);
                    EventBus.getDefault().post(new PermissionSuccessCommand());
                    EventBus.getDefault().post(new NotificationPermissionGranted());
                }
                else {
                    new AlertDialog.Builder(this).setTitle("").setMessage(R.string.notification_permission_denied_text)
                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                        // Open the app's settings screen, where the permission can still be granted

                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.parse("package:" + getPackageName());
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                            ).setNegativeButton(R.string.phone_permission_no_thanks, (dialog, which) -> {
                                // Declining here turns notifications off in preferences.
                                Prefs.setBooleanPref(ActivitySuper.this, "enableNotifications", false);
                            }).create().show();
                }


            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keep the screen turned on when the preference is true
        boolean keepScreenOn = Prefs.getBooleanPref(this, "keepScreenOn", false);
        // Checked on every resume, so a change to the preference takes effect when the user comes
        // back to the screen. Clearing the flag undoes what an earlier resume set.
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void purchaseFullApp() {
        // ACTION_VIEW hands the URI to whichever app is registered to handle it.
        final Uri uri = Uri.parse(getUrlForBuyFullVersion());
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    public void requestNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so no dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            new AlertDialog.Builder(this).setTitle("").setMessage(R.string.notification_permission_text)
                    .setPositiveButton(R.string.notification_permission_yes_please, (dialog, which) -> {
                        List<String> requestedPermissions = new ArrayList<>();
                        requestedPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
                        // The notification is started before the permission request; the request's
                        // outcome arrives later in onRequestPermissionsResult under code 2.
                        NotificationProvider.startNotification(this, true);
                        String[] permissions = requestedPermissions.toArray(new String[0]);
                        requestPermissions(permissions, 2);
                            }
                    ).setNegativeButton(R.string.notification_permission_no_thanks, (dialog, which) -> {
                        Prefs.setBooleanPref(ActivitySuper.this, "enableNotifications", false);
                    }).create().show();
        }
    }
}
