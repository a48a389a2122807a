/*
 * Drives ActivityRemote's four pager pages, its hardware keys and a FragmentPlaylist against the
 * fake VLC in vlc, and checks each action by the request strings that reach vlc.commands(). A test
 * opens a page with page(), acts through clicks, touches or direct listener calls, then blocks in
 * sent() until the expected request appears. Several tests change Prefs partway through, so the
 * later steps see the new setting. The remote field is reassigned whenever the activity is started
 * or recreated, and views are looked up again after that.
 */
package com.garvenor.android.vlcremote_us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvenor.android.vlcremote_us.Activities.ActivityRemote;
import com.garvenor.android.vlcremote_us.Fragments.FragmentPlaylist;
import com.garvenor.android.vlcremote_us.Fragments.FragmentRemote;
import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.Models.TargetCommand;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vendor.VendorServices;

/**
 * The remote's pages against FakeVlc, checking the requests/ URLs that reach it.
 */
public class RemoteTest extends AppTest {

    /**
     * The activity under test. page() reads its views, so startRemote() or recreate() must set it
     * first.
     */
    private ActivityRemote remote;

    /**
     * The array gives the tab order: 0 browse, 1 controls, 2 advanced, 3 settings. The fragment is
     * found by the "android:switcher:<pager id>:<position>" tag that a FragmentPagerAdapter gives
     * its pages, so position must equal the pager index. The lookup is fresh on every call, so
     * callers get the current view after it is replaced, as after recreate().
     */
    private View page(int position) {
        remote.findViewById(new int[]{R.id.btnBrowse, R.id.btnControls, R.id.btnAdvanced, R.id.btnSettings}[position]).performClick();
        // The fragment is looked up only after idle(), so any work the tab click posted has
        // already run.
        idle();
        Fragment page = remote.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
        return page.getView();
    }

    /**
     * Passes once command is among the requests the fake has received. If waitFor gives up with an
     * AssertionError, a new error names the missing command and lists every command received,
     * which is what a failing run needs to show.
     */
    private void sent(String command) {
        try {
            waitFor(() -> vlc.commands().contains(command));
        } catch (AssertionError e) {
            throw new AssertionError(command + " is not in " + vlc.commands());
        }
    }

    /**
     * The id is found inside page, so an id used on several pages resolves to this page's view.
     * idle() then lets the click's posted work run.
     */
    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /**
     * The view must be a TextView or a subclass such as Button; any other view type throws
     * ClassCastException.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Sends one event at (1, 1) in the view's own coordinates, with equal down and event times.
     * Pair ACTION_DOWN with ACTION_UP or ACTION_CANCEL to make one press.
     */
    private static void touch(View button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
        idle();
    }

