/*
 * Drives the main screen of the app through Robolectric, from the first-run setup screens and the
 * offline alerts to adding, editing and deleting saved computers. It also covers the scan that
 * marks each saved computer by what its server answers, the password dialog, and computers found
 * over the network. Saved entries are written to storage before the activity starts, and the
 * FakeVlc servers made in a test answer the scan. Discovery pairs a real JmDNS responder with
 * ShadowNsdManager, whose listeners report() calls by hand. Activity results are passed back to
 * the main screen by hand with receiveResult.
 */
package com.garvenor.android.vlcremote_us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.DialogFragment;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvenor.android.vlcremote_us.Activities.ActivityMain;
import com.garvenor.android.vlcremote_us.Activities.ActivityPairing;
import com.garvenor.android.vlcremote_us.Activities.ActivityRemote;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.Models.ListItem;
import com.garvenor.android.vlcremote_us.Serializers.SavedComputersJSONSerializer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The computer list and what its rows open.
 */
public class ComputerListTest extends AppTest {

    /**
     * Writes the entries through the app's own serializer before any activity starts, so the main
     * list loads them as computers that are already saved; each one is wrapped in a ListItem with
     * the flag set to true.
     */
    private void save(ComputerEntry... computers) throws Exception {
        ArrayList<ListItem> items = new ArrayList<>();
        for (ComputerEntry computer : computers) {
            items.add(new ListItem(computer, true));
        }
        new SavedComputersJSONSerializer(context).saveComputers(items);
    }

    /**
     * Finds the row by its text, builds that row's view again from the adapter, and returns the
     * resource id its icon drawable was made from. Tests can then compare the result with
     * R.drawable ids.
     */
    private static int icon(ListView list, String row) {
        int position = rows(list).indexOf(row);
        View view = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) view.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartShowsSetupUntilSkipped() {
        // The same launch intent is used twice: the first start must redirect to the setup screen,
        // and after Skip the second start must open the list with no redirect, which shows that
        // skipping is remembered.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        start(ActivityMain.class, launch);
        Intent setup = nextActivity();
        assertEquals(setup_instructions.class.getName(), setup.getComponent().getClassName());

        setup_instructions screen = start(setup_instructions.class, setup);
        screen.findViewById(R.id.btnSkip).performClick();
        assertTrue(screen.isFinishing());

        ActivityMain main = start(ActivityMain.class, launch);
        assertNull(nextActivity());
        assertEquals("Saved computers", rows(main.findViewById(R.id.MainList)).get(0));
    }

