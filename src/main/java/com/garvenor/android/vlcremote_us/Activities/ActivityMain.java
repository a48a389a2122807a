/*
 * Runs the start screen: one list holds saved PCs, PCs found by a network search, and action rows,
 * and taps on it lead to pairing, setup help, settings, news or the remote screen. Search results
 * from PCSearcher arrive in startBonjour, are filtered, and are handed to handleDiscoveredPC on
 * the UI thread. That method matches each result by address, picks the better name and merges
 * entries that share a name. The public status callbacks (ipAddressSuccess, ipAddressError,
 * ipAddressOldVersion, noPassword, responseIsNotVLC) set flags on every list item whose PC matches
 * an IP, and redraw the list only when a flag really changed. onResume starts the scanning queue
 * and the search, and onPause stops the search; list items survive re-creation through the static
 * cachedItems.
 */
package com.garvenor.android.vlcremote_us.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Action;
import butterknife.BindDrawable;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;
import butterknife.ViewCollections;

import com.android.volley.VolleyError;
import com.garvenor.android.vlcremote_us.Adapters.MainListAdapter;
import com.garvenor.android.vlcremote_us.EditSavedComputer;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.Models.ListItem;
import com.garvenor.android.vlcremote_us.NotificationProvider;
import com.garvenor.android.vlcremote_us.Prefs;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.setup_instructions;
import com.garvenor.android.vlcremote_us.setup_instructions_tablet1;
import com.garvenor.android.vlcremote_us.utils.KtUtils;
import com.garvenor.android.vlcremote_us.utils.PCSearcher;
import com.garvenor.android.vlcremote_us.utils.Volley;
import com.garvenor.android.vlcremote_us.web_screen;
import com.sbstrm.appirater.Appirater;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends ActivitySuper {
    static final Action<ImageButton> ON_TOUCH = (button, index) -> button.setOnTouchListener((view, event) -> {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.drawable.button_halo);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            view.setBackgroundResource(0);
        }
        return false;
    });
    /**
     * Milliseconds after a pull-to-refresh before the spinner is forced off. This happens even
     * when no PC has answered; an earlier result turns it off sooner in handleDiscoveredPC.
     */
    private static final int PULL_TO_REFRESH_TIME = 3000;
    /**
     * Request code for the pairing screen; its result is read in onActivityResult.
     */
    private static final int REQUEST_PAIR = 0;
    /**
     * Request code for the edit-saved-PC screen; onActivityResult pairs it with
     * savedEditedComputerIndex.
     */
    private static final int EDITED_SAVEDPC = 1;
    /**
     * Cache for ScreenIsLarge: 0 means not yet read, 1 means not a tablet, 2 means tablet. It is
     * static, so the resource is read at most once per process.
     */
    private static int mDeviceIsTablet = 0;
    /**
     * Static copy of the adapter's items, filled in onSaveInstanceState and read in
     * onRestoreInstanceState. It outlives the activity instance, which is why onCreate clears it
     * on a fresh start.
     */
    private static ArrayList<ListItem> cachedItems;
    /**
     * PCs that isPCAlreadyDiscovered checks so that repeated search results are dropped before
     * reaching the UI thread. A pull-to-refresh replaces it with an empty list, and a restore
     * rebuilds it from the cached items.
     */
    public List<ComputerEntry> discoveredPCList;
    public MainListAdapter adapter;
    PCSearcher searcher;
    /**
     * Position in adapter.savedPCItems of the entry sent to the edit screen. onActivityResult
     * writes the edited entry back into that slot.
     */
    private int savedEditedComputerIndex;
    @BindString(R.string.app_name)
    String app_name;
    @BindString(R.string.ok)
    String ok;
    @BindString(R.string.cancel)
    String cancel;
    @BindString(R.string.no_internet)
    String no_internet;
    @BindString(R.string.are_you_sure)
    String are_you_sure;
    @BindString(R.string.yes)
    String yes;
    @BindString(R.string.no)
    String no;
    @BindString(R.string.cant_connect)
    String cant_connect;
    @BindString(R.string.no_sign_of_vlc)
    String err_no_vlc_response;
    @BindString(R.string.running_but_needs)
    String err_no_password;
    @BindString(R.string.old_version)
    String err_old_version;
    @BindString(R.string.err_no_internet)
    String err_no_internet;
    @BindString(R.string.dialog_title)
    String dialog_title;
    @BindString(R.string.login_wrong_password)
    String login_wrong_password;
    @BindString(R.string.wifi_off_ask_if_want_to_turn_on)
    String wifi_off_ask;
    @BindDrawable(android.R.drawable.ic_dialog_alert)
    Drawable ic_dialog_alert;
    @BindView(R.id.btnGetFullVersion)
    ImageButton btnGetFullVersion;
    @BindView(R.id.textGetFullVersion)
    TextView textGetFullVersion;
    @BindView(R.id.MainList)
    ListView list;
    @BindView(R.id.ImageButton02)
    ImageButton btnHelp;
    @BindView(R.id.ImageButton03)
    ImageButton btnNews;
    @BindView(R.id.ImageButton04)
    ImageButton btnSettings;
    @BindViews({R.id.ImageButton02, R.id.ImageButton03, R.id.ImageButton04})
    List<ImageButton> bottomButtons;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Returns true as soon as mobile data is connected; otherwise the answer comes from
     * IsWiFiConnected, which also records the Wi-Fi IP as a side effect.
     */
    private static boolean IsInternetConnected(Context _context) {
        ConnectivityManager connMgr = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return IsWiFiConnected(_context);
    }

    /**
     * Wi-Fi counts as connected only when the adapter is enabled, connection info exists, the
     * Wi-Fi network reports connected, and the SSID is non-empty. The first check failing in that
     * order returns false.
     */
    private static boolean IsWiFiConnected(Context ctx) {

        // This means we're running in an emulator, which has no wifi; only the mobile
        // data connection is checked there.
        if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)) {
            ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Past the emulator branch, a real device is assumed, so the Wi-Fi manager is consulted
        // directly.
        WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        // if wifi adapter is enabled, maybe it's on, maybe it's off (if user just changed the state
        // of the wifi adapter, but underlying wifi stack needs time to turn on)
        if (!wifiMgr.isWifiEnabled()) {
            return false;
        }

        WifiInfo winfo = wifiMgr.getConnectionInfo();
        if (winfo == null) {
            return false;
        }
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // An enabled adapter is not enough: the connectivity service must also report the Wi-Fi
        // network as connected.
        if (!mWifi.isConnected()) {
            return false;
        }
        String ssid = winfo.getSSID();
        // getIpAddress packs the address with the first octet in the lowest byte, so each octet is
        // taken by shifting and masking. For example, 0x0101A8C0 gives 192.168.1.1.
        if (ssid != null && ssid.length() > 0) {
            int ip = winfo.getIpAddress();
            String formatted_ip = String.format("%d.%d.%d.%d",
                    (ip & 0xff),
                    (ip >>> 8 & 0xff),
                    (ip >>> 16 & 0xff),
                    (ip >>> 24 & 0xff));
            // Stores the dotted address under "wifi_ip", so a successful connectivity check also
            // updates this preference.
            Prefs.setStringPref(ctx, "wifi_ip", formatted_ip);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The KFTT model always answers false. Any other device uses the isTablet boolean resource,
     * resolved once and cached in mDeviceIsTablet.
     */
    private static boolean ScreenIsLarge(Context ctx) {
        if (Build.MODEL.equalsIgnoreCase("KFTT")) {
            return false;                // KFTT is always treated as not large
        }
        // Reads the resource only on the first call, mapping true to 2 and false to 1 so that 0
        // can keep meaning "not read yet".
        if (mDeviceIsTablet == 0) {
            mDeviceIsTablet = ctx.getResources().getBoolean(R.bool.isTablet) ? 2 : 1;
        }

        return (mDeviceIsTablet == 2);
    }

    /**
     * Asks for confirmation before removing a saved PC. The are_you_sure text is a format string
     * that receives the PC's name; Yes deletes through the adapter, and No does nothing.
     */
    private void AskAboutDeletingComputer(final ComputerEntry pcEntry) {
        AlertDialog.Builder askBuild = new AlertDialog.Builder(this);
        askBuild.setTitle(String.format(are_you_sure, pcEntry.getName()));
        askBuild.setIcon(ic_dialog_alert);
        askBuild.setPositiveButton(yes, (dialog, whichButton) -> adapter.deleteSaved(pcEntry));
        askBuild.setNegativeButton(no, (dialog, whichButton) -> {
        });
        askBuild.create();
        askBuild.show();
    }

    /**
     * Finds the entry's slot by reference equality, not equals(). If several slots match, the last
     * one wins; if none match, the index stays 0. It then opens the edit screen with the entry
     * passed as an extra.
     */
    private void EditSavedComputer(ComputerEntry pcEntry) {
        savedEditedComputerIndex = 0;
        for (int i = 0; i < adapter.savedPCItems.size(); i++) {
            if (adapter.savedPCItems.get(i).pc == pcEntry) {
                savedEditedComputerIndex = i;
            }
        }
        Intent intent = new Intent(this, EditSavedComputer.class);
        intent.putExtra("savedPcItem", pcEntry);
        // The edited entry returns through onActivityResult under EDITED_SAVEDPC.
        startActivityForResult(intent, EDITED_SAVEDPC);
    }

    /**
     * Cuts the name at the first '[' only when that bracket sits past index 2, and keeps any space
     * before it. "Office [ab]" becomes "Office ", while "AB[x]" (bracket at index 2) is returned
     * unchanged.
     */
    private String ImprovedName(String pcName) {
        int bracketPos = pcName.indexOf("[");
        if (bracketPos > 2) {
            return pcName.substring(0, bracketPos);
        } else {
            return pcName;
        }
    }

    /**
     * Shows an alert whose OK button leads to the setup instructions unless the skipFirstPage
     * preference is set. On tablets the instructions appear as a dialog fragment; elsewhere they
     * open as an activity.
     */
    private void MyAlertAndGotoSetupInstructions(final Context ctx, String msg, final String title) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, (dialog, which) -> {
                    if (!Prefs.getBooleanPref(ctx, "skipFirstPage", false)) {
                        if (checkScreenSizeTablet()) {
                            setup_instructions_tablet1 frag1 = new setup_instructions_tablet1();
                            frag1.show(getFragmentManager(), "setup_instructions_tablet1");
                        } else {
                            Intent intent = new Intent(ctx, setup_instructions.class);
                            startActivity(intent);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Offers to switch Wi-Fi on when it is off. Choosing Yes calls setWifiEnabled(true) directly.
     */
    private void OpenWiFiIfOff() {
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // don't offer to turn wi-fi on while the phone is sharing wi-fi
        // or when running in an emulator
        if (!"google_sdk".equals(Build.PRODUCT) && !"sdk".equals(Build.PRODUCT)
                && !isSharingWiFi(wifiManager)) {
            if (!wifiManager.isWifiEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(wifi_off_ask);
                builder.setIcon(ic_dialog_alert);
                builder.setPositiveButton(yes, (dialog, whichButton) -> wifiManager.setWifiEnabled(true));
                builder.setNegativeButton(no, (dialog, whichButton) -> {
                });
                builder.create();
                builder.show();
            }
        }
    }

    /**
     * Chooses between the current name of a matched PC and a newly reported one. An empty new name
     * keeps the old; a missing old name takes the new; a case-insensitive match keeps the old; an
     * all-hex old name gives way to a non-hex new one. Otherwise a new name longer than 3
     * characters wins if it is shorter. For example, old "LivingRoomDesktop" with new "Den [x]"
     * gives "Den ", since 4 > 3 and 17 > 4.
     */
    private String UpdateNameIfBetter(String sBonjourName, String sOldBonjourName) {
        String sNewBonjourName = ImprovedName(sBonjourName); // strip any bracketed suffix
        if (sNewBonjourName.length() == 0)
            return sOldBonjourName;

        if ((sOldBonjourName == null) || (sOldBonjourName.length() == 0))
            return sNewBonjourName;
        // Keeping the old spelling here means handleDiscoveredPC sees no change and skips a
        // redraw.
        if (sNewBonjourName.equalsIgnoreCase(sOldBonjourName))
            return sOldBonjourName;
        if (looksHexadecimal(sOldBonjourName) && !looksHexadecimal(sNewBonjourName))
            return sNewBonjourName;

        // A new name of 3 characters or fewer never replaces an old one, even if it is shorter.
        if ((sNewBonjourName.length() > 3) && (sOldBonjourName.length() > sNewBonjourName.length()))
            return sNewBonjourName;
        else
            return sOldBonjourName;
    }

    /**
     * Add a desktop icon for the app.
     */
    private void addShortcutIcon() {
        // define what to do when the user uses the icon
        Intent shortcutIntent = new Intent(this, ActivityMain.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        // define the new shortCutIntent
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app_name);
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Sends the install-shortcut broadcast that listening launchers act on. onCreate calls
        // this only while the isAppInstalled preference is still false.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intent);
    }

    /**
     * Opens the troubleshooting page in web_screen, passing its address through the "extraurl"
     * extra; handleHelp opens the same page.
     */
    private void handleCantSee() {
        Intent intent = new Intent(this, web_screen.class);
        intent.putExtra("extraurl", "https://wiki.remote-app.example/wiki/troubleshooting");
        startActivity(intent);
    }

    /**
     * Merges one search result into the discovered list. Any result, even a null one, first stops
     * a running refresh spinner. Null input or a missing adapter then ends the call.
     */
    private void handleDiscoveredPC(ComputerEntry pc, String serviceType) {
        if ((swipeRefreshLayout != null) && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (pc == null) {
            return;
        }
        if (adapter == null)
            return;

        boolean changedSomething;

        // does it match an existing discovered PC address?
        ArrayList<ComputerEntry> matchingArray = matchingComputersFor(pc);
        // With no PC matching any of its addresses, the result is added as a new entry.
        // changedSomething stays false here, so updateDiscoveredPCs runs later only if the merge
        // below removes a duplicate.
        if (matchingArray.size() == 0) {        // 0 matching pc: this is new pc, add to list
            changedSomething = false;
            adapter.addFoundComputer(pc);
        } else {                                    // 1 or more, update name
            changedSomething = false;
            for (ComputerEntry matchingPC : matchingArray) {
                String sOldName = matchingPC.name;

                // Every matched PC may be renamed. For example, a matched entry named "A1B2C3"
                // reported again as "Kitchen-PC" takes the new name, because the old one is all
                // hex.
                matchingPC.name = UpdateNameIfBetter(pc.name, matchingPC.name);
                if (!sOldName.equals(matchingPC.name)) {
                    changedSomething = true;
                }
            }
        }

        // if two discovered PCs have the same name, merge their addresses and remove the duplicate.
        boolean foundDup = (adapter.discoveredPCItems.size() > 1);
        while (foundDup) {
            foundDup = false;
            for (int i = 0; i < adapter.discoveredPCItems.size() - 1; i++) {
                ComputerEntry pc1 = adapter.discoveredPCItems.get(i).pc;
                for (int j = i + 1; j < adapter.discoveredPCItems.size(); j++) {
                    ComputerEntry pc2 = adapter.discoveredPCItems.get(j).pc;
                    if (pc1.name.equalsIgnoreCase(pc2.name)) {
                        foundDup = true;
                        for (int ii = 0; ii < pc2.getNetworks().size(); ii++) {
                            String sAddress = pc2.getNetworks().get(ii);
                            if (!pc1.getNetworks().contains(sAddress)) {
                                pc1.getNetworks().add(sAddress);
                            }
                        }
                        adapter.discoveredPCItems.remove(j);
                        changedSomething = true;
                        break;
                    }
                }
                if (foundDup) {
                    break;
                }
            }
        }

        // Update the listview for new PC, modified name, etc.
        if (changedSomething) {
            // The list is refreshed only after a rename or a merge.
            adapter.updateDiscoveredPCs();
        }
    }

    private void handleHelp() {
        Intent intent = new Intent(this, web_screen.class);
        intent.putExtra("extraurl", "https://wiki.remote-app.example/wiki/troubleshooting");
        startActivity(intent);
    }

    /**
     * For a computer row the checks run in order: password missing, old version, reachable, wrong
     * password, and finally "no VLC response" for anything else. Only a reachable PC whose
     * wrongPassword flag is clear opens the remote directly.
     */
    private void handleListItemClick(int position) {
        ListItem item = adapter.getItem(position);
        switch (item.type) {
            case BUTTON_ADD:
                startActivityForResult(new Intent(this, ActivityPairing.class), REQUEST_PAIR);
                break;
            case BUTTON_INSTRUCTIONS:
                if (checkScreenSizeTablet()) {
                    setup_instructions_tablet1 frag1 = new setup_instructions_tablet1();
                    frag1.show(getFragmentManager(), "setup_instructions_tablet1");
                } else {
                    Intent intent = new Intent(this, setup_instructions.class);
                    startActivity(intent);
                }
                break;
            case BUTTON_CANTSEE:
                handleCantSee();
                break;
            case BUTTON_HELP:
                handleHelp();
                break;
            case BUTTON_SETTINGS:
                handleSettings();
                break;
            case BUTTON_NEWS:
                handleNews();
                break;
            case COMPUTER:
                if (item.isVLCAvailable() && item.noPassword) {
                    myAlert(this, err_no_password, cant_connect);
                } else if (item.isVLCAvailable() && item.oldVersion) {
                    myAlert(this, err_old_version, cant_connect);
                } else if (item.isVLCAvailable() && !item.wrongPassword) {
                    handleOpenRemote(item.pc);
                } else if (item.isVLCAvailable() && item.wrongPassword) {
                    handleLogin(this, item);
                } else {
                    myAlert(this, err_no_vlc_response, cant_connect);
                }
                break;
        }
    }

    /**
     * Asks for a password and tests it with Volley.checkVLCConnection before opening the remote.
     * On failure the login-error alert is shown instead.
     */
    private void handleLogin(final Context ctx, ListItem item) {
        final ComputerEntry pc = item.pc;
        View viewOptions = getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText editPassword = viewOptions.findViewById(R.id.dialog_editPassword);
        final CheckBox boxSave = viewOptions.findViewById(R.id.dialog_boxSave);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(viewOptions);
        alertDialogBuilder.setTitle(dialog_title + " " + pc.getName());
        alertDialogBuilder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // The typed password is stored on the entry before the check runs, so the entry
                // keeps it even when the check fails.
                pc.setPassword(editPassword.getText().toString());
                Volley.checkVLCConnection(ctx, pc, new ResponseListener() {
                    @Override
                    public void onError(VolleyError e) {
                        myAlert(ctx, login_wrong_password, cant_connect);
                    }

                    @Override
                    public void onSuccess(String response) {
                        // isV3 is set when the response contains the marker text, compared in
                        // lower case.
                        pc.isV3 = response.toLowerCase().contains("Vetinari".toLowerCase());
                        // The PC is added to the saved list only after a successful check, and
                        // only when the save box is ticked.
                        if (boxSave.isChecked()) {
                            adapter.addSavedComputer(pc);
                        }
                        handleOpenRemote(item.pc);
                    }
                });
            }
        });
        alertDialogBuilder.setNegativeButton(cancel, (dialog, which) -> {
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Positions at or beyond 4 plus the number of saved PCs return false without reading the item.
     * Any computer row below that returns true and consumes the press, but options are shown only
     * for saved PCs.
     */
    private boolean handleLongClick(int position) {
        if (position >= 4 + adapter.savedPCItems.size()) {
            return false;
        }

        ListItem item = adapter.getItem(position);

        if (item.type == ListItem.ListItemType.COMPUTER && item.pc != null) {
            if (adapter.isSaved(item.pc)) {
                savedComputerOptions(item.pc);
            }
            return true;
        }

        return false;
    }

    private void handleNews() {
        Intent intent = new Intent(this, ActivityNews.class);
        startActivity(intent);
    }

    /**
     * Stops the scanning request queue, which onResume starts again. When no address has been
     * chosen, the first network address is used. The entry goes to ActivityRemote as a JSON
     * string; if toJSON throws, nothing opens and no message is shown.
     */
    private void handleOpenRemote(ComputerEntry pc) {
        Volley.stopScanningRequestQueue();
        try {
            if (pc.address == null)
                pc.address = pc.getNetworks().get(0);
            Intent intent = new Intent(this, ActivityRemote.class);
            intent.putExtra("com.garvenor.android.vlcremote_us.Activities.ActivityRemote.EXTRA_JSON",
                    pc.toJSON().toString());
            startActivity(intent);
            Appirater.significantEvent(this);
        } catch (JSONException e) {
        }
    }

    private void handleSettings() {
        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
    }

    /**
     * Uses ComputerEntry.equals against each PC already recorded. A null list counts as "not
     * discovered".
     */
    private boolean isPCAlreadyDiscovered(ComputerEntry pc) {
        if (discoveredPCList == null) {
            return false;
        }

        for (ComputerEntry i : discoveredPCList) {
            if (i.equals(pc))
                return true;
        }

        return false;
    }

    /**
     * Uses reflection to find out whether the phone is sharing wi-fi as a hotspot.
     */
    public static boolean isSharingWiFi(WifiManager manager) {
        try {
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            // getDeclaredMethod finds the method even when it is not public, and setAccessible
            // allows the call in that case.
            method.setAccessible(true);
            return (Boolean) method.invoke(manager);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Example: "00A1ff" returns true, while "PC-01" returns false at the '-'. Null and empty
     * strings return false.
     */
    private boolean looksHexadecimal(String _string) {
        // true if the string is non-empty and made only of hex digits
        if (_string == null || _string.length() == 0) {
            return false;
        }
        boolean foundNonHex;
        for (int i = 0; i < _string.length(); i++) {
            char c = _string.charAt(i);
            foundNonHex = (!(c >= '0' && c <= '9'));
            foundNonHex = foundNonHex && !(c >= 'A' && c <= 'F');
            foundNonHex = foundNonHex && !(c >= 'a' && c <= 'f');
            if (foundNonHex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the PC matched by each of the entry's addresses, skipping repeats.
     * matchingComputerForIp returns only the first match per address, discovered PCs first.
     */
    private ArrayList<ComputerEntry> matchingComputersFor(ComputerEntry _computerEntry) {
        ArrayList<ComputerEntry> matches = new ArrayList<>();
        for (String ipAddress : _computerEntry.getNetworks()) {
            ComputerEntry pcFound = matchingComputerForIp(ipAddress);
            if ((pcFound != null) && !matches.contains(pcFound)) {
                matches.add(pcFound);
            }
        }
        return matches;
    }

    /**
     * ctx must be an Activity, or the cast throws. No dialog is shown for a finishing activity,
     * since showing a dialog on a window that is going away can throw.
     */
    private void myAlert(Context ctx, String msg, String title) {
        if (((Activity) ctx).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, (dialog, which) -> {
                })
                .create()
                .show();
    }

    /**
     * The two options follow the order of the main_saved_dialog array: index 0 edits, index 1 asks
     * to delete, and any other index is ignored.
     */
    private void savedComputerOptions(final ComputerEntry pc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(pc.getName())
                .setItems(R.array.main_saved_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                EditSavedComputer(pc);
                                break;
                            case 1:
                                AskAboutDeletingComputer(pc);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Stops any running search first, so the new listener does not run alongside an old one. The
     * list of already-discovered PCs is created if missing.
     */
    private void startBonjour() {
        searcher.stopSearching();
        if (discoveredPCList == null) {
            discoveredPCList = new ArrayList<>();
        }
        searcher.startSearching((pc, serviceType, addresses) -> {
            // if pc is already in discoveredPCList, do not process it further
            if (isPCAlreadyDiscovered(pc))
                return;

            // Results can arrive off the main thread, so the adapter and view changes in
            // handleDiscoveredPC are posted to the UI thread.
            runOnUiThread(() -> handleDiscoveredPC(pc, serviceType));
        });
    }

    /**
     * Opens the purchase address in any app that can view it. If no app can, the
     * ActivityNotFoundException is logged and nothing else happens.
     */
    @OnClick(R.id.btnGetFullVersion)
    public void btnGetFullVersion(View v) {
        try {
            String sUrl = getUrlForBuyFullVersion();
            Uri uri = Uri.parse(sUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.ImageButton02)
    public void btnHelp(View v) {
        handleHelp();
    }

    @OnClick(R.id.ImageButton03)
    public void btnNews(View v) {
        handleNews();
    }

    @OnClick(R.id.ImageButton04)
    public void btnSettings(View v) {
        handleSettings();
    }

    /**
     * Marks every matching PC as a VLC error. The same wrong_password value goes into both
     * wrongPassword and vlcAvailable, and the notVLC, noPassword and oldVersion flags are cleared.
     * A redraw is posted only when some flag really differed.
     */
    public synchronized void ipAddressError(String address, boolean wrong_password) {
        boolean changedSomething = false;
        ArrayList<ComputerEntry> matchArray = matchingComputersForIp(address);
        for (final ComputerEntry entry : matchArray) {
            // allPCItems is fetched anew for each matched PC, and items are matched to PCs by
            // reference.
            final List<ListItem> allPCItems = adapter.allPCItems();
            for (ListItem item : allPCItems) {
                if (item.pc == entry) {
                    if (item.notVLC || (item.wrongPassword != wrong_password)
                            || (item.vlcAvailable != wrong_password)
                            || item.noPassword || item.oldVersion)
                        changedSomething = true;
                    item.notVLC = false;
                    item.wrongPassword = wrong_password;
                    item.vlcAvailable = wrong_password;
                    item.noPassword = false;
                    item.oldVersion = false;
                }
            }
        }

        if (changedSomething) {
            // The redraw is posted to the UI thread, so this callback can be called from a
            // background thread.
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Records that the PC at this address runs an old version. It pins that address as the entry's
     * current one, and leaves the item flagged available, not-VLC cleared, and old version set.
     */
    public void ipAddressOldVersion(String address) {
        boolean changedSomething = false;
        ArrayList<ComputerEntry> matchArray = matchingComputersForIp(address);

        for (ComputerEntry entry : matchArray) {
            entry.setAddress(address);

            for (ListItem item : adapter.allPCItems()) {
                if (item.pc == entry) {
                    if (item.notVLC || !item.oldVersion || item.wrongPassword || !item.vlcAvailable) {
                        changedSomething = true;
                    }
                    item.noPassword = false;
                    item.wrongPassword = false;
                    item.vlcAvailable = true;
                    item.oldVersion = true;
                    item.notVLC = false;
                }
            }
        }

        if (changedSomething) {
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Records a working connection. It pins the address, applies the fixed default password when
     * using_default_password is true, and clears every error flag. isV3 is updated only for
     * entries that have a list item.
     */
    public void ipAddressSuccess(String address, boolean using_default_password, boolean is_v3_plus) {
        boolean changedSomething = false;
        for (ComputerEntry entry : matchingComputersForIp(address)) {
            entry.setAddress(address);

            if (using_default_password) {
                entry.setPassword("vlcremote");
            }
            for (ListItem item : adapter.allPCItems()) {
                if (item.pc == entry) {
                    if (item.notVLC || item.noPassword
                            || item.wrongPassword
                            || !item.vlcAvailable
                            || item.oldVersion)
                        changedSomething = true;
                    item.vlcAvailable = true;
                    item.wrongPassword = false;
                    item.oldVersion = false;
                    item.noPassword = false;
                    item.notVLC = false;
                    entry.isV3 = is_v3_plus;
                }
            }
        }

        if (changedSomething) {
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    @OnItemClick(R.id.MainList)
    public void list(AdapterView<?> parent, View v, int position, long id) {
        handleListItemClick(position);
    }

    @OnItemLongClick(R.id.MainList)
    public boolean listLong(AdapterView<?> parent, View view, int position, long id) {
        return handleLongClick(position);
    }

    /**
     * Returns the first PC that lists the address among its networks or uses it as its current
     * address, searching discovered PCs before saved ones. It iterates over snapshot copies, so
     * edits to the adapter's lists during the loop do not affect it.
     */
    ComputerEntry matchingComputerForIp(String sIpAddress) {
        // try discovered pc's first
        ArrayList<ListItem> allDiscoveredComputerItems = new ArrayList<>(adapter.discoveredPCItems);
        for (ListItem item : allDiscoveredComputerItems) {
            if (item.pc.getNetworks().contains(sIpAddress)) {
                return item.pc;
            }
            if (item.pc.getAddress() != null && item.pc.getAddress().equals(sIpAddress)) {
                return item.pc;
            }
        }

        // then try saved pc's
        ArrayList<ListItem> allSavedComputerItems = new ArrayList<>(adapter.savedPCItems);
        for (ListItem item : allSavedComputerItems) {
            if (item.pc.getNetworks().contains(sIpAddress)) {
                return item.pc;
            }
            if (item.pc.getAddress() != null && item.pc.getAddress().equals(sIpAddress)) {
                return item.pc;
            }
        }

        return null;
    }

    /**
     * Unlike matchingComputerForIp, this collects every match. A host present as both a discovered
     * and a saved entry is therefore returned twice, once per entry, and both get their status
     * updated.
     */
    ArrayList<ComputerEntry> matchingComputersForIp(String ip) {
        ArrayList<ComputerEntry> allMatchingComputers = new ArrayList<>();

        // try discovered pc's first
        ArrayList<ListItem> allDiscoveredComputerItems = new ArrayList<>(adapter.discoveredPCItems);
        for (ListItem item : allDiscoveredComputerItems) {
            if (item.pc.getNetworks().contains(ip)) {
                allMatchingComputers.add(item.pc);
            } else if (item.pc.getAddress() != null && item.pc.getAddress().equals(ip)) {
                allMatchingComputers.add(item.pc);
            }
        }

        // then try saved pc's
        ArrayList<ListItem> allSavedComputerItems = new ArrayList<>(adapter.savedPCItems);
        for (ListItem item : allSavedComputerItems) {
            if (item.pc.getNetworks().contains(ip)) {
                allMatchingComputers.add(item.pc);
            } else if (item.pc.getAddress() != null && item.pc.getAddress().equals(ip)) {
                allMatchingComputers.add(item.pc);
            }
        }

        return allMatchingComputers;
    }

    /**
     * Marks every matching PC as running VLC without a password set, and pins the address. The
     * noPassword flag then makes handleListItemClick show the no-password alert.
     */
    public synchronized void noPassword(String ip) {
        boolean changedSomething = false;

        ArrayList<ComputerEntry> matchArray = matchingComputersForIp(ip);

        for (ComputerEntry entry : matchArray) {
            entry.setAddress(ip);

            for (ListItem item : adapter.allPCItems()) {
                if (item.pc == entry) {
                    if (item.notVLC || !item.noPassword || item.wrongPassword
                            || !item.vlcAvailable || item.oldVersion) {
                        changedSomething = true;
                    }
                    item.notVLC = false;
                    item.noPassword = true;
                    item.wrongPassword = false;
                    item.vlcAvailable = true;
                    item.oldVersion = false;
                }
            }
        }

        if (changedSomething) {
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }


    /**
     * A successful pairing returns the new PC as JSON, which is added to the saved list; malformed
     * JSON is only logged. An edit replaces the slot recorded in savedEditedComputerIndex. A
     * cancelled result, or one without data, changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PAIR:
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        String msg = data.getStringExtra("ComputerEntryJson");
                        JSONObject json = new JSONObject(msg);
                        ComputerEntry saved = new ComputerEntry(json);
                        adapter.addSavedComputer(saved);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case EDITED_SAVEDPC:
                if (resultCode == RESULT_OK && data != null) {
                    ComputerEntry newPc = (ComputerEntry) data.getSerializableExtra("newSavedPc");
                    adapter.savedPCItems.set(savedEditedComputerIndex, new ListItem(newPc, true));
                    adapter.updateSavedPCs();
                }
                break;
        }
    }

    /**
     * Re-applies sensor-driven orientation on every configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searcher = PCSearcher.getSearcher(this);
        // The static cache is cleared on a fresh start; after a re-creation onRestoreInstanceState
        // reads it.
        if (savedInstanceState == null) {
            // On a fresh start the static cache is cleared, so onRestoreInstanceState cannot
            // restore items left over from an earlier instance.
            cachedItems = null;
        }
        // The title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // The shortcut is added only while isAppInstalled is false. The flag is then set
            // regardless of the outcome, so at most one attempt passes this check.
            if (!prefs.getBoolean("isAppInstalled", false)) {
                addShortcutIcon();
            }
        } catch (Resources.NotFoundException ex) {
        }

        //Mark the app as installed
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAppInstalled", true);
        editor.apply();

        setContentView(R.layout.main);
        // Binding must follow setContentView, because it looks up the views and strings annotated
        // above.
        ButterKnife.bind(this);

        // initialize appirator
        Appirater.appName = getResources().getString(R.string.vlc_remote);
        Appirater.appLaunched(this);

        // show a halo behind the bottom buttons while they are pressed
        ViewCollections.run(bottomButtons, ON_TOUCH);

        // When paid, both the button and its text are hidden; otherwise both are shown.
        btnGetFullVersion.setVisibility(isPaid() ? View.GONE : View.VISIBLE);
        textGetFullVersion.setVisibility(!isPaid() ? View.VISIBLE : View.GONE);

        adapter = new MainListAdapter(this);

        list.setAdapter(adapter);

        // The Wi-Fi offer is shown before the internet check, so both dialogs can appear together.
        OpenWiFiIfOff();

        // check for internet, if not, alert that there's no internet.
        if (!IsInternetConnected(this)) {
            // Without a connection, onCreate returns here. The refresh listener and the status-bar
            // colour below are then never set for this instance.
            MyAlertAndGotoSetupInstructions(this, err_no_internet, no_internet);
            return;
        }
        if (!Prefs.getBooleanPref(this, "skipFirstPage", false)) {
            // internet is present and the user has not unchecked the help box
            if (checkScreenSizeTablet()) {
                setup_instructions_tablet1 frag1 = new setup_instructions_tablet1();
                frag1.show(getFragmentManager(), "setup_instructions_tablet1");
            } else {
                Intent intent = new Intent(this, setup_instructions.class);
                startActivity(intent);
            }
        }

        // A pull-to-refresh empties both discovered lists and restarts the search. The spinner
        // goes off when the first result arrives or after PULL_TO_REFRESH_TIME (3000 ms),
        // whichever comes first.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);

            discoveredPCList = new ArrayList<>();
            adapter.resetDiscoveredPCs();
            startBonjour();

            Handler handler = new Handler();
            if (swipeRefreshLayout != null) {
                handler.postDelayed(() -> runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false)), PULL_TO_REFRESH_TIME);
            }
        });

        KtUtils.Companion.setStatusBarColor(getWindow(), getResources().getColor(R.color.solid_black));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Settings:
                Intent intent = new Intent(this, ActivitySettings.class);
                startActivity(intent);
                return true;
        }
        return false;
    }

    /**
     * The search is stopped on pause and started again in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        PCSearcher.getSearcher(this).stopSearching();
    }

    /**
     * The menu is cleared and re-inflated each time it is prepared, so entries do not pile up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Refills the adapter from the static cache and rebuilds discoveredPCList from its computer
     * rows, so those PCs are filtered out of the next search. It then gives the searcher this
     * instance's context.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (cachedItems != null) {
            adapter.items = new ArrayList<>();
            adapter.items.addAll(cachedItems);
            discoveredPCList = new ArrayList<>();
            for (ListItem cachedItem : cachedItems) {
                if (cachedItem.isComputer() && (cachedItem.pc != null))
                    discoveredPCList.add(cachedItem.pc);
            }
            adapter.notifyDataSetChanged();
        }

        PCSearcher.renewSearcherWithContext(this);
    }

    /**
     * Dismisses any notification and restarts the scanning queue stopped by handleOpenRemote. It
     * refreshes the news icon, then renews the searcher and starts a search.
     */
    @Override
    public void onResume() {
        super.onResume();
        NotificationProvider.dismissNotification();

        Volley.startScanningRequestQueue();

        // Large screens show the news state on ImageView03 when that view exists; otherwise it
        // goes on the news button.
        if (ScreenIsLarge(this) && (findViewById(R.id.ImageView03) != null)) {
            findViewById(R.id.ImageView03).setBackgroundResource(hasNews() ? R.drawable.news_with_new : R.drawable.news);
        } else {
            btnNews.setImageResource(hasNews() ? R.drawable.news_with_new : R.drawable.news);
        }

        // make sure we renew the Searcher for latest context.
        PCSearcher.renewSearcherWithContext(this);
        startBonjour();
    }

    /**
     * Snapshots the adapter's items into the static cache, to be read back by
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        cachedItems = new ArrayList<>();
        cachedItems.addAll(adapter.items);
    }

    /**
     * Sets only the notVLC flag on matching items and pins the address; the other status flags
     * keep their values. A redraw happens only when an item was not already flagged.
     */
    public void responseIsNotVLC(String ip) {
        boolean changedSomething = false;

        ArrayList<ComputerEntry> matchArray = matchingComputersForIp(ip);

        for (ComputerEntry entry : matchArray) {
            entry.setAddress(ip);

            for (ListItem item : adapter.allPCItems()) {
                if (item.pc == entry) {
                    if (!item.notVLC) {
                        changedSomething = true;
                    }
                    item.notVLC = true;
                }
            }
        }

        if (changedSomething) {
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }
}
