/*
 * Covers the screens reached from ActivityMain: pairing, the setup request, news, settings, help
 * and upgrade. Each next activity is started by hand from the intent that nextActivity() returns,
 * and the test checks what it stores, shows or sends. The setup request is checked in the log that
 * the vendor services write. Web pages are checked through opens(), which asserts the intent
 * targets web_screen, starts it and reads the URL its WebView last loaded.
 */
package com.garvenor.android.vlcremote_us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvenor.android.vlcremote_us.Activities.ActivityMain;
import com.garvenor.android.vlcremote_us.Activities.ActivityNews;
import com.garvenor.android.vlcremote_us.Activities.ActivityPairing;
import com.garvenor.android.vlcremote_us.Activities.ActivitySettings;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.Serializers.SavedComputersJSONSerializer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The screens that the computer list opens, with the vendor services' replacement.
 */
public class ScreensTest extends AppTest {

    /**
     * The screen's content view holds the WebView as its first child, and the shadow returns the
     * last URL loaded into it.
     */
    private static String shownUrl(Activity screen) {
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Fails unless the intent targets web_screen, so a page opened any other way is caught here.
     */
    private String opens(Intent intent) {
        assertEquals(web_screen.class.getName(), intent.getComponent().getClassName());
        return shownUrl(start(web_screen.class, intent));
    }

    @Test
    public void pairingCodeAddsTheRegisteredComputer() throws Exception {
        ActivityMain main = startMain();
        tapRow(main.findViewById(R.id.MainList), "Add computer");
        Intent request = nextActivity();
        ActivityPairing pairing = start(ActivityPairing.class, request);
        EditText code = pairing.findViewById(R.id.EditCode);

        // An unknown code shows the pairing_code_unknown toast and keeps the screen open.
        code.setText("000000");
        pairing.findViewById(R.id.btnPair).performClick();
        waitFor(() -> context.getString(R.string.pairing_code_unknown).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pairing.isFinishing());

        // A registered code finishes the screen. Pairing was started apart from main, so its
        // result is handed to main with receiveResult.
        code.setText("482913");
        pairing.findViewById(R.id.btnPair).performClick();
        waitFor(pairing::isFinishing);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(pairing).getResultIntent());
        // Row 1 of the list is the new computer, and the saved list holds its address.
        assertEquals("Desk", rows(main.findViewById(R.id.MainList)).get(1));
        List<ComputerEntry> saved = new SavedComputersJSONSerializer(context).loadSavedComputers();
        assertEquals("localhost:8080", saved.get(0).getAddress());
    }

