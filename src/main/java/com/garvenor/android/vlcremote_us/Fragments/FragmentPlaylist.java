/*
 * Shows the remote player's playlist with a search box and four control buttons, and turns taps
 * into commands sent through the host activity's Callbacks. onCreateView binds the views, builds
 * the list and wires its listeners. After that, onPlaylistUpdate feeds tracks to the adapter and
 * reapplies the current search text, while onPlayerUpdate swaps button icons to match player
 * state. The adapter's tracks list is shared state: handleSearch replaces it with the filtered
 * subset, and the click handlers index into that subset by list position. Clearing the search
 * through hideKeyboard refilters with an empty string, which matches every track.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import com.garvenor.android.vlcremote_us.Adapters.PlaylistAdapter;
import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.Models.TargetCommand;
import com.garvenor.android.vlcremote_us.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentPlaylist extends VLCFragment {
    /**
     * Created in onCreateView only once an activity is attached; onPlaylistUpdate and handleSearch
     * use it directly and expect it to exist.
     */
    private PlaylistAdapter adapter;
    private int tracksCount;

    @BindView(R.id.TextRemote)
    TextView computerName;
    @BindView(R.id.btnFullScreen)
    ImageButton btnFullscreen;
    @BindView(R.id.btnRandom)
    ImageButton btnRandom;
    @BindView(R.id.btnEmptyPlaylist)
    ImageButton btnClean;
    @BindView(R.id.btnStopSearch)
    Button btnSearchStop;
    @BindView(R.id.btnRepeat)
    ImageButton btnRepeat;
    @BindView(R.id.EditSearch)
    EditText editSearch;

    /**
     * The same four buttons held by the single fields, grouped so the inherited ON_TOUCH action
     * can be applied to each of them in one call.
     */
    @BindViews({ R.id.btnFullScreen, R.id.btnRandom, R.id.btnRepeat, R.id.btnEmptyPlaylist })
    List<ImageButton> touchButtons;

    @BindString(R.string.would_you_like2) String would_you_like2;
    @BindString(R.string.are_you_sure)    String are_you_sure;
    @BindString(R.string.yes)             String yes;
    @BindString(R.string.no)              String no;


    @OnClick(R.id.btnEmptyPlaylist)
    public void btnClean(View view) {
        // Clearing the whole playlist needs confirmation: only the positive button sends
        // CLEAN_PLAYLIST, and the negative button just dismisses the dialog.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setMessage(would_you_like2);
        builder1.setIcon(android.R.drawable.ic_dialog_alert);
        builder1.setPositiveButton(yes, (dialog, which) -> getCallbackActivity().onRequestCommand(TargetCommand.CLEAN_PLAYLIST));
        builder1.setNegativeButton(no, (dialog, which) -> { /* Nothing here */ });
        builder1.create();
        builder1.show();
    }

    @OnClick(R.id.btnFullScreen)
    public void btnFullscreen(View view) {
        getCallbackActivity().onRequestCommand(TargetCommand.FULLSCREEN);
    }

    @OnClick(R.id.btnRandom)
    public void btnRandom(View view) {
        getCallbackActivity().onRequestCommand(TargetCommand.RANDOM);
    }

    @OnClick(R.id.btnRepeat)
    public void btnRepeat(View view) {
        getCallbackActivity().onRequestCommand(TargetCommand.REPEAT);
    }

    @OnClick(R.id.btnStopSearch)
    public void btnSearchStop(View view) {
        hideKeyboard();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Starts each activity creation with an empty search and no soft keyboard.
        hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The fragment instance is kept across activity re-creation, so its fields outlive the
        // view that is rebuilt here.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.remote_playlist, null);

        ButterKnife.bind(this, view);

        Player player = Player.Instance;
        computerName.setText(player.getPC().getName());

        ViewCollections.run(touchButtons, ON_TOUCH);

        ListView listTracks = view.findViewById(R.id.PlaylistList);
        TextView emptyView = getEmptyView();
        // The empty view takes the list's layout params and is added to the same parent, so the
        // list can switch to it whenever it has no items.
        emptyView.setLayoutParams(listTracks.getLayoutParams());
        ((ViewGroup)listTracks.getParent()).addView(emptyView);
        listTracks.setEmptyView(emptyView);

        if (getActivity() == null) return view;
        // Starts with no tracks; they arrive later through onPlaylistUpdate.
        adapter = new PlaylistAdapter(getActivity(), new ArrayList<>());
        listTracks.setAdapter(adapter);
        listTracks.setOnItemClickListener((parent1, view2, position, id) -> {
            // position indexes the list as currently filtered, so the id is read from
            // adapter.tracks as shown. After asking to play that track, the fragment asks the host
            // to press back.
            int trackId = adapter.tracks.get(position).getId();
            getCallbackActivity().onRequestCommand(TargetCommand.PLAY_TRACK_ID, trackId);
            getCallbackActivity().onRequestPressBack();
        });
        listTracks.setOnItemLongClickListener((parent2, view1, position, id) -> {
            HandleLongPressOnPlaylistList(position);
            return true;
        });

        editSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Refilters on every text change, including the clear done by hideKeyboard.
                handleSearch(s.toString());
            }
        });

        hideKeyboard();

        return view;
    }

    @Override
    public void onPlayerUpdate(Player player) {
        // Each icon uses its on or active variant when the matching player flag is true.
        btnRandom.setImageResource(player.isRandom() ? R.drawable.random_on : R.drawable.random);
        btnRepeat.setImageResource(player.isRepeat() ? R.drawable.repeat_on : R.drawable.repeat);
        btnFullscreen.setImageResource(player.isFullscreen() ? R.drawable.fullscreen_active : R.drawable.fullscreen);
    }

    @Override
    public void onPlaylistUpdate(ArrayList<Player.Track> tracks) {
        // The source is replaced on every update, since a reordered or changed playlist can keep
        // its count, and a search being shown is applied to the new tracks.
        tracksCount = tracks.size();
        adapter.setSource(tracks);
        handleSearch(editSearch.getText().toString());
    }

    /**
     * Filters from the adapter's restored cached source with a case-insensitive substring test.
     * For example, filter "AB" keeps "The Cab" because "the cab" contains "ab", and it drops
     * "Song". An empty filter keeps every track.
     */
    private void handleSearch(String filter)
    {
        adapter.restoreCachedSource();

        ArrayList<Player.Track> found = new ArrayList<>();
        for(int i = 0; i < adapter.tracks.size(); i++)
        {
            if(adapter.tracks.get(i).getName().toLowerCase().contains(filter.toLowerCase()))
            {
                found.add(adapter.tracks.get(i));
            }
        }
        // The filtered list replaces adapter.tracks, and the item click and long-press handlers
        // then index into it by position.
        adapter.tracks = found;
        adapter.notifyDataSetChanged();
    }

    private void HandleLongPressOnPlaylistList(final int position)
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setMessage(are_you_sure);
        builder1.setIcon(android.R.drawable.ic_dialog_alert);
        // The track is taken at the long press, so an update while the dialog is open does not
        // change which track is deleted.
        final int trackId = adapter.tracks.get(position).getId();
        builder1.setPositiveButton(yes, (dialog, which) -> {
            getCallbackActivity().onRequestCommand(TargetCommand.DELETE_TRACK_ID, trackId);
        });
        builder1.setNegativeButton(no, (dialog, which) -> {
            // Do nothing
        });
        builder1.create();
        builder1.show();
    }

    /**
     * Besides hiding the keyboard, this empties the search box, which fires the text watcher and
     * restores the unfiltered list. It needs an attached activity to reach the input method
     * service, and uses the search field's window token.
     */
    private void hideKeyboard() {
        // Clear the search and hide the keyboard by force
        editSearch.setText("");
        InputMethodManager upIMM = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        upIMM.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
    }

    /**
     * Must be implemented by the host activity. getCallbackActivity casts getActivity() to this
     * type, so a host that does not implement it throws ClassCastException on the first command.
     */
    public interface Callbacks {
        void onRequestCommand(TargetCommand command);
        void onRequestCommand(TargetCommand command, int val);
        void onRequestCommand(TargetCommand command, String val);
        void onRequestPressBack();
    }
    private Callbacks getCallbackActivity() {
        return (Callbacks)getActivity();
    }
}
