/*
 * Shows a list of advanced playback controls for the current remote player and turns taps into
 * commands. Most list entries go to the host activity through Callbacks. The DVD entry opens a
 * dialog of navigation buttons that also go through the activity. The precise entry opens a dialog
 * whose pickers send volume and seek requests straight over Volley. While that dialog shows, each
 * player update refreshes its pickers, except while a picker is being scrolled and for the updates
 * lockUpdate says to skip. The dialog is dismissed along with the fragment's views.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.garvenor.android.vlcremote_us.Adapters.ControlsAdapter;
import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.Models.TargetCommand;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.utils.Volley;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FragmentAdvancedControls extends VLCFragment {

    /**
     * Counts player updates to skip before the precise pickers are refreshed again. It is set to
     * Integer.MAX_VALUE while a picker scrolls and to 2 when scrolling stops, then lowered by one
     * on each skipped update, so a picker keeps the value just sent instead of jumping back to an
     * older status.
     */
    private int lockUpdate = 0;

    @BindString(R.string.options)
    String options;

    @BindString(R.string.pos_and_volume)
    String posAndVolumeHeader;

    @BindString(R.string.delays)
    String delays;

    @BindString(R.string.speed)
    String speed;

    @BindString(R.string.dvd_navigation)
    String dvd_navigation;

    @BindString(R.string.subtitles)
    String subtitles;

    @BindString(R.string.audio_track)
    String audio_track;

    @BindString(R.string.audio_device)
    String audio_device;

    @BindString(R.string.aspect_ratio)
    String aspect_ratio;

    @BindString(R.string.crop_aspect_ratio)
    String crop_aspect_ratio;

    @BindString(R.string.save_snapshot)
    String save_snapshot;

    @BindString(R.string.audio_delay_up)
    String audio_delay_up;

    @BindString(R.string.audio_delay_down)
    String audio_delay_down;

    @BindString(R.string.subtitles_delay_up)
    String subtitles_delay_up;

    @BindString(R.string.subtitles_delay_down)
    String subtitles_delay_down;

    @BindString(R.string.faster)
    String faster;

    @BindString(R.string.slower)
    String slower;

    @BindString(R.string.precise_pos_and_volume)
    String precisePosAndVolume;

    @BindView(R.id.TextRemote)
    TextView computerName;

    /**
     * Pickers of the precise dialog; they stay null until that dialog is first built, and
     * updatePreciseDialogControls needs them to be set.
     */
    NumberPicker volPicker;
    NumberPicker minPicker;
    NumberPicker secPicker;

    Player player;
    /**
     * Set when the precise dialog is built and cleared in onDestroyView; the close button
     * dismisses it without clearing it, so onPlayerUpdate also checks isShowing.
     */
    Dialog preciseDialog;

    ListView mListView;

    /**
     * Implemented by the host activity, which carries out every command not handled inside this
     * fragment.
     */
    public interface Callbacks {
        void onRequestCommand(TargetCommand target);
    }

    private Callbacks getCallbackActivity() {
        // Fails with a ClassCastException if the host activity does not implement Callbacks.
        return (Callbacks) getActivity();
    }

    private ArrayList<ControlsAdapter.ControlsListItem> getControls() {
        // Entries built with true and a null command act as section headers, which onListClick
        // ignores; the order of adds here is the order shown in the list.
        ArrayList<ControlsAdapter.ControlsListItem> controls = new ArrayList<>();
        controls.add(new ControlsAdapter.ControlsListItem(true, "DVD", null));
        controls.add(new ControlsAdapter.ControlsListItem(false, dvd_navigation, TargetCommand.DVD_NAVIGATION));
        controls.add(new ControlsAdapter.ControlsListItem(true, options, null));
        controls.add(new ControlsAdapter.ControlsListItem(false, subtitles, TargetCommand.SUBTITLES));
        controls.add(new ControlsAdapter.ControlsListItem(false, audio_track, TargetCommand.AUDIO_TRACK));
        controls.add(new ControlsAdapter.ControlsListItem(false, aspect_ratio, TargetCommand.ASPECT_RATIO));
        controls.add(new ControlsAdapter.ControlsListItem(false, crop_aspect_ratio, TargetCommand.CROP_ASPECT_RATIO));
        controls.add(new ControlsAdapter.ControlsListItem(false, save_snapshot, TargetCommand.SAVE_SNAPSHOT));
        controls.add(new ControlsAdapter.ControlsListItem(false, audio_device, TargetCommand.AUDIO_DEVICE));
        controls.add(new ControlsAdapter.ControlsListItem(true, posAndVolumeHeader, null));
        controls.add(new ControlsAdapter.ControlsListItem(false, precisePosAndVolume, TargetCommand.PRECISE_POS_VOLUME));
        controls.add(new ControlsAdapter.ControlsListItem(true, speed, null));
        controls.add(new ControlsAdapter.ControlsListItem(false, faster, TargetCommand.FASTER));
        controls.add(new ControlsAdapter.ControlsListItem(false, slower, TargetCommand.SLOWER));
        controls.add(new ControlsAdapter.ControlsListItem(true, delays, null));
        controls.add(new ControlsAdapter.ControlsListItem(false, audio_delay_up, TargetCommand.AUDIO_DELAY_UP));
        controls.add(new ControlsAdapter.ControlsListItem(false, audio_delay_down, TargetCommand.AUDIO_DELAY_DOWN));
        controls.add(new ControlsAdapter.ControlsListItem(false, subtitles_delay_up, TargetCommand.SUBTITLES_DELAY_UP));
        controls.add(new ControlsAdapter.ControlsListItem(false, subtitles_delay_down, TargetCommand.SUBTITLES_DELAY_DOWN));
        return controls;
    }

    public void handleDialogDvd() {
        // Builds a new dialog on each call; each button sends one command through the activity and
        // leaves the dialog open, so only the close button dismisses it.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dvd);

        final ImageButton closeButton = dialog.findViewById(R.id.close);
        closeButton.setOnClickListener(v -> dialog.dismiss());

        final ImageButton upButton = dialog.findViewById(R.id.btnDVDUp);
        upButton.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.DVD_UP));

        final ImageButton rightButton = dialog.findViewById(R.id.btnDVDRight);
        rightButton.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.DVD_RIGHT));

        final ImageButton downButton = dialog.findViewById(R.id.btnDVDDown);
        downButton.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.DVD_DOWN));

        final ImageButton leftButton = dialog.findViewById(R.id.btnDVDLeft);
        leftButton.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.DVD_LEFT));

        final ImageButton selectButton = dialog.findViewById(R.id.btnDVDSelect);
        selectButton.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.DVD_SELECT));

        final ImageButton dvdMenuButton = dialog.findViewById(R.id.btnDVDMenu);
        dvdMenuButton.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.DVD_MENU));

        final ImageButton dvdFwd2Button = dialog.findViewById(R.id.btnDVDFwd2);
        setDefaultSelector(dvdFwd2Button);
        dvdFwd2Button.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.CHAPTER_NEXT));

        final ImageButton dvdBack2Button = dialog.findViewById(R.id.btnDVDBack2);
        setDefaultSelector(dvdBack2Button);
        dvdBack2Button.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.CHAPTER_PREVIOUS));

        final ImageButton dvdFwd3Button = dialog.findViewById(R.id.btnDVDFwd3);
        setDefaultSelector(dvdFwd3Button);
        dvdFwd3Button.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.TITLE_NEXT));

        final ImageButton dvdBack3Button = dialog.findViewById(R.id.btnDVDBack3);
        setDefaultSelector(dvdBack3Button);
        dvdBack3Button.setOnClickListener(v -> getCallbackActivity().onRequestCommand(TargetCommand.TITLE_PREVIOUS));

        dialog.show();
    }

    /** Creates the dialog for precise volume/position manipulation.
     */
    void handlePrecisePosVolumeDialog(){
        // The dialog can't be cancelled, so only the close button (or the end of the views)
        // dismisses it and it ends up not showing, which stops onPlayerUpdate from refreshing the
        // pickers.
        preciseDialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Dialog);
        preciseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        preciseDialog.setCancelable(false);
        preciseDialog.setContentView(R.layout.dialog_precise_position);

        minPicker = preciseDialog.findViewById(R.id.position_min);
        secPicker = preciseDialog.findViewById(R.id.position_sec);
        // remove the input filters of the position pickers' edit texts
        try
        {
            // The picker's text field is a private NumberPicker field reached by reflection; if
            // lookup or access fails, the stack trace is printed and both pickers keep their
            // default filters.
            Field inputTextField = NumberPicker.class
                    .getDeclaredField("mInputText");
            inputTextField.setAccessible(true);
            ((EditText) inputTextField.get(minPicker)).setFilters(new InputFilter[0]);
            ((EditText) inputTextField.get(secPicker)).setFilters(new InputFilter[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        volPicker = preciseDialog.findViewById(R.id.picker_volume);
        minPicker.setMinValue(0);
        secPicker.setMinValue(0);
        // Minute values under 60 show as two digits, e.g. 5 as "05"; from 60 on they show as hours
        // and minutes, e.g. 75 as "1:15".
        minPicker.setFormatter(value -> { if (value < 60) {
            return String.format("%02d", value);
        } else {
            return (value/60)+":"+String.format("%02d", value % 60);
        }});
        secPicker.setFormatter(value -> String.format("%02d", value));

        // Volume is picked on a 0 to 200 scale; the range is set before
        // updatePreciseDialogControls sets a value, since NumberPicker clamps values to its range.
        volPicker.setMinValue(0);
        volPicker.setMaxValue(200);

        //initialise the pickers from the current Player state
        updatePreciseDialogControls();

        //send the value once scrolling stops; block player updates while scrolling
        volPicker.setOnScrollListener((picker, scrollState) -> {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Maps the 0 to 200 picker onto the 0 to 512 scale used in the request, e.g. 100
                // becomes round(100 * 512 / 200) = 256.
                Volley.sendCommand(getActivity(), String.format("requests/status.json?command=volume&val=%d",
                        Math.round((picker.getValue() * 256.0F * 2.0F)/200.0F)));
                lockUpdate = 2;
            } else{
                lockUpdate = Integer.MAX_VALUE;
            }});

        minPicker.setOnScrollListener((picker, scrollState) -> {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // No seek is sent when the player reports zero length.
                if (Player.Instance.getLength() == 0) {
                    return;
                }

                // Seek target in seconds, e.g. 3 minutes and 15 seconds give 3 * 60 + 15 = 195.
                int position = picker.getValue() * 60 + secPicker.getValue();

                Volley.sendCommand(getActivity(), String.format("requests/status.json?command=seek&val=%d",
                        position));

                lockUpdate = 2;
            } else{
                lockUpdate = Integer.MAX_VALUE;
            }});

        // A one-element list holds the last seconds value so the lambda below can change it; -1
        // marks that no value has been seen yet.
        final List<Integer> prevValue = new ArrayList<>(0);
        prevValue.add(-1);

        secPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // The first change only records the value, since there is nothing earlier to compare
            // it with.
            if (prevValue.get(0) == -1) {
                prevValue.set(0, secPicker.getValue());
                return;
            }

            //carry into the minutes picker when secPicker wraps around
            if (prevValue.get(0) > 56 && picker.getValue() < 4) {
                if (minPicker.getValue() < minPicker.getMaxValue()) {
                    minPicker.setValue(minPicker.getValue() + 1);
                }
            } else if (prevValue.get(0) < 4 && picker.getValue() > 56) {
                if (minPicker.getValue() > 0) {
                    minPicker.setValue(minPicker.getValue() - 1);
                }
            }

            prevValue.set(0, secPicker.getValue());
        });

        secPicker.setOnScrollListener((picker, scrollState) -> {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (Player.Instance.getLength() == 0) {
                    return;
                }

                // Combines the seconds picker's new value with the current minutes, e.g. 2 and 40
                // seek to 160.
                int position = minPicker.getValue() * 60 + picker.getValue();

                Volley.sendCommand(getActivity(), String.format("requests/status.json?command=seek&val=%d",
                        position));

                lockUpdate = 2;
            } else{
                lockUpdate = Integer.MAX_VALUE;
            }});

        ImageButton closeButton = preciseDialog.findViewById(R.id.close);
        closeButton.setOnClickListener(v -> {
            preciseDialog.dismiss();
        });

        preciseDialog.show();
    }

    @OnItemClick(R.id.ControlsList)
    public void onListClick(AdapterView<?> parent, View v, int position, long id) {
        // The item is taken from the adapter at the tapped position, so header rows arrive here
        // too and are filtered out below.
        ControlsAdapter.ControlsListItem value = (ControlsAdapter.ControlsListItem) mListView.getAdapter().getItem(position);
        if (value.getCommand() == null) {
            return;
        }
        // Two entries open dialogs built in this fragment; all other commands are passed to the
        // activity.
        if (value.getCommand() == TargetCommand.DVD_NAVIGATION) {
            handleDialogDvd();
        }
        else if(value.getCommand() == TargetCommand.PRECISE_POS_VOLUME) {
            handlePrecisePosVolumeDialog();
        }
        else {
            getCallbackActivity().onRequestCommand(value.getCommand());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keep this fragment across configuration changes
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.advanced_controls, null);

        ButterKnife.bind(this, v);

        // Player.Instance is the same object the dialog code reads directly.
        player = Player.Instance;
        computerName.setText(player.getPC().getName());

        mListView = v.findViewById(R.id.ControlsList);
        mListView.setAdapter(new ControlsAdapter(getActivity(), getControls()));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity that goes with these views.
        if (preciseDialog != null) {
            // Clearing the field also keeps onPlayerUpdate away from the pickers once the views
            // are gone.
            preciseDialog.dismiss();
            preciseDialog = null;
        }
    }

    @Override
    public void onPlayerUpdate(Player player) {
	    super.onPlayerUpdate(player);
        // The pickers exist only once the dialog has been built, and they are refreshed only while
        // it shows.
        if (preciseDialog != null && preciseDialog.isShowing())
        {
            updatePreciseDialogControls();
        }
    }

    /**
     * Updates position min-sec and volume pickers if they are not currently being scrolled.
     */
    void updatePreciseDialogControls() {
        // With zero length both position pickers are pinned to 0, and the volume picker and
        // lockUpdate are left untouched.
        if (Player.Instance.getLength() == 0) {
            minPicker.setMaxValue(0);
            secPicker.setMaxValue(0);
            minPicker.setValue(0);
            secPicker.setValue(0);
        } else if (lockUpdate == 0) {
            volPicker.setValue(Math.round(Player.Instance.getVolume() * 200.0F / 512.0F));
            // Whole seconds come from the product of getPosition() and getLength(), cut to int.
            // E.g. length 605 and a product of 125.7 give maxMin 10, min 2 and seconds 125 % 60 =
            // 5; max is 605 - 120 = 485, so the seconds limit is 59. In the last minute, with min
            // 10, max is 5 and seconds stop at 5.
            int maxMin = Player.Instance.getLength() / 60,
                    min = (int) (Player.Instance.getPosition() * Player.Instance.getLength()) / 60,
                    max = Math.max(0, Player.Instance.getLength() - (min * 60));

            // Maxima are set before values because NumberPicker clamps a value to its current
            // range.
            minPicker.setMaxValue(maxMin);
            secPicker.setMaxValue(Math.min(max, 59));

            minPicker.setValue(min);
            secPicker.setValue((int) (Player.Instance.getPosition() * Player.Instance.getLength()) % 60);
        } else {
            // Each skipped update counts the lock down; while a scroll is running it sits at
            // Integer.MAX_VALUE, so updates stay blocked until scrolling stops and resets it to 2.
            lockUpdate--;
        }
    }
}