    @Test
    public void setupRequestIsSentForAValidAddressOnly() throws Exception {
        Path log = Paths.get("target/setup-requests.log");
        // Files.write with no options truncates the log, so the line count below covers only this
        // test's requests.
        Files.write(log, new byte[0]);
        setup_instructions first = start(setup_instructions.class, new Intent(context, setup_instructions.class));
        first.findViewById(R.id.btnSend).performClick();
        setup_instructions1 screen = start(setup_instructions1.class, nextActivity());
        EditText email = screen.findViewById(R.id.EditEmail);

        // An address without "@" gets the it_doesnt dialog. The single logged line checked below
        // shows it sent nothing.
        email.setText("someone.example.org");
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals(context.getString(R.string.it_doesnt), shadowOf(dialog()).getMessage());

        email.setText("someone@example.org");
        screen.findViewById(R.id.btnSend).performClick();
        // The valid address is logged once with the app name and e-mail. Confirming the
        // setup_details dialog finishes the screen.
        waitFor(() -> context.getString(R.string.setup_details).equals(shadowOf(dialog()).getMessage()));
        String recorded = new String(Files.readAllBytes(log));
        assertEquals(1, recorded.split("\n").length);
        assertTrue(recorded, recorded.contains("application=vlc-android-paid") && recorded.contains("email=someone@example.org"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newsIsListedOpenedAndMarkedRead() {
        ActivityMain main = startMain();
        ImageButton news = main.findViewById(R.id.ImageButton03);
        // news_with_new marks unread news. After the news screen has been used, a new main screen
        // shows the plain news drawable.
        assertEquals(R.drawable.news_with_new, shadowOf(news.getDrawable()).getCreatedFromResId());
        news.performClick();
        ActivityNews screen = start(ActivityNews.class, nextActivity());
        ListView list = screen.findViewById(R.id.NewsList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Smart seek steps from 10 s to 5 min", "Two skins for the widget"), rows(list));

        tapRow(list, "Two skins for the widget");
        // A news row opens its link in web_screen.
        assertEquals("https://blog.vendor.example/2026/11/widget-skins", opens(nextActivity()));

        // Refresh counts as done once the list holds a different adapter object, compared by
        // identity.
        ListAdapter before = list.getAdapter();
        screen.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> list.getAdapter() != before);

        ActivityMain again = startMain();
        ImageButton read = again.findViewById(R.id.ImageButton03);
        assertEquals(R.drawable.news, shadowOf(read.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsRowsStoreTheirChoicesAndOpenTheirPages() {
        ActivityMain main = startMain();
        tapRow(main.findViewById(R.id.MainList), "Settings");
        Intent intent = nextActivity();
        assertEquals(ActivitySettings.class.getName(), intent.getComponent().getClassName());
        ActivitySettings settings = start(ActivitySettings.class, intent);
        ListView list = settings.findViewById(R.id.preferencesList);

        // Each checkbox row flips its preference on a tap, from the false default to true.
        tapRow(list, "Allow playing folders");
        assertTrue(Prefs.getBooleanPref(context, "allowPlayingFolders", false));
        tapRow(list, "Keep screen on");
        assertTrue(Prefs.getBooleanPref(context, "keepScreenOn", false));

        tapRow(list, "Skip distance");
        // Picking Smart seek stores Prefs.SMART_SEEK in place of the default of 30 and closes the
        // list screen.
        SelectSkipDistanceList distances = start(SelectSkipDistanceList.class, nextActivity());
        tapRow((ListView) ((ViewGroup) distances.findViewById(android.R.id.content)).getChildAt(0), "Smart seek");
        assertEquals(Prefs.SMART_SEEK, Prefs.getIntPref(context, Prefs.SKIP_DISTANCE, 30));
        assertTrue(distances.isFinishing());

        tapRow(list, "Widget skin");
        // Item 0 of the skin dialog stores "Black".
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Black", Prefs.getWidgetSkin(context));

        tapRow(list, "Privacy policy");
        assertEquals("https://vendor.example/privacy", opens(nextActivity()));
        tapRow(list, "E-mail feedback");
        // Feedback leaves the app with an ACTION_SENDTO intent.
        assertEquals(Intent.ACTION_SENDTO, nextActivity().getAction());
    }

    @Test
    public void helpCantSeeShortcutAndUpgradeScreen() {
        ActivityMain main = startMain();
        // Starting main broadcasts the launcher's INSTALL_SHORTCUT action.
        assertTrue(shadowOf(main).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
        // The help button and the "Can't see my computer" row open the same troubleshooting page.
        main.findViewById(R.id.ImageButton02).performClick();
        assertEquals("https://wiki.remote-app.example/wiki/troubleshooting", opens(nextActivity()));
        tapRow(main.findViewById(R.id.MainList), "Can't see my computer");
        assertEquals("https://wiki.remote-app.example/wiki/troubleshooting", opens(nextActivity()));

        get_full_version upgrade = start(get_full_version.class, new Intent(context, get_full_version.class));
        // The full-version button opens the store's details page for this package. idle() runs
        // before Later, which must then finish the screen.
        upgrade.findViewById(R.id.btnGetFullVersion).performClick();
        Intent store = nextActivity();
        assertEquals("market://details?id=com.garvenor.android.vlcremote_us", store.getDataString());
        idle();
        upgrade.findViewById(R.id.btnLater).performClick();
        assertTrue(upgrade.isFinishing());
    }
}
