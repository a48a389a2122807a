/*
 * Tests the app's parts that Android reaches through broadcasts: the notification actions, the
 * home-screen widget, pausing on an incoming call, and the permission dialogs that set the stored
 * settings. Each test starts the remote or the settings screen against the base class's FakeVlc
 * and checks the command strings it records through sent(). Broadcasts are sent and the main
 * looper is run before any check, and replies to permission requests are passed back by hand with
 * the request codes the app uses.
 */
package com.garvenor.android.vlcremote_us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcremote_us.Activities.ActivityMain;
import com.garvenor.android.vlcremote_us.Activities.ActivityRemote;
import com.garvenor.android.vlcremote_us.Activities.ActivitySettings;
import com.garvenor.android.vlcremote_us.Fragments.FragmentSettings;
import com.garvenor.android.vlcremote_us.Models.Player;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The notification, the widget, the pause on a call and the permission dialogs, through
 * the broadcasts that Android sends.
 */
public class OutsideTest extends AppTest {

    /**
     * Waits until the recorded commands hold exactly that many copies of the command. A count that
     * goes past the target is never met, so it also fails.
     */
    private void sent(String command, int times) {
        try {
            waitFor(() -> vlc.commands().stream().filter(command::equals).count() == times);
        } catch (AssertionError e) {
            // Rethrows with every recorded command, so a failure shows what was sent instead.
            throw new AssertionError(command + " is not " + times + " times in " + vlc.commands());
        }
    }

    private void broadcast(Class<?> receiver, String action) {
        // An explicit intent to the receiver class with only an action set, the same shape as the
        // PendingIntents the notification and widget send.
        context.sendBroadcast(new Intent(context, receiver).setAction(action));
        idle();
    }