    @Test
    public void controlsShowTheStateAndSendTheCommands() throws Exception {
        remote = startRemote();
        View controls = page(1);
        ListView playlist = controls.findViewById(R.id.PlaylistList);
        // Only the prefix "00:01:3" of the elapsed time is checked, because the clock keeps
        // running. Any second from 1:30 to 1:39 passes.
        waitFor(() -> playlist.getAdapter().getCount() == 2 && text(controls, R.id.TextSong).equals("song.mp3"));
        assertEquals("Desk", text(controls, R.id.TextRemote));
        assertEquals("00:06:00", text(controls, R.id.TextTotalTime));
        assertTrue(text(controls, R.id.TextTimeFromStart).startsWith("00:01:3"));
        // The bar holds the volume in the same units as the volume request: setting 300 below
        // sends val=300.
        assertEquals(256, ((SeekBar) controls.findViewById(R.id.SeekBarVolume)).getProgress());

        click(controls, R.id.btnPlayPause);
        sent("status.json?command=pl_pause");
        // Each row pairs a button id with the text that follows "command=" in its request. The
        // loop waits for each request in turn, so a failure names the first button whose request
        // never came.
        for (Object[] button : new Object[][]{{R.id.btnStopPlay, "pl_stop"}, {R.id.btnNextSong, "pl_next"},
                {R.id.btnPrevSong, "pl_previous"}, {R.id.btnRandom, "pl_random"}, {R.id.btnRepeat, "pl_repeat"},
                {R.id.btnFullScreen, "fullscreen"}, {R.id.btnDVDUp, "key&val=nav-up"}, {R.id.btnDVDSelect, "key&val=nav-activate"},
                {R.id.btnDVDMenu, "key&val=disc-menu"}}) {
            click(controls, (Integer) button[0]);
            sent("status.json?command=" + button[1]);
        }

        SeekBar position = controls.findViewById(R.id.SeekBarPosition);
        // Calls the listener directly with fromUser true, as a drag would. Progress 50 goes out as
        // a percentage seek, val=50%.
        shadowOf(position).getOnSeekBarChangeListener().onProgressChanged(position, 50, true);
        sent("status.json?command=seek&val=50%");
        ((SeekBar) controls.findViewById(R.id.SeekBarVolume)).setProgress(300);
        sent("status.json?command=volume&val=300");
        // A press then a release of volume-up steps the volume once by 10, from 300 to 310.
        touch(controls.findViewById(R.id.btnVolumeUp), MotionEvent.ACTION_DOWN);
        touch(controls.findViewById(R.id.btnVolumeUp), MotionEvent.ACTION_UP);
        sent("status.json?command=volume&val=310");
        // A press that ends in ACTION_CANCEL still steps once, to 320. The main looper then runs a
        // second ahead and 300 ms of real time pass, yet val=330 must still be absent, so a
        // cancelled press leaves no further steps going.
        touch(controls.findViewById(R.id.btnVolumeUp), MotionEvent.ACTION_DOWN);
        touch(controls.findViewById(R.id.btnVolumeUp), MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sent("status.json?command=volume&val=320");
        Thread.sleep(300);
        assertFalse(vlc.commands().contains("status.json?command=volume&val=330"));

        // With no skip distance set, rewind sends a relative seek of -30 seconds.
        click(controls, R.id.btnRewind);
        sent("status.json?command=seek&val=-30");
        // Under SMART_SEEK, two forward taps in a row send +10 and then +20, so the second step is
        // larger than the first.
        Prefs.setIntPref(context, Prefs.SKIP_DISTANCE, Prefs.SMART_SEEK);
        click(controls, R.id.btnForward);
        click(controls, R.id.btnForward);
        sent("status.json?command=seek&val=+10");
        sent("status.json?command=seek&val=+20");

        // Clearing asks for confirmation first; only the dialog's positive button sends pl_empty.
        click(controls, R.id.btnClean);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sent("status.json?command=pl_empty");

        // A tapped row is played by its playlist id; film.mkv has id 5 in the fake playlist.
        tapRow(playlist, "film.mkv");
        sent("status.json?command=pl_play&id=5");

        // Leaving the screen stops the page's clock, and coming back starts it again.
        Handler clock = ReflectionHelpers.getStaticField(FragmentRemote.class, "mHandler");
        // mHandler is static, so this check covers whatever FragmentRemote posted to it. Pause
        // must leave it with nothing queued, and resume must queue work again.
        controllers.get(0).pause();
        assertFalse(clock.hasMessagesOrCallbacks());
        controllers.get(0).resume();
        assertTrue(clock.hasMessagesOrCallbacks());

        // Turned into a large layout: the new views show the playing track, with one empty-list text.
        RuntimeEnvironment.setQualifiers("+large");
        // recreate() returns a new activity built with the +large qualifiers. Both remote and
        // every view must be fetched again, because the old references belong to the destroyed
        // activity.
        remote = (ActivityRemote) controllers.get(0).recreate().get();
        View turned = page(1);
        ListView tracks = turned.findViewById(R.id.PlaylistList);
        int orange = context.getColor(R.color.orange);
        // Row 0 is song.mp3, the playing track shown in TextSong earlier. A row the adapter builds
        // fresh must draw its text in R.color.orange.
        waitFor(() -> tracks.getAdapter().getCount() == 2
                && ((TextView) tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.text)).getCurrentTextColor() == orange);
        // Counts the list's sibling TextViews that read playlist_empty. Exactly one must be
        // present, not zero and not a duplicate.
        ViewGroup parent = (ViewGroup) tracks.getParent();
        int empty = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof TextView && context.getString(R.string.playlist_empty).equals(((TextView) parent.getChildAt(i)).getText().toString())) {
                empty++;
            }
        }
        assertEquals(1, empty);
    }

    @Test
    public void hardwareKeysMenuAndBack() throws Exception {
        // The fake starts at 505. The wait makes Player.Instance hold 505 before the key press
        // below.
        vlc.volume = 505;
        remote = startRemote();
        waitFor(() -> Player.Instance.getVolume() == 505);
        // From 505, the volume-up key asks for 512.
        remote.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        sent("status.json?command=volume&val=512");
        // With hwControlsVolume off, onKeyDown returns false and leaves the key to the system. The
        // final check that the fake is still at 512 shows that no volume-down request went out.
        Prefs.setBooleanPref(context, "hwControlsVolume", false);
        assertFalse(remote.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        // Item 1 of the menu dialog starts an activity that carries a shop search for the playing
        // title in its "extraurl" extra.
        remote.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("https://www.amazon.com/s?field-keywords=song.mp3", nextActivity().getStringExtra("extraurl"));

        androidx.viewpager.widget.ViewPager pager = remote.findViewById(R.id.viewPager);
        // onRequestCommand moves the pager directly: ADVANCED to item 2, OPEN_BROWSE_SCREEN to
        // item 0.
        remote.onRequestCommand(TargetCommand.ADVANCED);
        assertEquals(2, pager.getCurrentItem());
        remote.onRequestCommand(TargetCommand.OPEN_BROWSE_SCREEN);
        assertEquals(0, pager.getCurrentItem());
        // Back from the advanced page returns to controls (item 1) and keeps the activity open. A
        // second back, from controls, finishes it.
        page(2);
        remote.onBackPressed();
        idle();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) remote.findViewById(R.id.viewPager)).getCurrentItem());
        assertFalse(remote.isFinishing());
        remote.onBackPressed();
        assertTrue(remote.isFinishing());
        assertEquals(512, vlc.volume);
    }

    @Test
    public void browsePlaysAndEnqueuesFilesAndFolders() throws Exception {
        // Each fake folder is keyed by the URI the app browses and is built from "name:dir" or
        // "name:file" entries, with ".." listed too.
        vlc.folders.put("file:///home/u/Music", FakeVlc.folder("/home/u/Music", "..:dir", "VIDEO_TS:dir", "Disc:dir", "track.flac:file"));
        vlc.folders.put("file:///home/u/Music/VIDEO_TS", FakeVlc.folder("/home/u/Music/VIDEO_TS", "..:dir", "VTS_01_1.VOB:file"));
        vlc.folders.put("file:///home/u/Music/Disc", FakeVlc.folder("/home/u/Music/Disc", "..:dir", "BDMV:dir"));
        remote = startRemote();
        View browse = page(0);
        ListView files = browse.findViewById(R.id.PlaylistList);
        waitFor(() -> rows(files).equals(Arrays.asList("..", "Music", "film.mkv", "song.mp3")));
        assertEquals("browse.json?uri=file://~", vlc.commands().get(0));
        // A file's row reused for a folder keeps no play action.
        View reused = files.getAdapter().getView(1, files.getAdapter().getView(3, null, files), files);
        assertFalse(reused.findViewById(R.id.AbsoluteLayout02).performClick());

        tapRow(files, "song.mp3");
        sent("status.json?command=in_play&input=file:///home/u/song.mp3");
        browse = page(0);
        click(browse, R.id.btnModePlayAdd);
        tapRow(files, "film.mkv");
        sent("status.json?command=in_enqueue&input=file:///home/u/film.mkv");

        ((EditText) browse.findViewById(R.id.EditSearch)).setText("fil");
        assertEquals(Arrays.asList("film.mkv"), rows(files));
        click(browse, R.id.btnStopSearch);
        // With onlyShowMedia off, the home button lists the folder again, now including non-media
        // files such as notes.txt.
        Prefs.setBooleanPref(context, "onlyShowMedia", false);
        click(browse, R.id.btnHome);
        waitFor(() -> rows(files).contains("notes.txt"));

        Prefs.setBooleanPref(context, "allowPlayingFolders", true);
        tapRow(files, "Music");
        waitFor(() -> rows(files).equals(Arrays.asList("..", "Disc", "VIDEO_TS", "track.flac", "VIDEO_TS", "VIDEO_TS")));
        tapRow(files, 5);
        sent("status.json?command=in_enqueue&input=dvd:///home/u/Music/VIDEO_TS");
        files.getAdapter().getView(2, null, files).findViewById(R.id.AbsoluteLayout02).performClick();
        sent("status.json?command=in_enqueue&input=file:///home/u/Music/VIDEO_TS");
        tapRow(files, "Disc");
        waitFor(() -> rows(files).equals(Arrays.asList("..", "BDMV", "Disc")));
        tapRow(files, 2);
        sent("status.json?command=in_enqueue&input=bluray:///home/u/Music/Disc/");

        // Two ups climb from Disc to Music and then to home, each one waiting for a row of the
        // parent folder.
        click(browse, R.id.btnUpDir);
        waitFor(() -> rows(files).contains("VIDEO_TS"));
        click(browse, R.id.btnUpDir);
        waitFor(() -> rows(files).contains("Music"));
        // The drive button sends three browse requests. sent() checks each one only for presence,
        // not for order.
        click(browse, R.id.btnDrive);
        sent("browse.json?uri=file:///c:/..");
        sent("browse.json?uri=file:///Volumes");
        sent("browse.json?uri=file:///media");
    }

    /**
     * Starts the remote with a Music folder that holds track.flac and opens it from home. The
     * browse page is left inside /home/u/Music, the state the next two tests build on.
     */
    private void openMusic() throws Exception {
        vlc.folders.put("file:///home/u/Music", FakeVlc.folder("/home/u/Music", "..:dir", "track.flac:file"));
        remote = startRemote();
        ListView files = page(0).findViewById(R.id.PlaylistList);
        waitFor(() -> rows(files).contains("Music"));
        tapRow(files, "Music");
        waitFor(() -> rows(files).contains("track.flac"));
    }

    @Test
    public void lastPathIsRememberedPerComputer() throws Exception {
        openMusic();
        vlc.requests.clear();
        remote = startRemote();
        ListView again = page(0).findViewById(R.id.PlaylistList);
        waitFor(() -> rows(again).contains("track.flac"));
        assertEquals("browse.json?uri=file:///home/u/Music", vlc.commands().get(0));
    }

    @Test
    public void favouriteIsAddedAndOpened() throws Exception {
        openMusic();
        // btnSetDefault switches the browse page to the favourites list, so page(0) is fetched
        // again for its view. btnAdd then stores the current folder as the only row.
        click(page(0), R.id.btnSetDefault);
        View favourites = page(0);
        click(favourites, R.id.btnAdd);
        ListView list = favourites.findViewById(R.id.PlaylistList);
        assertEquals(Arrays.asList("/home/u/Music"), rows(list));

        // Back, then home, returns to the home listing. Opening favourites again and tapping the
        // stored path must browse /home/u/Music.
        remote.onBackPressed();
        idle();
        click(page(0), R.id.btnHome);
        ListView home = page(0).findViewById(R.id.PlaylistList);
        waitFor(() -> rows(home).contains("Music"));
        click(page(0), R.id.btnSetDefault);
        tapRow(page(0).findViewById(R.id.PlaylistList), "/home/u/Music");
        // Both conditions use a freshly fetched page(0), because the favourites view and the file
        // view replace each other on that page.
        waitFor(() -> page(0).findViewById(R.id.EditSearch) != null
                && rows(page(0).findViewById(R.id.PlaylistList)).contains("track.flac"));
    }

    @Test
    public void youtubePageSendsTheShownVideo() throws Exception {
        remote = startRemote();
        ListView files = page(0).findViewById(R.id.PlaylistList);
        waitFor(() -> rows(files).contains("Music"));
        // With the vendor services stopped, the TV button shows the err_no_internet dialog. The
        // finally block restarts the services, so a failed wait does not leave the later tests
        // without them.
        VendorServices.stop();
        try {
            click(page(0), R.id.btnTV);
            waitFor(() -> dialog() != null && context.getString(R.string.err_no_internet).equals(shadowOf(dialog()).getMessage()));
        } finally {
            startVendorServices();
        }
        click(page(0), R.id.btnTV);
        waitFor(() -> page(0).findViewById(R.id.webView) != null);
        WebView web = page(0).findViewById(R.id.webView);
        web.loadUrl("https://m.youtube.com/watch?v=abc123");
        click(page(0), R.id.btnPlay);
        sent("status.json?command=in_play&input=https://www.youtube.com/watch?v=abc123&feature=player_detailpage");
        click(page(0), R.id.btnAdd);
        sent("status.json?command=in_enqueue&input=https://www.youtube.com/watch?v=abc123&feature=player_detailpage");
        web.loadUrl("https://m.youtube.com/watch?v=xyz789&t=30s");
        click(page(0), R.id.btnPlay);
        sent("status.json?command=in_play&input=https://www.youtube.com/watch?v=xyz789&feature=player_detailpage");
        click(page(0), R.id.btnAdd);
        sent("status.json?command=in_enqueue&input=https://www.youtube.com/watch?v=xyz789&feature=player_detailpage");
    }

    @Test
    public void advancedControlsSendTheirKeys() throws Exception {
        remote = startRemote();
        ListView controls = page(2).findViewById(R.id.ControlsList);
        // LinkedHashMap keeps insertion order, so the rows are tapped in a fixed order. Each label
        // maps to the hotkey name sent as key&val.
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put("Audio track", "audio-track");
        keys.put("Aspect ratio", "aspect-ratio");
        keys.put("Crop", "crop");
        keys.put("Save snapshot", "snapshot");
        keys.put("Audio device", "audiodevice-cycle");
        keys.put("Faster", "faster");
        keys.put("Slower", "slower");
        keys.put("Audio delay up", "audiodelay-up");
        keys.put("Audio delay down", "audiodelay-down");
        keys.put("Subtitle delay up", "subdelay-up");
        keys.put("Subtitle delay down", "subdelay-down");
        for (Map.Entry<String, String> key : keys.entrySet()) {
            tapRow(controls, key.getKey());
            sent("status.json?command=key&val=" + key.getValue());
        }

        // The dialog lists the subtitle tracks by name. Item 1, French, sends its track id 3, not
        // its index 1.
        tapRow(controls, "Subtitles");
        assertEquals(Arrays.asList("English", "French"), Arrays.asList(shadowOf(dialog()).getItems()).stream().map(Object::toString).toList());
        shadowOf(dialog()).clickOnItem(1);
        sent("status.json?command=subtitle_track&val=3");

        tapRow(controls, "DVD navigation");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDVDFwd2).performClick();
        sent("status.json?command=key&val=chapter-next");

        tapRow(controls, "Precise position and volume");
        // NumberPicker.setValue does not notify the picker's listeners. The test therefore fetches
        // the private mOnScrollListener and reports SCROLL_STATE_IDLE, the moment the dialog sends
        // a value. Picker value 100 becomes volume 256.
        android.app.Dialog precise = ShadowDialog.getLatestDialog();
        NumberPicker volume = precise.findViewById(R.id.picker_volume);
        volume.setValue(100);
        ((NumberPicker.OnScrollListener) ReflectionHelpers.getField(volume, "mOnScrollListener"))
                .onScrollStateChange(volume, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        sent("status.json?command=volume&val=256");
        NumberPicker minutes = precise.findViewById(R.id.position_min);
        // The position goes out as whole seconds: minutes times 60 plus the seconds picker, so 2
        // minutes and s seconds give seek&val=120+s. The seconds picker is read back, so the test
        // holds whatever it shows.
        minutes.setValue(2);
        ((NumberPicker.OnScrollListener) ReflectionHelpers.getField(minutes, "mOnScrollListener"))
                .onScrollStateChange(minutes, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        sent("status.json?command=seek&val=" + (120 + ((NumberPicker) precise.findViewById(R.id.position_sec)).getValue()));
    }

    @Test
    public void settingsPageShowsTheComputer() throws Exception {
        remote = startRemote();
        View settings = page(3);
        // The settings page shows the computer's name, and one tap on the row stores false for
        // onlyShowMedia.
        assertEquals("Desk", text(settings, R.id.TextRemote));
        tapRow(settings.findViewById(R.id.preferencesList), "Only show media files");
        assertFalse(Prefs.getBooleanPref(context, "onlyShowMedia", true));
    }

    @Test
    public void playlistScreenSearchesPlaysDeletesAndClears() throws Exception {
        remote = startRemote();
        // The fragment goes into fragmentContainer on the back stack. It is fed the player's
        // playlist by hand through onPlaylistUpdate.
        FragmentPlaylist playlist = new FragmentPlaylist();
        remote.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, playlist).addToBackStack(null).commit();
        idle();
        playlist.onPlaylistUpdate(Player.Instance.getPlaylist());
        View screen = playlist.getView();
        ListView tracks = screen.findViewById(R.id.PlaylistList);
        assertEquals(Arrays.asList("song.mp3", "film.mkv"), rows(tracks));

        // A long-click on row 0, then confirming, deletes song.mp3 by its id 4.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sent("status.json?command=pl_delete&id=4");
        // Feeding the reversed list shows the rows reversed, so the view follows the order of each
        // update.
        ArrayList<Player.Track> reordered = new ArrayList<>(Player.Instance.getPlaylist());
        Collections.reverse(reordered);
        playlist.onPlaylistUpdate(reordered);
        assertEquals(Arrays.asList("film.mkv", "song.mp3"), rows(tracks));
        click(screen, R.id.btnRandom);
        click(screen, R.id.btnRepeat);
        click(screen, R.id.btnFullScreen);
        sent("status.json?command=pl_random");
        sent("status.json?command=pl_repeat");
        sent("status.json?command=fullscreen");
        click(screen, R.id.btnEmptyPlaylist);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sent("status.json?command=pl_empty");

        ((EditText) screen.findViewById(R.id.EditSearch)).setText("FILM");
        assertEquals(Arrays.asList("film.mkv"), rows(tracks));
        // Tapping a track plays it by id 5 and leaves the screen. The fragment must be removed
        // while the activity stays open.
        tapRow(tracks, "film.mkv");
        sent("status.json?command=pl_play&id=5");
        assertTrue(playlist.isRemoving() || !playlist.isAdded());
        assertFalse(remote.isFinishing());
    }
}
