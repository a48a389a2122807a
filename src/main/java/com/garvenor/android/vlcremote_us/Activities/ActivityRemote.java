/*
 * Hosts the remote-control screen for one computer: a four-page pager (browse, remote, advanced
 * controls, settings) with footer buttons, plus a container for full-screen pages such as YouTube
 * and favorites. An incoming intent carries the computer as JSON, which becomes the shared
 * Player.Instance. Fragment callbacks are turned into request paths under requests/status.json and
 * sent through Volley.sendCommand, or into local navigation. While resumed, the activity polls
 * through Player.startUpdating, pushes state and playlist changes to the visible pager page and
 * the widget, and receives volume events from the default EventBus.
 */
package com.garvenor.android.vlcremote_us.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnPageChange;

import com.android.volley.VolleyError;
import com.garvenor.android.vlcremote_us.Events.VolumeSetCommand;
import com.garvenor.android.vlcremote_us.Events.VolumeUpDownCommand;
import com.garvenor.android.vlcremote_us.Fragments.FragmentAdvancedControls;
import com.garvenor.android.vlcremote_us.Fragments.FragmentBrowse;
import com.garvenor.android.vlcremote_us.Fragments.FragmentBrowseRoot;
import com.garvenor.android.vlcremote_us.Fragments.FragmentFavorites;
import com.garvenor.android.vlcremote_us.Fragments.FragmentPlaylist;
import com.garvenor.android.vlcremote_us.Fragments.FragmentRemote;
import com.garvenor.android.vlcremote_us.Fragments.FragmentSettings;
import com.garvenor.android.vlcremote_us.Fragments.FragmentYoutube;
import com.garvenor.android.vlcremote_us.Fragments.VLCFragment;
import com.garvenor.android.vlcremote_us.Listeners.BrowseCallback;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.Listeners.UpdateListener;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.Models.Player.Directory;
import com.garvenor.android.vlcremote_us.Models.Player.Track;
import com.garvenor.android.vlcremote_us.Models.Subtitle;
import com.garvenor.android.vlcremote_us.Models.TargetCommand;
import com.garvenor.android.vlcremote_us.NotificationProvider;
import com.garvenor.android.vlcremote_us.Prefs;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.WidgetProvider;
import com.garvenor.android.vlcremote_us.utils.BrowseUtils;
import com.garvenor.android.vlcremote_us.utils.KtUtils;
import com.garvenor.android.vlcremote_us.utils.Volley;
import com.garvenor.android.vlcremote_us.web_screen;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class ActivityRemote extends ActivitySuper implements
        FragmentRemote.Callbacks,
        FragmentPlaylist.Callbacks,
        FragmentBrowse.Callbacks,
        FragmentFavorites.Callbacks,
        FragmentYoutube.Callbacks,
        FragmentAdvancedControls.Callbacks {

    /**
     * Intent extra key for a JSON object that handleNewIntent parses into a ComputerEntry; the
     * shared Player is built from it.
     */
    public static final String EXTRA_JSON = "com.garvenor.android.vlcremote_us.Activities.ActivityRemote.EXTRA_JSON";
    @BindView(R.id.viewPager) ActivityRemoteViewPager mViewPager;
    private MyPagerAdapter mAdapter;
    @BindView(R.id.btnBrowse) Button btnBrowse;
    @BindView(R.id.btnControls) Button btnControls;
    @BindView(R.id.btnAdvanced) Button btnAdvanced;
    @BindView(R.id.btnSettings) Button btnSettings;
    /**
     * Footer buttons in pager order (browse, controls, advanced, settings), so index i matches
     * page i in updateButtons; filled in onCreate only after ButterKnife has bound the views.
     */
    private Button[] buttons;
    /**
     * Built lazily in updateButtons, together with icons_active; both must keep the same order as
     * buttons and the pager pages.
     */
    private int[] icons;
    private int[] icons_active;
    /**
     * Last directory saved by a browse fragment through saveCurrentDirectory; null until the first
     * browse, when onRequestBrowse seeds it with the requested path.
     */
    private Directory currentDirectory;
    @BindString(R.string.play_dvd_without_menus) String play_dvd_without_menus;
    @BindString(R.string.play_dvd) String play_dvd;
    @BindString(R.string.play_blu_ray) String play_blu_ray;
    @BindString(R.string.more_dots) String more_dots;
    private String cleanUri;
    /**
     * cleanUri with "BDMV" removed, which leaves the disc root that the Blu-ray entry points at.
     */
    private String cleanUriBdmv;

    /**
     * Looks up the fragment in the full-screen container, where replaceFragment puts its pages,
     * and returns it only while it is visible; the cast assumes any fragment placed there is a
     * VLCFragment.
     */
    private VLCFragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        if(currentFragment != null && currentFragment.isVisible()) {
            return (VLCFragment) currentFragment;
        } else {
            return null; // no visible fragment or fragment not initialized
        }
    }

    /**
     * Finds the current pager page by the tag FragmentPagerAdapter gives its fragments,
     * "android:switcher:" + pager id + ":" + position, so page 1 is found under
     * "android:switcher:<id>:1". Returns null before the pager is bound, before that page has been
     * created, or when the page is not a VLCFragment.
     */
    private VLCFragment getVisiblePagerFragment() {
        FragmentManager manager = getSupportFragmentManager();
        if(mViewPager == null) return null;
        Fragment f = manager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + mViewPager.getCurrentItem());
        if(f instanceof VLCFragment) return (VLCFragment) f;
        return null;
    }

    /**
     * Menu for the hardware menu key; the order of entries_list_more_menu must match the cases, 0
     * searching IMDb and 1 searching Amazon for the current filename through
     * onRequestCommand(TargetCommand, String). Any other position does nothing.
     */
    private void handleMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(more_dots)
                .setItems(R.array.entries_list_more_menu, (dialog, position) -> {
                    switch(position) {
                        case 0:
                            // The player can be gone by the time the dialog is clicked, so each
                            // search checks it first.
                            if(Player.Instance != null) onRequestCommand(TargetCommand.SEARCH_IMDB,
                                    Player.Instance.getFilename());
                            break;
                        case 1:
                            if(Player.Instance != null) onRequestCommand(TargetCommand.SEARCH_AMAZON,
                                    Player.Instance.getFilename());
                            break;
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Called from onCreate and onNewIntent. With extras present, it parses EXTRA_JSON into a
     * ComputerEntry, builds a new shared Player for it and caches that computer in prefs. Any
     * failure, such as a missing key or bad JSON, is swallowed and leaves the earlier Player in
     * place.
     */
    private void handleNewIntent(Intent intent) {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {

            try {

                String json = bundle.getString(EXTRA_JSON);

                JSONObject pcJson = new JSONObject(json);

                ComputerEntry pc = new ComputerEntry(pcJson);

                // The next line reads Player.Instance, so it relies on this call having set it.
                Player.newInstance(this, pc);

                Prefs.cachePC(this, Player.Instance.getPC());

            } catch (Exception ignored) {
            }

        }

        // Runs even without extras, so if no Player exists at this point, updatePlaylist finishes
        // the activity.
        updatePlaylist(this);

    }

    /**
     * Chooses the command from the last known state: pl_pause while playing, otherwise pl_play, so
     * its result depends on how recent the last status update was.
     */
    private void handlePlayPause() {

        if(Player.Instance.isPlaying()){
            Volley.sendCommand(this, "requests/status.json?command=pl_pause");
        }
        else{
            Volley.sendCommand(this, "requests/status.json?command=pl_play");
        }

    }

    /**
     * Same choice as handlePlayPause, but pauses with pl_forcepause; used for PLAY_PAUSE_CALLS.
     */
    private void handlePlayPauseCalls() {
        if(Player.Instance.isPlaying()){
            Volley.sendCommand(this, "requests/status.json?command=pl_forcepause");
        }
        else{
            Volley.sendCommand(this, "requests/status.json?command=pl_play");
        }
    }

    /**
     * Swaps the page in the full-screen container; with addToBackStack, the second branch of
     * onBackPressed pops back to the previous page.
     */
    private void replaceFragment(VLCFragment fragment, boolean addToBackStack){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentContainer, fragment);
        if(addToBackStack){
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Does nothing without a player or when the volume already matches. Otherwise it sets the
     * local value with volume-update blocking cleared, then turns blocking on for the duration of
     * the request; both the success and the error callback clear it again.
     */
    private void setVolume(int volume) {

        if(Player.Instance != null && Player.Instance.getVolume() != volume) {
            Player.Instance.setBlockVolumeUpdates(false);
            Player.Instance.setVolume(volume);
            Player.Instance.setBlockVolumeUpdates(true);

            // For example, volume 256 sends "requests/status.json?command=volume&val=256".
            Volley.sendCommand(this, String.format("requests/status.json?command=volume&val=%d", volume), new ResponseListener() {

                @Override
                public void onError(VolleyError error) {
                    Player.Instance.setBlockVolumeUpdates(false);
                }

                @Override
                public void onSuccess(String response) {
                    Player.Instance.setBlockVolumeUpdates(false);
                }

            });
        }

    }

    /**
     * Highlights the button for the given page with its active icon and orange text, and resets
     * the rest. The loop runs over the adapter count (4) and stops at the first missing button,
     * such as before onCreate has filled buttons.
     */
    private void updateButtons(int position) {

        if(icons == null) {

            icons = new int[] {
                    R.drawable.browse,
                    R.drawable.cone,
                    R.drawable.equalizer,
                    R.drawable.settings
            };

            icons_active = new int[] {
                    R.drawable.browse_active,
                    R.drawable.cone_active,
                    R.drawable.equalizer_active,
                    R.drawable.settings_active
            };

        }

        for(int i = 0; i < mAdapter.getCount(); i++) {

            if(buttons == null || buttons[i] == null) break;

            if(i == position) {
                buttons[i].setCompoundDrawablesWithIntrinsicBounds(0, icons_active[i], 0, 0);
                buttons[i].setTextColor(getResources().getColor(R.color.orange));
            }
            else {
                buttons[i].setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
                buttons[i].setTextColor(getResources().getColor(R.color.footer_text));
            }

        }

    }

    /**
     * Finishes the activity when there is no Player. Otherwise it fetches the playlist for the
     * player's computer asynchronously and hands the parsed tracks to the visible page through
     * updateUI(ArrayList); errors are ignored and leave the UI as it was.
     */
    private void updatePlaylist(Context context) {

        if(Player.Instance == null) {
            finish();
            return;
        }

        Volley.getVLCPlaylistAsync(context, Player.Instance.getPC(), new ResponseListener() {

            @Override
            public void onError(VolleyError error) {
            }

            @Override
            public void onSuccess(String response) {

                // isV3 chooses the response format for parsing; Player.Instance is read when the
                // response arrives, which may be a newer instance than the one that made the
                // request.
                ArrayList<Track> playlist = Player.Instance.parsePlaylist(response, Player.Instance.getPC().isV3);
                updateUI(playlist);

            }

        });

    }

    /**
     * The footer buttons map to pager pages 0 browse, 1 controls, 2 advanced and 3 settings, with
     * smooth scrolling; onPageChanged then updates the highlight.
     */
    @OnClick(R.id.btnAdvanced) public void btnAdvanced(View view) {
        mViewPager.setCurrentItem(2, true);
    }

    @OnClick(R.id.btnBrowse) public void btnBrowse(View view) {
        mViewPager.setCurrentItem(0, true);
    }

    @OnClick(R.id.btnControls) public void btnControls(View view) {
        mViewPager.setCurrentItem(1, true);
    }

    @OnClick(R.id.btnSettings) public void btnSettings(View view) {
        mViewPager.setCurrentItem(3, true);
    }
    
    /**
     * Back is handled in order: pop the current page's child back stack (nested screens inside a
     * page), then the activity back stack (full-screen pages from replaceFragment), then return to
     * the remote page from any other page, and finally finish. IllegalArgumentException from a pop
     * is printed and ignored.
     */
    @Override
    public void onBackPressed() {

        VLCFragment f = getVisiblePagerFragment();

        if(f != null && f.getChildFragmentManager() != null &&
                f.getChildFragmentManager().getBackStackEntryCount() > 0) {

            try {
                f.getChildFragmentManager().popBackStack();
            } catch(IllegalArgumentException iae) {
                iae.printStackTrace();
            }

        }
        else if(getSupportFragmentManager().getBackStackEntryCount() > 0) {

            try {
                super.onBackPressed();
            } catch(IllegalArgumentException iae) {
                iae.printStackTrace();
            }

        }
        else if(f != null && !"FragmentRemote".equals(f.getClass().getSimpleName())) {
            // The page type is matched by its simple class name, so renaming FragmentRemote would
            // change this check.
            mViewPager.setCurrentItem(1, true);
        }
        else {

            // Reached when f is null or is the remote page; a FragmentSettings page that
            // getVisiblePagerFragment returned as null, for instance one that is not a
            // VLCFragment, still goes back to the remote page instead of closing.
            if(getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + mViewPager.getCurrentItem()) instanceof FragmentSettings) {
                mViewPager.setCurrentItem(1, true);
            }
            else  {
                finish();
            }

        }

    }
    
    /**
     * requestWindowFeature must come before setContentView, binding before any view is used, and
     * the adapter before setCurrentItem. buttons is built only after binding, and handleNewIntent
     * runs last because it may finish the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Clears the "NotificationClosed" preference each time the activity is created.
        Prefs.setBooleanPref(this, "NotificationClosed", false);

        setContentView(R.layout.fragment_pager);

        ButterKnife.bind(this);

        mAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // Opens on the remote page without animation.
        mViewPager.setCurrentItem(1, false);

        buttons = new Button[]{ btnBrowse, btnControls, btnAdvanced, btnSettings };

        handleNewIntent(getIntent());

        KtUtils.Companion.setStatusBarColor(getWindow(), getResources().getColor(R.color.solid_black));

    }

    /**
     * The menu key opens the more menu and back goes through onBackPressed. When
     * "hwControlsVolume" is on (the default), the volume keys post VolumeUpDownCommand, which this
     * activity receives in onVolumeUpDownCommand while registered. Returning false leaves any
     * other key, and the volume keys when the preference is off, to the system.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        if(keyCode == KeyEvent.KEYCODE_MENU) {
            handleMenu();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
            return true;
        }
        else{

            if(Prefs.getBooleanPref(this, "hwControlsVolume", true)){
                switch(keyCode){
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        EventBus.getDefault().post(new VolumeUpDownCommand(true));
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        EventBus.getDefault().post(new VolumeUpDownCommand(false));
                        return true;
                }
            }

        }

        return false;

    }

    /**
     * Reuses this activity for a new intent, which may carry a different computer, by running the
     * same handling as onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);

    }

    /**
     * Updates the highlight, and fetches the playlist at once when the remote page is shown
     * instead of waiting for the next polling update.
     */
    @SuppressWarnings("unused")
    @OnPageChange(R.id.viewPager) public void onPageChanged(int position) {
        updateButtons(position);
        if(position == 1 && Player.Instance != null) updatePlaylist(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the register call in onResume, so EventBus volume events are handled only
        // while the activity is in the foreground.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        // If notifications are on in prefs but the permission is missing, the preference is turned
        // off before the permission is requested.
        if(!NotificationProvider.notificationPermissionGranted(this) &&
            Prefs.isNotificationEnabled(this)) {
            Prefs.setNotificationEnabled(this, false);
            requestNotificationPermission();
        }

        checkAndRequestReadPhoneStatePermissionIfNeeded(false);

        if(Player.Instance != null && Player.Instance.getPC() != null) {

            // Polling restarts on every resume when a computer is set; the listener routes
            // playlist changes and state changes to the two updateUI overloads.
            final int updateDelay = 3000;

            Player.Instance.startUpdating(this, updateDelay, 1000, new UpdateListener() {

                @Override //updates the playlist
                public void onPlaylistUpdate(ArrayList<Track> playlist) {

                    // An empty playlist removes the notification before the UI is updated.
                    if (playlist.size() == 0) {
                        NotificationProvider.dismissNotification();
                    }

                    updateUI(playlist);

                }

                @Override //updates the rest of the UI
                public void onStateUpdate(Player p) {
                    updateUI(p);
                }

            });

        }

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Applies an absolute volume received from the default EventBus, through the same path as the
     * key steps.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onVolumeSetCommand(VolumeSetCommand command){
        setVolume(command.volume);

    }

    /**
     * Steps by 10 and clamps to 0..512: 505 going up gives 515 and then 512, and 4 going down
     * gives -6 and then 0. At a limit the clamped value equals the current one, so setVolume sends
     * nothing.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onVolumeUpDownCommand(VolumeUpDownCommand command) {
        int volume = Player.Instance.getVolume();
        if(command.up) volume += 10;
        else volume -= 10;
        if(volume < 0) volume = 0;
        if(volume > 512) volume = 512;
        setVolume(volume);
    }
    
    /**
     * Gives fragments the shared Player, which can be null.
     */
    @Override
    public Player onRequestPlayer() {
        return Player.Instance;
    }

    /**
     * Maps argument-free commands either to a status.json command, to a key press sent as
     * command=key&val=..., or to local navigation through pager pages, full-screen pages and
     * dialogs. A command not listed here does nothing.
     */
    @Override
    public void onRequestCommand(TargetCommand targetCommand) {
        switch(targetCommand) {
            case PLAY_PAUSE:
                handlePlayPause();
                break;
            case STOP:
                Volley.sendCommand(this, "requests/status.json?command=pl_stop");
                break;
            case PREVIOUS_TRACK:
                Volley.sendCommand(this, "requests/status.json?command=pl_previous");
                break;
            case NEXT_TRACK:
                Volley.sendCommand(this, "requests/status.json?command=pl_next");
                break;
            case RANDOM:
                Volley.sendCommand(this, "requests/status.json?command=pl_random");
                break;
            case LOOP:
                Volley.sendCommand(this, "requests/status.json?command=pl_loop");
                break;
            case REPEAT:
                Volley.sendCommand(this, "requests/status.json?command=pl_repeat");
                break;
            case FULLSCREEN:
                Volley.sendCommand(this, "requests/status.json?command=fullscreen");
                break;
            case CLEAN_PLAYLIST:
                Volley.sendCommand(this, "requests/status.json?command=pl_empty");
                break;
            // Both this and OPEN_PLAYLIST_SCREEN show page 0, where the adapter puts
            // FragmentBrowseRoot.
            case OPEN_BROWSE_SCREEN:
                mViewPager.setCurrentItem(0, true);
                break;
            case OPEN_YOUTUBE_SCREEN:
                // These open in the full-screen container on the back stack, so back returns to
                // the pager.
                replaceFragment(new FragmentYoutube(), true);
                break;
            case OPEN_FAVORITES_SCREEN:
                replaceFragment(new FragmentFavorites(), true);
                break;
            case DVD_RIGHT:
                Volley.sendCommand(this, "requests/status.json?command=key&val=nav-right");
                break;
            case DVD_LEFT:
                Volley.sendCommand(this, "requests/status.json?command=key&val=nav-left");
                break;
            case DVD_UP:
                Volley.sendCommand(this, "requests/status.json?command=key&val=nav-up");
                break;
            case DVD_DOWN:
                Volley.sendCommand(this, "requests/status.json?command=key&val=nav-down");
                break;
            case DVD_SELECT:
                Volley.sendCommand(this, "requests/status.json?command=key&val=nav-activate");
                break;
            case DVD_NAVIGATION:
                // Back handling runs first and may pop a full-screen page; DVD controls are shown
                // only if the container's visible fragment is then a FragmentRemote.
                onBackPressed();
                if(getVisibleFragment() instanceof FragmentRemote){
                    ((FragmentRemote)getVisibleFragment()).showDvdControls();
                }
                break;
            case DVD_MENU:
                Volley.sendCommand(this, "requests/status.json?command=key&val=disc-menu");
                break;
            case OPEN_PLAYLIST_SCREEN:
                mViewPager.setCurrentItem(0, true);
                break;
            case SETTINGS:
                mViewPager.setCurrentItem(4, true);
                break;
            case ADVANCED:
                mViewPager.setCurrentItem(2, true);
                break;
            case CHAPTER_NEXT:
                Volley.sendCommand(this, "requests/status.json?command=key&val=chapter-next");
                break;
            case CHAPTER_PREVIOUS:
                Volley.sendCommand(this, "requests/status.json?command=key&val=chapter-prev");
                break;
            case TITLE_NEXT:
                Volley.sendCommand(this, "requests/status.json?command=key&val=title-next");
                break;
            case TITLE_PREVIOUS:
                Volley.sendCommand(this, "requests/status.json?command=key&val=title-prev");
                break;
            case SUBTITLES:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The chosen index is used to look up the Subtitle in this list, so
                // getSubtitleNames and getSubtitles must list tracks in the same order; the list
                // is captured when the dialog opens.
                ArrayList<Subtitle> subtitles = Player.Instance.getSubtitles();

                builder.setTitle(getString(R.string.subtitles))
                        .setItems(Player.Instance.getSubtitleNames(), (dialog, which) ->
                                Volley.sendCommand(ActivityRemote.this,
                                        "requests/status.json?command=subtitle_track&val=" + subtitles.get(which).getId()));
                builder.create();
                builder.show();
                break;
            case AUDIO_TRACK:
                Volley.sendCommand(this, "requests/status.json?command=key&val=audio-track");
                break;
            case FASTER:
                Volley.sendCommand(this, "requests/status.json?command=key&val=faster");
                break;
            case SLOWER:
                Volley.sendCommand(this, "requests/status.json?command=key&val=slower");
                break;
            case AUDIO_DELAY_UP:
                Volley.sendCommand(this, "requests/status.json?command=key&val=audiodelay-up");
                break;
            case AUDIO_DELAY_DOWN:
                Volley.sendCommand(this, "requests/status.json?command=key&val=audiodelay-down");
                break;
            case SUBTITLES_DELAY_UP:
                Volley.sendCommand(this, "requests/status.json?command=key&val=subdelay-up");
                break;
            case SUBTITLES_DELAY_DOWN:
                Volley.sendCommand(this, "requests/status.json?command=key&val=subdelay-down");
                break;
            case ASPECT_RATIO:
                Volley.sendCommand(this, "requests/status.json?command=key&val=aspect-ratio");
                break;
            case CROP_ASPECT_RATIO:
                Volley.sendCommand(this, "requests/status.json?command=key&val=crop");
                break;
            case SAVE_SNAPSHOT:
                Volley.sendCommand(this, "requests/status.json?command=key&val=snapshot");
                break;
            case AUDIO_DEVICE:
                Volley.sendCommand(this, "requests/status.json?command=key&val=audiodevice-cycle");
                break;
            case PLAY_PAUSE_CALLS:
                handlePlayPauseCalls();
                break;
        }
    }

    /**
     * In the format, "%%25" becomes "%25", the URL encoding of a percent sign, so REWIND with 30
     * sends "val=30%25", a seek to 30 percent. The id commands format the int with %s, which gives
     * its decimal text.
     */
    @Override
    public void onRequestCommand(TargetCommand targetCommand, int trackId){
        switch(targetCommand){
            case REWIND:
                Volley.sendCommand(this, String.format("requests/status.json?command=seek&val=%d%%25", trackId));
                break;
            case DELETE_TRACK_ID:
                Volley.sendCommand(this, String.format("requests/status.json?command=pl_delete&id=%s",trackId));
                break;
            case PLAY_TRACK_ID:
                Volley.sendCommand(this, String.format("requests/status.json?command=pl_play&id=%s", trackId));
                break;
        }
    }

    @Override
    public void onRequestCommand(TargetCommand targetCommand, String trackPath) {

        // Paths are inserted as given, so callers must pass them already in the form the server
        // expects. PLAY_TRACK_PATH starts playback at once, and ENQUEUE_TRACK_PATH only adds to
        // the playlist.
        switch(targetCommand) {
            case PLAY_TRACK_PATH:
                Volley.sendCommand(this, String.format("requests/status.json?command=in_play&input=%s", trackPath));
                break;
            case DELETE_TRACK_ID:
                Volley.sendCommand(this, String.format("requests/status.json?command=pl_delete&id=%s", trackPath));
                break;
            case ENQUEUE_TRACK_PATH:
                Volley.sendCommand(this, String.format("requests/status.json?command=in_enqueue&input=%s", trackPath));
                break;
            case PLAY_YOUTUBE:
                Volley.sendCommand(this, String.format("requests/status.json?command=in_play&input=%s", Uri.encode("https://www.youtube.com/watch?v=" + trackPath + "&feature=player_detailpage", "//:\\ ")));
                break;
            case ADD_YOUTUBE:
                Volley.sendCommand(this, String.format("requests/status.json?command=in_enqueue&input=%s", Uri.encode("https://www.youtube.com/watch?v=" + trackPath + "&feature=player_detailpage", "//:\\ ")));
                break;
            case SEARCH_IMDB:
                // Skips a null or empty filename and the literal text "null". Otherwise it opens
                // web_screen with the search URL in "extraurl", with the filename appended
                // unencoded.
                if(trackPath != null && !trackPath.isEmpty() && !trackPath.equals("null")) {
                    String urlImdb = "http://www.imdb.com/find?q=" + trackPath;
                    Intent intentImdb = new Intent(this, web_screen.class);
                    intentImdb.putExtra("extraurl", urlImdb);
                    startActivity(intentImdb);
                }
                break;
            case SEARCH_AMAZON:
                if(trackPath != null && !trackPath.isEmpty() && !trackPath.equals("null")) {
                    String urlAmazon = "https://www.amazon.com/s?field-keywords=" + trackPath;
                    Intent intentAmazon = new Intent(this, web_screen.class);
                    intentAmazon.putExtra("extraurl", urlAmazon);
                    startActivity(intentAmazon);
                }
                break;
        }

    }

    /**
     * With no player, the callback is never called. Otherwise the directory is listed, and the
     * first browse seeds currentDirectory. Folders named AUDIO_TS or VIDEO_TS (any case) add two
     * DVD entries, without and with menus, and a BDMV folder adds a Blu-ray entry. These are
     * appended after the listing before the callback runs.
     */
    @Override
    public void onRequestBrowse(String path, final BrowseCallback callback) {

        if(Player.Instance != null) {

            Player.Instance.getBrowse(ActivityRemote.this, path, p -> {
                if(currentDirectory == null){
                    Directory rootDir = new Directory(path);
                    rootDir.name = BrowseUtils.name(path);
                    rootDir.setType("dir");

                    saveCurrentDirectory(rootDir);
                }

                boolean isAudioTs = false;
                boolean isVideoTs = false;
                boolean isBdmv = false;

                for(Directory d : p){
                    if(d.isDirectory() && d.getName().equalsIgnoreCase("audio_ts")){
                        cleanUri = d.getUri().replace("file:///", "");
                        isAudioTs = true;
                    }
                    if(d.isDirectory() && d.getName().equalsIgnoreCase("video_ts")){
                        cleanUri = d.getUri().replace("file:///", "");
                        isVideoTs = true;
                    }
                    if(d.isDirectory() && d.getName().equalsIgnoreCase("bdmv")){
                        cleanUri = d.getUri().replace("file:///", "");
                        cleanUriBdmv = cleanUri.replace("BDMV","");
                        isBdmv = true;
                    }
                }

                if(isAudioTs || isVideoTs){
                    Directory dvdSimple = new Directory();
                    dvdSimple.setType("dvd");
                    dvdSimple.setUri("dvdsimple:///" + cleanUri);
                    dvdSimple.setName(play_dvd_without_menus);
                    // Inserting at p.size() appends, so the disc entries follow the real listing.
                    p.add(p.size(), dvdSimple);

                    Directory dvd = new Directory();
                    dvd.setType("dvd");
                    dvd.setUri("dvd:///" + cleanUri);
                    dvd.setName(play_dvd);
                    p.add(p.size(), dvd);

                }

                if(isBdmv){
                    Directory bluRay = new Directory();
                    bluRay.setType("blu-ray");
                    bluRay.setUri("bluray:///" + cleanUriBdmv);
                    bluRay.setName(play_blu_ray);
                    p.add(p.size(), bluRay);
                }

                callback.onBrowseComplete(p);

            });

        }

    }

    @Override
    public void onRequestPressBack() {
        onBackPressed();
    }

    @Override
    public Directory onRequestCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Stores the directory and renames a ".." parent entry after the last part of its display
     * path, so the saved object carries the folder's real name; this changes the passed object
     * itself.
     */
    @Override
    public void saveCurrentDirectory(Directory dir) {
        currentDirectory = dir;
        if (currentDirectory.getName().equals("..")) {
            String name = BrowseUtils.name(currentDirectory.getDisplayPath());
            currentDirectory.setName(name);
        }
    }

    /**
     * Each status update brings a new Player object: it takes over the old instance's tasks
     * through copyTasksFrom, becomes the shared instance and the widget's player, triggers a
     * widget update broadcast, and is passed to the visible page.
     */
    public void updateUI(Player p) {

        // don't update the playlist, that's handled by updatePlaylist()
        p.copyTasksFrom(Player.Instance);
        Player.Instance = p;
        WidgetProvider.player = p;
        sendBroadcast(new Intent(this, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE));

        VLCFragment fragment = getVisiblePagerFragment();
        if(fragment != null) fragment.onPlayerUpdate(Player.Instance);

    }

    public void updateUI(ArrayList<Track> playlist) {

        // Only the visible pager page receives the playlist.
        VLCFragment fragment = getVisiblePagerFragment();
        if(fragment != null) fragment.onPlaylistUpdate(playlist);

    }

    /**
     * Four pages: 0 browse root, 2 advanced controls, 3 settings, and the remote page at 1 or any
     * other position. FragmentPagerAdapter keeps the fragments it creates under the switcher tags
     * that getVisiblePagerFragment looks up. getCount must stay in step with the buttons and icon
     * arrays.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {

            switch(position) {
                case 0: return new FragmentBrowseRoot();
                case 2: return new FragmentAdvancedControls();
                case 3: return FragmentSettings.newInstance(true);
                default: return new FragmentRemote();
            }

        }

    }

}