    @Test
    public void notificationStartsWhilePlayingAndItsActionsReachVlc() throws Exception {
        // Granting alone is not enough: the remote learns of it only through the reply given by
        // hand below, with request code 2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityRemote remote = startRemote();
        remote.onRequestPermissionsResult(2, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Waits because the notification is posted only after the player reports playing.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        assertEquals(5, notification.actions.length);
        // The actions' broadcasts, as the system sends them when they are tapped.
        String[][] actions = {{"previous", "pl_previous"}, {"rew_backward", "seek&val=-30"}, {"playpause", "pl_pause"},
                {"rew_forward", "seek&val=+30"}, {"next", "pl_next"}};
        // Each action must produce exactly one command. The +30 seek matches because FakeVlc keeps
        // the plus sign.
        for (String[] action : actions) {
            broadcast(NotificationProvider.class, action[0]);
            sent("status.json?command=" + action[1], 1);
        }
        // Stop is not one of the five buttons, but the receiver still handles it.
        broadcast(NotificationProvider.class, "stop");
        sent("status.json?command=pl_stop", 1);

        // Cancel does not send a command; it stores NotificationClosed instead.
        broadcast(NotificationProvider.class, "cancel");
        assertTrue(Prefs.getBooleanPref(context, "NotificationClosed", false));

        // Turning the setting off must remove the notification.
        Prefs.setNotificationEnabled(context, false);
        waitFor(() -> shadowOf(manager).getAllNotifications().isEmpty());
    }

    private void tapSong(View widget) {
        widget.findViewById(R.id.txtSong).performClick();
        idle();
    }

    @Test
    public void widgetShowsThePlayerAndSendsItsCommands() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager shadow = shadowOf(widgets);
        // The widget has not been updated yet, so the update broadcast draws its first state.
        int id = shadow.createWidget(WidgetProvider.class, R.layout.widget);
        broadcast(WidgetProvider.class, WidgetProvider.ACTION_UPDATE);
        // With no remote running, the widget shows the wake-up prompt, and tapping it opens
        // ActivityMain.
        assertEquals(context.getString(R.string.tap_here_to_awake), ((TextView) shadow.getViewFor(id).findViewById(R.id.txtSong)).getText());
        tapSong(shadow.getViewFor(id));
        assertEquals(ActivityMain.class.getName(), nextActivity().getComponent().getClassName());

        startRemote();
        // Once the remote is polling, the widget shows the file name from the status, the pause
        // button because the state is playing, and the default bg2 skin.
        waitFor(() -> "song.mp3".equals(((TextView) shadow.getViewFor(id).findViewById(R.id.txtSong)).getText().toString()));
        View widget = shadow.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imgPause).getVisibility());
        assertEquals(R.drawable.bg2, shadowOf(((ImageView) widget.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        // Pause makes FakeVlc report paused, so the widget must switch to the play button.
        broadcast(WidgetProvider.class, "playpause");
        sent("status.json?command=pl_pause", 1);
        waitFor(() -> shadow.getViewFor(id).findViewById(R.id.imgPlay).getVisibility() == View.VISIBLE);
        broadcast(WidgetProvider.class, "next");
        sent("status.json?command=pl_next", 1);
        broadcast(WidgetProvider.class, "stop");
        sent("status.json?command=pl_stop", 1);

        // With a computer now active, tapping opens ActivityRemote, and its JSON carries the fake
        // server's address.
        tapSong(shadow.getViewFor(id));
        Intent launch = nextActivity();
        assertEquals(ActivityRemote.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getStringExtra(ActivityRemote.EXTRA_JSON).contains(vlc.address()));

        // The black skin setting is expected to switch the background to bg1 on the next update.
        Prefs.setStringPref(context, FragmentSettings.PREFERENCE_WIDGET_SKIN, context.getString(R.string.black));
        broadcast(WidgetProvider.class, WidgetProvider.ACTION_UPDATE);
        assertEquals(R.drawable.bg1, shadowOf(((ImageView) shadow.getViewFor(id).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
    }

    private void phone(String state) {
        // An implicit broadcast carrying the state extra, as the system sends when the phone state
        // changes.
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void ringingPhonePausesOncePerCall() throws Exception {
        startRemote();
        // Idle, ringing, then off-hook within one call must lead to a single forcepause; answering
        // does not pause again.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        sent("status.json?command=pl_forcepause", 1);
        // The fake is set back to playing and the test waits until Player sees it, so the next
        // call has something to pause.
        vlc.state = "playing";
        waitFor(() -> Player.Instance.isPlaying());
        // A new idle-then-ringing sequence counts as a second call, so the count goes up to 2.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        sent("status.json?command=pl_forcepause", 2);

        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // With call monitoring off, a ring must not pause. Absence cannot be polled for, so the
        // test sleeps, runs the looper, and then checks that the count is still 2.
        Prefs.setBooleanPref(context, "callsMonitoringPrefs2", false);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        Thread.sleep(500);
        idle();
        assertEquals(2, vlc.commands().stream().filter("status.json?command=pl_forcepause"::equals).count());
    }

    @Test
    public void permissionAnswersAreStoredForTheSettings() throws Exception {
        startRemote();
        // The remote asks for the phone permission at start, and declining stores call monitoring
        // as off.
        assertEquals(context.getString(R.string.phone_permission_text), shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(Prefs.getBooleanPref(context, "callsMonitoringPrefs2", true));

        // Notifications are off both in the system and in the setting, so tapping the row shows
        // the rationale before any request.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Prefs.setNotificationEnabled(context, false);
        ActivitySettings settings = start(ActivitySettings.class, new Intent(context, ActivitySettings.class));
        ListView list = settings.findViewById(R.id.preferencesList);
        tapRow(list, "Show notification controls");
        assertEquals(context.getString(R.string.notification_permission_text), shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button must request POST_NOTIFICATIONS. The system is then set to allow
        // notifications, and the grant is passed back with code 2.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        settings.onRequestPermissionsResult(2, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Prefs.isNotificationEnabled(context));

        // The same flow for calls uses request code 1 and READ_PHONE_STATE, and the granted reply
        // switches call monitoring on.
        tapRow(list, "Pause on calls");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Prefs.getBooleanPref(context, "callsMonitoringPrefs2", false));
        int calls = rows(list).indexOf("Pause on calls");
        // The row's view is built again from the adapter, so the checkbox shows the stored setting
        // and not an older view.
        assertTrue(((CheckBox) list.getAdapter().getView(calls, null, list).findViewById(R.id.checkBox)).isChecked());
    }
}
