/*
 * Lets the user browse folders on the remote PC, open them, and play or enqueue media from the
 * listing. Every navigation path (home, drive roots, row taps, up, openDirectory) asks the host
 * activity's Callbacks.onRequestBrowse for a listing. Each reply goes through
 * BrowseListAdapter.setSource, which adds an up entry, filters, sorts and shows it, and usually
 * then through updateBreadcrumbsView. updateBreadcrumbsView stores the shown path per PC so
 * lastBrowsePath can reopen it when the view is next created. Search filtering works on the
 * adapter's cached full listing, and the play/add mode flag held by the adapter decides which
 * command each row's action button sends.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import com.android.volley.VolleyError;
import com.garvenor.android.vlcremote_us.Listeners.BrowseCallback;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.Models.TargetCommand;
import com.garvenor.android.vlcremote_us.Prefs;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.get_full_version;
import com.garvenor.android.vlcremote_us.utils.BrowseUtils;
import com.garvenor.android.vlcremote_us.utils.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentBrowse extends VLCFragment {
    /**
     * Name of the SharedPreferences file that maps each PC's remote id to the last path shown for
     * it.
     */
    private static final String BROWSE_PATHS = "urlsPaths";
    @BindView(R.id.TextRemote)
    TextView computerName;
    @BindString(R.string.err_no_internet)
    String err_no_internet;
    /**
     * All seven toolbar buttons, so the inherited ON_TOUCH action can be applied to them in one
     * call.
     */
    @BindViews({R.id.btnFullScreen, R.id.btnModePlayAdd, R.id.btnTV, R.id.btnSetDefault, R.id.btnDrive, R.id.btnHome, R.id.btnUpDir})
    List<ImageButton> browseButtons;
    @BindView(R.id.btnModePlayAdd)
    ImageButton btnModePlayAdd;
    @BindString(R.string.no_internet)
    String no_internet;
    @BindString(R.string.freeVersion)
    String freeVersion;
    @BindView(R.id.btnStopSearch)
    ImageButton btnSearchStop;
    @BindView(R.id.EditSearch)
    EditText editSearch;

    /**
     * Opened in onCreateView, then written by updateBreadcrumbsView and read by lastBrowsePath,
     * keyed by Player.Instance.getPC().getRemoteId().
     */
    private SharedPreferences pathsToUrls;
    private BrowseListAdapter adapter;
    private ListView listFiles;
    /**
     * Footer row attached only while the shown list has more than 20 rows, and removed again when
     * it drops to 20 or fewer.
     */
    private View listFooter;
    private TextView topNoticeTextView;
    private RelativeLayout upgradeTap;


    /**
     * Non-cancelable, so it closes only through its single button; shown when the internet check
     * behind the TV button fails.
     */
    private void NoConnectionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(no_internet);
        dialogBuilder
                .setMessage(err_no_internet)
                .setCancelable(false).setNegativeButton("ОК", (dialog, id) -> dialog.dismiss());
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Swaps the whole browse area in the parent fragment's container and adds it to the back
     * stack, so Back returns here. A missing parent (NullPointerException) or a commit after state
     * was saved (IllegalStateException) is swallowed, and the screen then stays unchanged.
     */
    private void replaceBrowseRoot(VLCFragment fragment) {
        if (isAdded()) {
            try {
                FragmentManager fragmentManager = this.getParentFragment().getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_browse_root, fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (IllegalStateException | NullPointerException ignored) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the returned root is attached by the fragment framework
        // rather than here.
        View rootView = inflater.inflate(R.layout.remote_browse, null, false);
        ButterKnife.bind(this, rootView);
        final Player player = Player.Instance;

        topNoticeTextView = rootView.findViewById(R.id.topNoticeText);
        upgradeTap = rootView.findViewById(R.id.upgradeNoticeContainer);
        computerName.setText(player.getPC().getName());
        // isPaid is inherited; free users see the upgrade banner, which opens the full-version
        // screen through upgradeTap.
        upgradeTap.setVisibility(isPaid() ? View.GONE : View.VISIBLE);

        pathsToUrls = getActivity().getSharedPreferences(BROWSE_PATHS, Context.MODE_PRIVATE);
        listFiles = rootView.findViewById(R.id.PlaylistList);

        // The adapter starts empty; the first real listing arrives asynchronously from
        // lastBrowsePath at the end of this method.
        adapter = new BrowseListAdapter(getActivity(), new ArrayList<Player.Directory>());
        listFooter = createFooter();
        listFiles.setFastScrollEnabled(false);
        listFiles.setAdapter(adapter);
        // Any exception from handling a tap is printed instead of crashing. That includes a
        // position past the end of dirs, for example from a click on the footer row.
        listFiles.setOnItemClickListener((parent1, view, position, id) -> {
            try {
                HandlePressOnBrowse(position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // Applies the ON_TOUCH action inherited from VLCFragment to every toolbar button.
        ViewCollections.run(browseButtons, ON_TOUCH);

        // Text watcher for search
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handleSearch(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Clears the search box before lastBrowsePath runs, so the first listing is not filtered
        // by leftover text.
        hideKeyboard();
        lastBrowsePath();
        return rootView;
    }

    /**
     * Always filters from the full cached listing, not from the previous result. Typing "ab" after
     * "a" filters the whole folder again, and an empty string restores every entry. Matching is a
     * case-insensitive substring test on the name.
     */
    private void handleSearch(String search) {
        adapter.restoreCachedSource();
        ArrayList<Player.Directory> newList = new ArrayList<>();
        for (int i = 0; i < adapter.dirs.size(); i++) {
            if (adapter.dirs.get(i).getName().toLowerCase().contains(search.toLowerCase())) {
                newList.add(adapter.dirs.get(i));
            }
        }
        // Only dirs is replaced; cachedDirs keeps the full listing so the next keystroke or a
        // cleared box can restore it.
        adapter.dirs = newList;
        if (newList.size() > 20) {
            // The footer count check keeps the footer from being added twice when several
            // keystrokes in a row leave more than 20 matches.
            if (listFiles.getFooterViewsCount() == 0) {
                listFiles.addFooterView(listFooter);
            }
            listFiles.setFastScrollEnabled(false);
        } else {
            if (listFiles.getFooterViewsCount() == 1) {
                try {
                    listFiles.removeFooterView(listFooter);
                } catch (ClassCastException e) {
                }
            }
            listFiles.setFastScrollEnabled(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the footer row with its text cleared; the same view instance is added and removed
     * repeatedly rather than re-inflated.
     */
    View createFooter() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.listfooter, null);
        TextView tvText = view.findViewById(R.id.tvText);
        tvText.setText("");
        return view;
    }

    private void lastBrowsePath() {
        final Callbacks callbacks = getCallbackActivity();
        if (callbacks != null) {
            String pcID = Player.Instance.getPC().getRemoteId();
            String url;
            if (this.pathsToUrls.contains(pcID)) {
                url = this.pathsToUrls.getString(pcID, "");
            } else {
                //default to home directory if none (first time on device) saved
                url = "file://~";
            }
            final String finalUrl = url;
            callbacks.onRequestBrowse(finalUrl, directories -> {
                if (adapter != null) {
                    adapter.setSource(new Player.Directory(finalUrl), directories);
                }
                updateBreadcrumbsView();
            });
        }
    }

    /**
     * Toggles between playing and enqueueing. Redrawing the rows updates each row's action icon,
     * and resetPlayAddMode updates the toolbar button to match.
     */
    private void HandleModePlayAdd() {
        adapter.isAddMode = !adapter.isAddMode;
        adapter.notifyDataSetChanged();
        resetPlayAddMode();
    }

    /**
     * Relies on setSource having sorted the up entry to row 0. The click goes through the list's
     * item-click listener, so it ends in HandlePressOnBrowse(0) like a real tap.
     */
    private void handleUpDir() {
        if (adapter.dirs.size() != 0) {
            String drive = adapter.dirs.get(0).getName();
            // если первый элемент в списке удаленные файлы или не папка, то перемещаемся на диск
            if (drive.toLowerCase().contains("recycle.bin") || !adapter.dirs.get(0).isDirectory()) {
                handleDrive();
            } else if (!drive.contains(":\\")) {
                // иначе, если это не корень диска, открываем первый элемент списка
                View item = adapter.getView(0, null, null);
                listFiles.performItemClick(item, 0, 0);
            }
        }
    }

    /**
     * Fires three independent listing requests for the Windows, macOS and Linux root locations.
     * Each reply is handled on its own in handleDrive(String), so whichever accepted reply arrives
     * last is what stays on screen.
     */
    private void handleDrive() {
        final Callbacks callbacks = getCallbackActivity();
        if (callbacks == null) {
            return;
        }
        handleDrive("file:///c:/..");
        handleDrive("file:///Volumes");
        handleDrive("file:///media");
    }

    private void handleDrive(String path) {

        final Player.Directory targetDirectory = new Player.Directory(path);
        targetDirectory.setName("Root");
        targetDirectory.setPath(path);
        final Callbacks callbacks = getCallbackActivity();
        if (callbacks != null) {
            callbacks.saveCurrentDirectory(targetDirectory);
            callbacks.onRequestBrowse(path, directories -> {
                for (Player.Directory d : directories) {
                    if (d.getUri().equals("file:///Applications")) {
                        return;
                    }
                }
                if (directories.size() != 0) {
                    if (getCallbackActivity() != null) {
                        if (adapter != null) {
                            adapter.setSource(new Player.Directory(path), directories);
                        }
                        updateBreadcrumbsView();
                        getCallbackActivity().saveCurrentDirectory(targetDirectory);
                    }
                }
            });
        }
    }

    private void handleHome() {
        final Callbacks callbacks = getCallbackActivity();
        if (callbacks != null) {
            final String homeUri = "file://~";

            callbacks.onRequestBrowse(homeUri, directories -> {
                if (adapter != null) {
                    adapter.setSource(new Player.Directory(homeUri), directories);
                }
                updateBreadcrumbsView();
            });
        }
    }

    private void HandlePressOnBrowse(int position) {
        final Callbacks callbacks = getCallbackActivity();
        if (callbacks == null) {
            return;
        }
        final Player.Directory dir = adapter.dirs.get(position);
        if (dir.isDirectory()) {
            callbacks.saveCurrentDirectory(dir);
            final String url = dir.normalisedUri();
            if (url.equals("file://")
                    || url.equals("file:///")) {
                handleDrive();
            } else {
                callbacks.onRequestBrowse(url, directories -> {
                    if (adapter != null) {
                        adapter.setSource(new Player.Directory(url), directories);
                    }
                    updateBreadcrumbsView();
                });
            }
        } else if (isPaid()) {
            if (adapter.isAddMode) {
                // The enqueue command gets the clean URI unencoded, while the play command below
                // gets it URL-encoded as ISO-8859-1.
                callbacks.onRequestCommand(TargetCommand.ENQUEUE_TRACK_PATH, dir.cleanUri());
            } else {
                String urlStr = dir.cleanUri();
                try {
                    // If the charset were unsupported, the unencoded URI would be sent unchanged.
                    urlStr = URLEncoder.encode(urlStr, "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                }
                callbacks.onRequestCommand(TargetCommand.PLAY_TRACK_PATH, urlStr);
                hideKeyboard();
                // After starting playback, the host is asked to go back, leaving the browser;
                // enqueueing keeps the user here to add more.
                callbacks.onRequestPressBack();
            }
        } else {
            startActivity(new Intent(getActivity(), get_full_version.class));
        }
    }

    /**
     * Shows the icon for the mode currently in effect; called after every toggle.
     */
    private void resetPlayAddMode() {
        if (adapter.isAddMode) {
            btnModePlayAdd.setImageResource(R.drawable.browse_mode_add);
        } else {
            btnModePlayAdd.setImageResource(R.drawable.browse_mode_play);
        }
    }

    private void updateBreadcrumbsView() {
        String path = Player.currentBrowseUri;

        if (path.endsWith("/..")) {
            path = path.substring(0, path.length() - 3);
        }
        final Player.Directory shownDirectory = new Player.Directory(path);
        SharedPreferences.Editor ed = this.pathsToUrls.edit();
        ed.putString(Player.Instance.getPC().getRemoteId(), path);
        ed.apply();
        if (isAdded()) {
            if (isPaid()) {
                if (adapter != null && adapter.dirs != null && adapter.dirs.size() > 0) {
                    if (topNoticeTextView != null && shownDirectory.getDisplayPath() != null) {
                        topNoticeTextView.setText(shownDirectory.getDisplayPath());
                    }
                }
            } else if (topNoticeTextView != null) {
                topNoticeTextView.setText(freeVersion);
            }
        }
    }

    /**
     * Requests a listing of the folder first and sends the play or enqueue command only from its
     * callback, using the folder's raw URI; the listing itself is not used. The mode is read when
     * the reply arrives, not when the button is tapped.
     */
    private void playFolder(final Player.Directory folder) {
        if (getCallbackActivity() == null) {
            return;
        }
        getCallbackActivity().onRequestBrowse(folder.getUri(), directories -> {
            if (getCallbackActivity() == null) {
                return;
            }
            if (adapter != null && adapter.isAddMode) {
                getCallbackActivity().onRequestCommand(TargetCommand.ENQUEUE_TRACK_PATH, folder.getUri());
            } else {
                getCallbackActivity().onRequestCommand(TargetCommand.PLAY_TRACK_PATH, folder.getUri());
                hideKeyboard();
                getCallbackActivity().onRequestPressBack();
            }
        });
    }

    /**
     * Same sequence as playFolder, but for a single file row's action button.
     */
    private void playFile(Player.Directory file) {
        if (getCallbackActivity() == null) {
            return;
        }
        getCallbackActivity().onRequestBrowse(file.getUri(), directories -> {
            if (getCallbackActivity() == null) {
                return;
            }
            if (adapter != null && adapter.isAddMode) {
                getCallbackActivity().onRequestCommand(TargetCommand.ENQUEUE_TRACK_PATH, file.getUri());
            } else {
                getCallbackActivity().onRequestCommand(TargetCommand.PLAY_TRACK_PATH, file.getUri());
                hideKeyboard();
                getCallbackActivity().onRequestPressBack();
            }
        });
    }

    /**
     * Returns null while the fragment has no activity, which is why callers check it. An activity
     * that does not implement Callbacks would make the cast throw.
     */
    private Callbacks getCallbackActivity() {
        return ((Callbacks) getActivity());
    }

    /**
     * Setting the text to "" fires the search watcher, which restores the full cached listing;
     * clearing the search is therefore a side effect of every call.
     */
    private void hideKeyboard() {
        if (editSearch != null) {
            editSearch.setText("");
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
    }

    @OnClick(R.id.upgradeNoticeContainer)
    public void upgradeTap(View view) {
        startActivity(new Intent(getActivity(), get_full_version.class));
    }

    @OnClick(R.id.btnUpDir)
    public void btnUp(View view) {
        hideKeyboard();
        handleUpDir();
    }

    @OnClick(R.id.btnTV)
    public void btnTv(View view) {
        // Checks connectivity before opening the online video screen; on failure a dialog is shown
        // and the browser stays in place.
        Volley.checkInternetConnection(getActivity(), new ResponseListener() {
            @Override
            public void onError(VolleyError error) {
                try {
                    NoConnectionDialog();
                } catch (Exception jex) {
                    jex.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String result) {
                replaceBrowseRoot(new FragmentYoutube());
            }
        });
    }

    @OnClick(R.id.btnHome)
    public void btnHome(View view) {
        hideKeyboard();
        handleHome();
    }

    @OnClick(R.id.btnDrive)
    public void btnDrive(View view) {
        hideKeyboard();
        handleDrive();
    }

    @OnClick(R.id.btnSetDefault)
    public void btnFavourite(View view) {
        // Opens the favourites screen in place of this one, through the same back-stack
        // replacement as the TV button.
        replaceBrowseRoot(new FragmentFavorites());
    }

    @OnClick(R.id.btnModePlayAdd)
    public void btnModePlayAdd(View view) {
        HandleModePlayAdd();
    }

    @OnClick(R.id.btnFullScreen)
    public void btnFullscreen(View view) {
        final Callbacks callbacks = getCallbackActivity();
        if (callbacks != null) {
            callbacks.onRequestCommand(TargetCommand.FULLSCREEN);
        }
    }

    @OnClick(R.id.btnStopSearch)
    public void btnSearchStop(View view) {
        hideKeyboard();
    }

    /**
     * Public entry for opening a given directory from outside. The request uses the normalised
     * URI, but the directory object itself goes to setSource to build the up entry.
     * onCompletionCallback runs after the list and breadcrumbs are updated. It never runs when
     * there is no host activity.
     */
    public void openDirectory(final Player.Directory directory, final OnCompletionCallback onCompletionCallback) {
        final Callbacks callbacks = getCallbackActivity();
        if (callbacks != null) {
            callbacks.onRequestBrowse(directory.normalisedUri(), directories -> {
                if (adapter != null) {
                    adapter.setSource(directory, directories);
                }
                updateBreadcrumbsView();
                onCompletionCallback.onCompleted();
            });
        }
    }

    /**
     * Implemented by the host activity, which performs the remote requests; this fragment only
     * reaches it through getCallbackActivity.
     */
    public interface Callbacks {
        void onRequestCommand(final TargetCommand command);

        void onRequestCommand(final TargetCommand command, final String value);

        void onRequestBrowse(final String url, final BrowseCallback callback);

        void onRequestPressBack();

        void saveCurrentDirectory(final Player.Directory directory);
    }

    public interface OnCompletionCallback {
        void onCompleted();
    }

    /**
     * Caches a row's subviews in the row's tag so recycled rows skip repeated findViewById calls.
     */
    public static class ViewHolder {
        TextView text;
        ImageView icon;
        ImageView action;
        RelativeLayout rightButtonBackground;
        RelativeLayout rightButtonHalo;
    }

    /**
     * dirs is what the list shows, possibly filtered by search. cachedDirs is the last full
     * listing accepted by setSource. isAddMode chooses between enqueue and play for every action
     * button.
     */
    private class BrowseListAdapter extends BaseAdapter {
        final Context context;
        ArrayList<Player.Directory> dirs;
        ArrayList<Player.Directory> cachedDirs;
        boolean isAddMode;

        BrowseListAdapter(Context context, ArrayList<Player.Directory> dirs) {
            this.context = context;
            this.dirs = dirs;
            // Both fields start as the same list object, so restoring the cache before any listing
            // arrives yields the empty list.
            this.cachedDirs = dirs;
        }

        /**
         * Inserts an up entry at the front unless the listing already has one. It changes the
         * caller's list in place, so the reply list itself gains the entry.
         */
        private void addUpIfNeeded(final Player.Directory dir, ArrayList<Player.Directory> dirs) {
            for (Player.Directory d : dirs) {
                if (BrowseUtils.isUpItem(d)) {
                    return;
                }
            }
            final String upUrl = BrowseUtils.upItem(dir.getUri());
            Player.Directory directory = new Player.Directory(upUrl);
            directory.setType("dir");
            dirs.add(0, directory);
        }

        @Override
        public int getCount() {
            return dirs.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the entry; callers read adapter.dirs directly instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(context);

            // Background resources are cleared once when the row is created; the per-entry
            // clearing below handles recycled rows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.browse_list_item, null);
                holder.icon = convertView.findViewById(R.id.icon);
                holder.text = convertView.findViewById(R.id.text);
                holder.action = convertView.findViewById(R.id.OtherAction);
                holder.rightButtonBackground = convertView.findViewById(R.id.AbsoluteLayout02);
                holder.rightButtonHalo = convertView.findViewById(R.id.bg_browse_viewimage);

                holder.rightButtonHalo.setBackgroundResource(0);
                holder.rightButtonBackground.setBackgroundResource(0);

                holder.text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Guards against a position beyond dirs, in which case the row is returned with its
            // old content.
            if (position < dirs.size()) {
                final Player.Directory dir = dirs.get(position);
                holder.text.setText(dir.getName());
                // Playing whole folders is off unless the "allowPlayingFolders" preference is set.
                final boolean isPlayFolders = Prefs.getBooleanPref(context, "allowPlayingFolders", false);
                // A reused row may still carry another entry's action, so it is cleared first.
                // Unsupported entries return before the action button is set up, so they get no
                // play or add action.
                holder.action.setImageResource(0);
                holder.rightButtonHalo.setBackgroundResource(0);
                holder.rightButtonBackground.setBackgroundResource(0);
                holder.rightButtonBackground.setOnClickListener(null);
                holder.rightButtonBackground.setClickable(false);
                if (!dir.isSupported()) {
                    holder.icon.setImageResource(R.drawable.browse_unknown);
                    return convertView;
                } else {
                    if (dir.isDirectory()) {
                        holder.icon.setImageResource(R.drawable.browse_folder);
                        // The ".." entry never gets a play or add button, even when folder playing
                        // is allowed.
                        if (isPlayFolders && !"..".equals(dir.getName())) {
                            holder.rightButtonBackground.setBackgroundResource(R.drawable.bg_browse_play_add);
                            holder.rightButtonHalo.setBackgroundResource(R.drawable.bg_browse_image_view);
                            holder.action.setImageResource(isAddMode ? R.drawable.browse_add : R.drawable.browse_play);
                            holder.action.setContentDescription(isAddMode ? "Add" : "Play");
                            holder.rightButtonBackground.setOnClickListener(v -> playFolder(dir));
                        }
                        return convertView;
                    } else {
                        if (dir.isAudio()) {
                            holder.icon.setImageResource(R.drawable.browse_music);
                            setupFileHolder(holder, dir);
                            return convertView;
                        } else if (dir.isVideo()) {
                            holder.icon.setImageResource(R.drawable.browse_movie);
                            setupFileHolder(holder, dir);
                            return convertView;
                        } else if (dir.isPlaylist()) {
                            holder.icon.setImageResource(R.drawable.browse_playlist);
                            setupFileHolder(holder, dir);
                            return convertView;
                        } else if (dir.isDvd()) {
                            holder.icon.setImageResource(R.drawable.browse_dvd);
                            setupFileHolder(holder, dir);
                            return convertView;
                        } else if (dir.isBluRay()) {
                            holder.icon.setImageResource(R.drawable.browse_dvd);
                            setupFileHolder(holder, dir);
                            return convertView;
                        } else if (dir.isStream()
                                || dir.isDisk()) {
                            holder.icon.setImageResource(R.drawable.browse_unknown);
                            setupFileHolder(holder, dir);
                            return convertView;
                        } else {
                            return convertView;
                        }
                    }
                }

            }
            return convertView;
        }

        /**
         * Gives a file row its play or add button; the icon and the spoken description follow
         * isAddMode at draw time.
         */
        private void setupFileHolder(ViewHolder holder, final Player.Directory dir) {
            holder.rightButtonBackground.setBackgroundResource(R.drawable.bg_browse_play_add);
            holder.rightButtonHalo.setBackgroundResource(R.drawable.bg_browse_image_view);
            holder.action.setImageResource(isAddMode ? R.drawable.browse_add : R.drawable.browse_play);
            holder.action.setContentDescription(isAddMode ? "Add" : "Play");
            holder.rightButtonBackground.setOnClickListener(v -> playFile(dir));
        }

        /**
         * Puts the full listing back before each search filter; it does not clear the search box.
         */
        void restoreCachedSource() {
            this.dirs = this.cachedDirs;
            this.notifyDataSetChanged();
        }

        void setSource(final Player.Directory dir, ArrayList<Player.Directory> dirs) {
            addUpIfNeeded(dir, dirs);
            // "onlyShowMedia" defaults to true: non-directory entries that are not playable are
            // dropped, while folders and the up entry always stay.
            final boolean isMediaOnly = Prefs.getBooleanPref(context, "onlyShowMedia", true);
            if (isMediaOnly) {
                for (int i = 0; i < dirs.size(); i++) {
                    if (!dirs.get(i).isDirectory()) {
                        if (!dirs.get(i).isPlayable()) {
                            dirs.remove(i);
                            // Stepping back after a removal makes the loop check the entry that
                            // shifted into this index.
                            i--;
                        }
                    }
                }
            }
            // An empty result keeps the previous listing on screen and only shows a toast. Neither
            // dirs nor cachedDirs change, so a search still filters the old folder.
            if (dirs.size() != 0) {
                this.dirs = this.cachedDirs = dirs;
                this.notifyDataSetChanged();
            } else {
                Toast.makeText(context, "This directory is unavailable",
                        Toast.LENGTH_SHORT).show();
            }
            // Rows are counted through the ListView rather than through dirs; the footer is kept
            // only above 20 rows.
            if (listFiles.getCount() > 20) {
                if (listFiles.getFooterViewsCount() == 0) {
                    listFiles.addFooterView(listFooter);
                }
                listFiles.setFastScrollEnabled(false);
            } else {
                if (listFiles.getFooterViewsCount() == 1) {
                    try {
                        listFiles.removeFooterView(listFooter);
                    } catch (ClassCastException e) {
                    }
                }
                listFiles.setFastScrollEnabled(false);
            }
            listFiles.smoothScrollToPosition(0);
            // Two stable sorts, name first and then folders first, give: the up entry, then
            // folders by name, then files by name. Ties in the second sort keep the name order.
            // The list sorted here is the same object now held by dirs, so rows show this order.
            Collections.sort(dirs, new SortFileName());
            Collections.sort(dirs, new SortFolder());
        }

        public class SortFileName implements Comparator<Player.Directory> {
            @Override
            public int compare(Player.Directory file1, Player.Directory file2) {
                // Case-insensitive, so "abc" and "ABC" compare as equal and keep their incoming
                // order.
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
        }

        public class SortFolder implements Comparator<Player.Directory> {
            @Override
            public int compare(Player.Directory file1, Player.Directory file2) {
                // The up entry sorts ahead of everything else, whichever side of the comparison it
                // is on.
                if (BrowseUtils.isUpItem(file1)) {
                    return -1;
                }
                if (BrowseUtils.isUpItem(file2)) {
                    return 1;
                }
                // Returning 0 for two folders or two files lets the stable sort keep the
                // alphabetical order from SortFileName.
                if (file1.isDirectory() == file2.isDirectory()) {
                    return 0;
                } else if (file1.isDirectory() && !file2.isDirectory()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }
    }
}
