/*
 * Base class for the Robolectric tests. Before each test it starts the vendor-services replacement
 * once per JVM and a new FakeVlc. After each test it tears down every activity it started, stops
 * the Player polling, clears the static player references and stops FakeVlc. Helpers start the
 * main screen or the remote against FakeVlc, run the main looper, wait for conditions, read and
 * tap list rows, and fetch the latest dialog or started activity.
 */
package com.garvenor.android.vlcremote_us;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcremote_us.Activities.ActivityMain;
import com.garvenor.android.vlcremote_us.Activities.ActivityRemote;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.Models.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vendor.VendorServices;

/**
 * Runs the app under Robolectric the way a phone runs it, with FakeVlc standing for VLC's web
 * interface and the vendor-services replacement (stubs/services) on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every activity built through start is kept here so that stopAll can tear it down.
     */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();
    protected FakeVlc vlc;
    protected Context context;

    @Before
    public void startServers() throws Exception {
        // One replacement serves the whole run, whichever sandbox starts it.
        if (System.getProperty("vendor.services") == null) {
            startVendorServices();
            // A system property lasts across Robolectric sandboxes in the same JVM. It is set only
            // after a successful start, so if the start throws, the next test tries again.
            System.setProperty("vendor.services", "on");
        }
        vlc = new FakeVlc();
        context = RuntimeEnvironment.getApplication();
    }

    protected static void startVendorServices() throws Exception {
        // The key store, the stub directory and the request log are given as paths relative to the
        // working directory.
        VendorServices.start(Paths.get("target/vendor.p12"), Paths.get("stubs/services"), Paths.get("target/setup-requests.log"));
    }

    @After
    public void stopAll() throws Exception {
        // Runs what the test left queued, such as ButterKnife's re-enabling of clicks.
        idle();
        // Each teardown error is ignored, so one activity that is already finished or broken
        // doesn't stop the others from closing.
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // Player.Instance and WidgetProvider.player are static and outlive a test, so polling is
        // stopped and both are cleared; otherwise the next test would find the previous test's
        // player.
        if (Player.Instance != null) {
            Player.Instance.stopUpdating();
        }
        Player.Instance = null;
        WidgetProvider.player = null;
        vlc.stop();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        // setup drives the activity through create, start, post-create and resume and makes it
        // visible.
        return controller.setup().get();
    }

    /**
     * Starts the launcher activity that the manifest names, the setup screen skipped.
     */
    protected ActivityMain startMain() {
        // The preference is set before launch so the main screen doesn't open the setup screen
        // first.
        Prefs.setBooleanPref(context, Prefs.KEY_SKIP_FIRST_PAGE, true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (ActivityMain) start(ActivityMain.class, launch);
    }

    /**
     * Opens the remote for a computer at the fake VLC, as a tap on an available row does.
     */
    protected ActivityRemote startRemote() throws Exception {
        ComputerEntry pc = new ComputerEntry("Desk", vlc.address());
        pc.isV3 = true;
        Intent intent = new Intent(context, ActivityRemote.class);
        intent.putExtra(ActivityRemote.EXTRA_JSON, pc.toJSON().toString());
        ActivityRemote remote = start(ActivityRemote.class, intent);
        // Returns only once the player exists, has a playlist and reports a connection; otherwise
        // waitFor fails the test after 10 seconds.
        waitFor(() -> Player.Instance != null && Player.Instance.getPlaylist() != null && Player.Instance.isConnected());
        return remote;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks every 20 ms for up to 10 seconds. It idles before each check, so work queued on the
     * main thread has run before the condition is read.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows from simple_list_item_1 carry their text in text1, while the app's own rows use
            // R.id.text, so both ids are tried.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            if (text == null) {
                text = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
            }
            rows.add(text.getText().toString());
        }
        return rows;
    }

    protected static void tapRow(ListView list, String row) {
        // indexOf finds the first row whose text matches exactly; on a miss, the failure message
        // lists every row.
        int position = rows(list).indexOf(row);
        if (position < 0) {
            fail(row + " is not in " + rows(list));
        }
        tapRow(list, position);
    }

    protected static void tapRow(ListView list, int position) {
        // A fresh row view is passed, with the position used as both position and id, and then
        // idling runs whatever the click queued.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    protected static AlertDialog dialog() {
        // This is the most recently shown AlertDialog, or null if none has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected Intent nextActivity() {
        // Each call takes the next intent the application started, in order, and returns null when
        // none remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