    @Test
    public void offlineStartOffersWifiAndAlerts() {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        // Wi-Fi is off and mobile is DISCONNECTED, so the app sees no network at all when it
        // starts.
        wifi.setWifiEnabled(false);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        start(ActivityMain.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        assertEquals(context.getString(R.string.err_no_internet), shadowOf(dialog()).getMessage());
        // Confirming the no-internet alert is expected to start the setup screen and to show a
        // second dialog that offers to turn Wi-Fi on.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(setup_instructions.class.getName(), nextActivity().getComponent().getClassName());
        AlertDialog wifiPrompt = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(context.getString(R.string.wifi_off_ask_if_want_to_turn_on), shadowOf(wifiPrompt).getMessage());
        // Accepting that prompt must switch Wi-Fi back on through WifiManager.
        wifiPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void largeScreenShowsSetupAsADialog() {
        ActivityMain main = start(ActivityMain.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        DialogFragment setup = (DialogFragment) main.getFragmentManager().findFragmentByTag("setup_instructions_tablet1");
        setup.getView().findViewById(R.id.btnSend).performClick();
        idle();
        // Send must start setup_instructions1 and also remove the dialog fragment.
        assertEquals(setup_instructions1.class.getName(), nextActivity().getComponent().getClassName());
        assertNull(main.getFragmentManager().findFragmentByTag("setup_instructions_tablet1"));
    }

    /**
     * Adds a computer through the Add computer row and the manual form of ActivityPairing. The
     * result is handed back to main only when pairing finishes, which is what a valid save does. A
     * refused save leaves pairing open, and pairing is returned so the caller can check it.
     */
    private ActivityPairing addByHand(ActivityMain main, String name, String address) {
        tapRow(main.findViewById(R.id.MainList), "Add computer");
        ActivityPairing pairing = start(ActivityPairing.class, nextActivity());
        pairing.findViewById(R.id.btnManual).performClick();
        idle();
        ((EditText) pairing.findViewById(R.id.EditName)).setText(name);
        ((EditText) pairing.findViewById(R.id.EditAddress)).setText(address);
        pairing.findViewById(R.id.btnSave).performClick();
        if (pairing.isFinishing()) {
            shadowOf(main).receiveResult(new Intent(main, ActivityPairing.class), Activity.RESULT_OK,
                    shadowOf(pairing).getResultIntent());
        }
        return pairing;
    }

    @Test
    public void computerAddedByHandIsSavedAndSorted() {
        ActivityMain main = startMain();
        // The base class's vlc server is used here, and the second computer points at an address
        // where no server is listening.
        addByHand(main, "Desk", vlc.address());
        addByHand(main, "Attic", "192.0.2.50");
        // In the running list the rows keep the order they were added in: Desk, then Attic.
        assertEquals(Arrays.asList("Saved computers", "Desk", "Attic", "Add computer"),
                rows(main.findViewById(R.id.MainList)).subList(0, 4));

        // An empty name is refused with a toast and pairing stays open, so no result is delivered
        // and the list is unchanged.
        ActivityPairing refused = addByHand(main, "", vlc.address());
        assertEquals(context.getString(R.string.enter_name_and_address), ShadowToast.getTextOfLatestToast());
        assertTrue(!refused.isFinishing());

        // After a fresh start the saved list reloads in sorted order, so Attic now comes before
        // Desk.
        ActivityMain again = startMain();
        assertEquals(Arrays.asList("Saved computers", "Attic", "Desk", "Add computer"),
                rows(again.findViewById(R.id.MainList)).subList(0, 4));
    }

    @Test
    public void scanShowsEachComputersStateAndOpensTheAvailableOne() throws Exception {
        // Four servers: the default one, one that needs a password, one that needs a password
        // under a different realm, and one shut down so that its port refuses connections.
        FakeVlc locked = new FakeVlc();
        locked.password = "secret";
        FakeVlc other = new FakeVlc();
        other.password = "secret";
        other.realm = "Router";
        FakeVlc gone = new FakeVlc();
        gone.stop();
        save(new ComputerEntry("Desk", vlc.address()), new ComputerEntry("Locked", locked.address()),
                new ComputerEntry("Other", other.address()), new ComputerEntry("Gone", gone.address()));
        startMain();
        // The scan reports to the newest list, as after a rotation.
        ActivityMain main = startMain();
        ListView list = main.findViewById(R.id.MainList);
        // The scan runs in the background, so the test polls. The locked server is expected to
        // show computer_locked, and the one with the foreign realm computer_unknown.
        waitFor(() -> icon(list, "Desk") == R.drawable.computer && icon(list, "Locked") == R.drawable.computer_locked
                && icon(list, "Other") == R.drawable.computer_unknown);
        // Gone is checked only once the others have settled, and it must be left gray.
        assertEquals(R.drawable.computer_gray, icon(list, "Gone"));

        // Tapping a gray row shows the no-sign-of-VLC dialog instead of opening the remote.
        tapRow(list, "Gone");
        assertEquals(context.getString(R.string.no_sign_of_vlc), shadowOf(dialog()).getMessage());

        tapRow(list, "Desk");
        Intent remote = nextActivity();
        assertEquals(ActivityRemote.class.getName(), remote.getComponent().getClassName());
        // The chosen computer reaches ActivityRemote as JSON in EXTRA_JSON, and the test checks
        // its address and isv3 flag.
        JSONObject pc = new JSONObject(remote.getStringExtra(ActivityRemote.EXTRA_JSON));
        assertEquals(vlc.address(), pc.getString("address"));
        assertTrue(pc.getBoolean("isv3"));
        // These extra servers are made in this test, so it stops them itself.
        locked.stop();
        other.stop();
    }

    /**
     * Taps the Locked row, fills the password dialog and the save box, and submits with the
     * neutral button.
     */
    private void logIn(ActivityMain main, String password, boolean save) {
        tapRow(main.findViewById(R.id.MainList), "Locked");
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.dialog_editPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.dialog_boxSave)).setChecked(save);
        login.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    @Test
    public void lockedComputerOpensWithTheRightPassword() throws Exception {
        vlc.password = "secret";
        save(new ComputerEntry("Locked", vlc.address()));
        ActivityMain main = startMain();
        ListView list = main.findViewById(R.id.MainList);
        // The tap is made only after the scan has seen the server's 401 and marked the row locked.
        waitFor(() -> icon(list, "Locked") == R.drawable.computer_locked);

        logIn(main, "wrong", false);
        // A wrong password keeps the dialog up and changes its message.
        waitFor(() -> context.getString(R.string.login_wrong_password).equals(shadowOf(dialog()).getMessage()));

        // With the right password and save checked, the remote is opened, and its JSON must carry
        // the password and isv3 true.
        logIn(main, "secret", true);
        waitFor(() -> {
            Intent next = nextActivity();
            return next != null && next.getStringExtra(ActivityRemote.EXTRA_JSON).contains("\"password\":\"secret\"")
                    && next.getStringExtra(ActivityRemote.EXTRA_JSON).contains("\"isv3\":true");
        });
    }

    @Test
    public void savedComputerIsEditedAndDeleted() throws Exception {
        save(new ComputerEntry("Desk", vlc.address()), new ComputerEntry("Attic", "192.0.2.50"));
        ActivityMain main = startMain();
        ListView list = main.findViewById(R.id.MainList);

        // The long-click listener is called directly with a null view. In the menu that follows,
        // item 0 is taken as edit and item 1, below, as delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(list).indexOf("Desk"), 0);
        shadowOf(dialog()).clickOnItem(0);
        Intent edit = nextActivity();
        EditSavedComputer editor = start(EditSavedComputer.class, edit);
        assertEquals(vlc.address(), ((EditText) editor.findViewById(R.id.EditAddress)).getText().toString());
        ((EditText) editor.findViewById(R.id.EditName)).setText("Study");
        editor.findViewById(R.id.btnSave).performClick();
        // The editor's result is handed to main by hand, as Robolectric does not deliver it.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The renamed entry is sorted again: Attic comes before Study.
        assertEquals(Arrays.asList("Attic", "Study"), rows(list).subList(1, 3));

        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(list).indexOf("Attic"), 0);
        shadowOf(dialog()).clickOnItem(1);
        // Confirms the delete prompt.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Storage is read directly to show that the delete was saved and not only removed from the
        // view.
        List<ComputerEntry> stored = new SavedComputersJSONSerializer(context).loadSavedComputers();
        assertEquals(1, stored.size());
        assertEquals("Study", stored.get(0).getName());
        assertEquals(Arrays.asList("Saved computers", "Study", "Add computer"), rows(list).subList(0, 3));
    }

    @Test
    public void discoveredComputerIsListedOnceAndRefreshSearchesAgain() throws Exception {
        // A real mDNS responder on loopback, with one http service and one sftp-ssh service,
        // stands in the network while ShadowNsdManager takes the app's discovery calls.
        JmDNS responder = JmDNS.create(InetAddress.getLoopbackAddress());
        responder.registerService(ServiceInfo.create("_http._tcp.local.", "A1B2C3", 8080, ""));
        responder.registerService(ServiceInfo.create("_sftp-ssh._tcp.local.", "Kitchen [a1:b2]", 22, ""));
        try {
            ActivityMain main = startMain();
            ShadowNsdManager nsd = Shadow.extract(context.getSystemService(NsdManager.class));
            // Waits until the app has started discovery for both service types; report() needs
            // those listeners.
            waitFor(() -> nsd.getDiscoveryListeners("_http._tcp") != null && nsd.getDiscoveryListeners("_sftp-ssh._tcp") != null);
            report(nsd, "_http._tcp", "A1B2C3");
            report(nsd, "_sftp-ssh._tcp", "Kitchen [a1:b2]");
            ListView list = main.findViewById(R.id.MainList);
            List<String> rows = rows(list);
            // Only one row for the machine sits under Found computers, and its text is "Kitchen "
            // with the bracketed part removed.
            assertEquals(Arrays.asList("Found computers", "Kitchen ", "Can't see my computer"),
                    rows.subList(rows.indexOf("Found computers"), rows.indexOf("Found computers") + 3));

            SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
            // Refresh clears the found rows at once, and then a new discovery for http must be
            // registered.
            assertEquals(-1, rows(list).indexOf("Kitchen "));
            waitFor(() -> nsd.getDiscoveryListeners("_http._tcp") != null);
        } finally {
            // Closes the responder even when an assertion fails, so it does not outlive the test.
            responder.close();
        }
    }

    /**
     * NsdManager finds the service and resolves it to this machine.
     */
    private static void report(ShadowNsdManager nsd, String type, String name) throws Exception {
        // First reports the service as found with only its name and type.
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        // The first discovery listener registered for the type receives it.
        nsd.getDiscoveryListeners(type).get(0).onServiceFound(info);
        // The loopback host is set before resolution is reported. get(0) requires that the app has
        // already asked to resolve this same info object.
        info.setHost(InetAddress.getByName("127.0.0.1"));
        nsd.getResolveListeners(info).get(0).onServiceResolved(info);
        // Runs the main looper so the app's handling of the resolved service has finished before
        // the rows are read.
        idle();
    }
}
