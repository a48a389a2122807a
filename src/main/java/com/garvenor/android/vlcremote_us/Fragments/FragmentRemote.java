/*
 * Drives the remote-control screen. Button and slider actions become TargetCommand requests
 * through the host activity's Callbacks, or volume events on the EventBus. Player and playlist
 * updates come back through onPlayerUpdate and onPlaylistUpdate and redraw the controls. Each
 * update is compared with cached previous* values and tracksCount, so only controls that changed
 * are redrawn, and onCreateView clears these caches for each new view. Playback position is
 * smoothed into an estimated start time, from which a once-per-second timer on the static handler
 * redraws the elapsed time while playing; onResume registers with the EventBus and starts that
 * timer, and onPause undoes both.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import com.android.volley.VolleyError;
import com.garvenor.android.vlcremote_us.Adapters.PlaylistAdapter;
import com.garvenor.android.vlcremote_us.Events.NotificationPermissionGranted;
import com.garvenor.android.vlcremote_us.Events.VolumeSetCommand;
import com.garvenor.android.vlcremote_us.Events.VolumeSetEvent;
import com.garvenor.android.vlcremote_us.Events.VolumeUpDownCommand;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.Models.Player.Track;
import com.garvenor.android.vlcremote_us.Models.TargetCommand;
import com.garvenor.android.vlcremote_us.Prefs;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.utils.Volley;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * The host activity must implement Callbacks, because getCallbackActivity casts getActivity() to
 * that interface.
 */
public class FragmentRemote extends VLCFragment {

    private static final int SKIP_STEP_1 = 10;
    private static final int SKIP_STEP_2 = 20;
    private static final int SKIP_STEP_3 = 30;
    private static final int SKIP_STEP_4 = 60;
    private static final int SKIP_STEP_5 = 300;
    /**
     * Smart seek distances in seconds, in the order getSkipDistance steps through them: 10, 20,
     * 30, 60, then 300 for every further press.
     */
    private static final int[] SKIP_STEPS = new int[]{SKIP_STEP_1, SKIP_STEP_2, SKIP_STEP_3, SKIP_STEP_4, SKIP_STEP_5};
    /**
     * Static, so the elapsed-time chain and its removal in onPause act on one handler shared by
     * every instance of this fragment.
     */
    static private Handler mHandler = new Handler();
    /**
     * Smart-skip state is static because seek is static and needs only a Context; only
     * getSkipDistance reads and writes these three fields.
     */
    static private long lastSkipTime = 0;
    static private boolean previousSmartSkipWasForward = false;
    static private int lastSmartSkipIndex = -1; // ensure the first is SKIP_STEP_1

    @BindView(R.id.btnFullScreen)
    ImageButton btnFullscreen;
    @BindView(R.id.TextRemote)
    TextView textName;
    @BindView(R.id.SeekBarPosition)
    SeekBar seekPosition;
    @BindView(R.id.SeekBarVolume)
    SeekBar seekVolume;
    /**
     * Its tracks field is replaced by onPlaylistUpdate and read by the item click handler,
     * onPlayerUpdate and playlistChanged.
     */
    private PlaylistAdapter adapter;
    @BindView(R.id.btnVolumeUp)
    ImageButton btnVolumeUp;
    @BindView(R.id.btnVolumeDown)
    ImageButton btnVolumeDown;
    /**
     * Every button in this list receives the inherited ON_TOUCH action in onCreateView.
     */
    @BindViews({R.id.btnFullScreen, R.id.btnVolumeUp, R.id.btnPrevSong, R.id.btnNextSong, R.id.btnStopPlay, R.id.btnPlayPause,
            R.id.btnClean, R.id.btnDVDBack2, R.id.btnDVDBack3, R.id.btnDVDFwd2, R.id.btnDVDFwd3})
    List<ImageButton> remoteButtons;

    @BindView(R.id.btnNextSong)
    ImageButton btnNext;

    @BindView(R.id.btnPrevSong)
    ImageButton btnPrev;

    @BindView(R.id.btnStopPlay)
    ImageButton btnStop;

    @BindView(R.id.btnClean)
    ImageButton btnClean;

    @BindView(R.id.btnRandom)
    ImageButton btnRandom;

    @BindView(R.id.btnRepeat)
    ImageButton btnRepeat;

    @BindView(R.id.btnRewind)
    ImageButton btnRewindBack;

    @BindView(R.id.btnForward)
    ImageButton btnRewindForward;

    @BindView(R.id.btnPlayPause)
    ImageButton btnPlayPause;

    @BindView(R.id.btnDVDUp)
    ImageButton btnDvdUp;

    @BindView(R.id.btnDVDDown)
    ImageButton btnDvdDown;

    @BindView(R.id.btnDVDLeft)
    ImageButton btnDvdLeft;

    @BindView(R.id.btnDVDRight)
    ImageButton btnDvdRight;

    @BindView(R.id.btnDVDMenu)
    ImageButton btnDvdMenu;

    @BindView(R.id.btnDVDSelect)
    ImageButton btnDvdSelect;

    @BindView(R.id.btnDVDBack2)
    ImageButton btnDvdBack2;

    @BindView(R.id.btnDVDBack3)
    ImageButton btnDvdBack3;

    @BindView(R.id.btnDVDFwd2)
    ImageButton btnDvdFwd2;

    @BindView(R.id.btnDVDFwd3)
    ImageButton btnDvdFwd3;

    @BindView(R.id.TextTotalTime)
    TextView textTimeTotal;

    @BindView(R.id.TextTimeFromStart)
    TextView textTimeFromStart;

    @BindView(R.id.TextTimeToEnd)
    TextView textTimeToEnd;

    @BindView(R.id.TextSong)
    TextView textSong;

    @BindView(R.id.TextDVD)
    TextView textDvd;
    @BindString(R.string.yes)
    String yes;

    @BindString(R.string.no)
    String no;

    @BindString(R.string.would_you_like2)
    String would_you_like2;

    /**
     * Last drawn states; null means nothing has been drawn yet, so the next onPlayerUpdate draws
     * that control whatever its value.
     */
    private Boolean previousIsRandom = null;
    private Boolean previousIsFullScreen = null;
    private Boolean previousIsPlaying = null;
    private Boolean previousPlayEnabled = null;
    private RepeatMode previousRepeatMode = RepeatMode.notset;
    private ListView playlist;
    /**
     * -1 until a playlist has been applied to the current views; after that, the track count last
     * shown.
     */
    private int tracksCount = -1;
    /**
     * Current playlist id last seen by playlistChanged; a different id from Player.Instance counts
     * as a playlist change.
     */
    private int previousActiveTrackId = -1;
    private long estimatedStartTime;    //current time - elapsed time
    /**
     * Current playlist id last seen by onPlayerUpdate, so the adapter is told the playing file
     * only when it changes; -1 after onCreateView.
     */
    private int lastPlayId;
    /**
     * Raw position in seconds from the latest player update, shown as it is while not playing.
     */
    private int measuredPosition;
    /**
     * Second last drawn by updateElapsedTime; -1 forces the next call to redraw.
     */
    private int smoothedMeasuredPosition;


    /**
     * Roughly halves the opacity of every pixel: DST_IN keeps the bitmap's colours and multiplies
     * its alpha by the source alpha 0x80, so an opaque pixel ends with alpha about 128. An
     * immutable bitmap is first copied to a mutable ARGB_8888 one, because a Canvas can only draw
     * into a mutable bitmap.
     */
    private Bitmap adjustOpacity(Bitmap bitmap) {
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x80000000, PorterDuff.Mode.DST_IN);
        return bitmap;
    }

    /**
     * Returns null while the fragment is detached, which the repeating volume runnables check for.
     */
    private Callbacks getCallbackActivity() {
        return (Callbacks) getActivity();
    }

    /**
     * Sends CLEAN_PLAYLIST only after the user confirms; the negative button just dismisses the
     * dialog.
     */
    @OnClick(R.id.btnClean)
    void btnClean() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(would_you_like2);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(yes, (dialog, which) -> getCallbackActivity().onRequestCommand(TargetCommand.CLEAN_PLAYLIST));
        builder.setNegativeButton(no, (dialog, which) -> {
        });
        builder.create();
        builder.show();
    }

    /**
     * Each DVD navigation button sends one TargetCommand through the host activity.
     */
    @OnClick(R.id.btnDVDDown)
    void btnDvdDown() {
        getCallbackActivity().onRequestCommand(TargetCommand.DVD_DOWN);
    }

    @OnClick(R.id.btnDVDLeft)
    void btnDvdLeft() {
        getCallbackActivity().onRequestCommand(TargetCommand.DVD_LEFT);
    }

    @OnClick(R.id.btnDVDMenu)
    void btnDvdMenu() {
        getCallbackActivity().onRequestCommand(TargetCommand.DVD_MENU);
    }

    @OnClick(R.id.btnDVDRight)
    void btnDvdRight() {
        getCallbackActivity().onRequestCommand(TargetCommand.DVD_RIGHT);
    }

    @OnClick(R.id.btnDVDSelect)
    void btnDvdSelect() {
        getCallbackActivity().onRequestCommand(TargetCommand.DVD_SELECT);
    }

    @OnClick(R.id.btnDVDUp)
    void btnDvdUp() {
        getCallbackActivity().onRequestCommand(TargetCommand.DVD_UP);
    }

    @OnClick(R.id.btnFullScreen)
    void btnFullscreen() {
        getCallbackActivity().onRequestCommand(TargetCommand.FULLSCREEN);
    }

    @OnClick(R.id.btnNextSong)
    void btnNext() {
        getCallbackActivity().onRequestCommand(TargetCommand.NEXT_TRACK);
    }

    @OnClick(R.id.btnPlayPause)
    void btnPlayPause() {
        getCallbackActivity().onRequestCommand(TargetCommand.PLAY_PAUSE);
    }

    @OnClick(R.id.btnPrevSong)
    void btnPrev() {
        getCallbackActivity().onRequestCommand(TargetCommand.PREVIOUS_TRACK);
    }

    @OnClick(R.id.btnRandom)
    void btnRandom() {
        getCallbackActivity().onRequestCommand(TargetCommand.RANDOM);
    }

    /**
     * Sends REPEAT when neither flag is set and LOOP when either is set; the mode that results is
     * decided by the player.
     */
    @OnClick(R.id.btnRepeat)
    void btnRepeat() {
        Player player = getCallbackActivity().onRequestPlayer();
        if (player.isLoop()) {
            getCallbackActivity().onRequestCommand(TargetCommand.LOOP);
        } else if (player.isRepeat()) {
            getCallbackActivity().onRequestCommand(TargetCommand.LOOP);
        } else {
            getCallbackActivity().onRequestCommand(TargetCommand.REPEAT);
        }
    }

    /**
     * The isAdded guard protects getActivity(), which seek needs as its Context for the preference
     * read and the request.
     */
    @OnClick(R.id.btnRewind)
    void btnRewindBack() {
        if (!isAdded()) return;

        seek(getActivity(), false);
    }

    @OnClick(R.id.btnForward)
    void btnRewindForward() {
        if (!isAdded()) return;

        seek(getActivity(), true);
    }

    @OnClick(R.id.btnStopPlay)
    void btnStop() {
        getCallbackActivity().onRequestCommand(TargetCommand.STOP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps this object's fields across activity recreation, even
        // though the views are inflated again each time.
        setRetainInstance(true);
        // The new views show the layout's defaults, so the next update draws every state again.
        previousIsRandom = previousIsFullScreen = previousIsPlaying = previousPlayEnabled = null;
        previousRepeatMode = RepeatMode.notset;
        // At -1, lastPlayId and smoothedMeasuredPosition make onPlayerUpdate and updateElapsedTime
        // redraw on their next call, and tracksCount makes playlistChanged report a change.
        tracksCount = lastPlayId = smoothedMeasuredPosition = -1;
        View remote = inflater.inflate(R.layout.remote_main, null);

        ButterKnife.bind(this, remote);
        textSong.setSelected(true); // Play scrolling song name


        // Applies the inherited ON_TOUCH action to every button in remoteButtons.
        ViewCollections.run(remoteButtons, ON_TOUCH);


        // Press and hold: ACTION_DOWN posts a volume-down command at once and then every 200 ms
        // until ACTION_UP or ACTION_CANCEL. Returning false leaves the event to the button's own
        // handling.
        btnVolumeDown.setOnTouchListener(new View.OnTouchListener() {
            final Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    // Ends the repeat once release has cleared the handler or the fragment has
                    // left its activity.
                    if (getCallbackActivity() == null || mHandler == null) return;
                    EventBus.getDefault().post(new VolumeUpDownCommand(false));
                    mHandler.postDelayed(this, 200);
                }
            };
            // This listener's own handler, not the static one; it is non-null only while the
            // button is held, so it also serves as the pressed flag that drops repeated
            // ACTION_DOWN and stray ACTION_UP events.
            private Handler mHandler;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mHandler != null) return true;
                        btnVolumeDown.setBackgroundResource(R.drawable.button_halo);
                        mHandler = new Handler();
                        mHandler.post(mAction);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mHandler == null) return true;
                        btnVolumeDown.setBackgroundResource(0);
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Same press-and-hold scheme as the volume-down button, posting VolumeUpDownCommand(true)
        // instead.
        btnVolumeUp.setOnTouchListener(new View.OnTouchListener() {
            final Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    if (getCallbackActivity() == null || mHandler == null) return;
                    EventBus.getDefault().post(new VolumeUpDownCommand(true));
                    mHandler.postDelayed(this, 200);
                }
            };
            private Handler mHandler;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mHandler != null) return true;
                        btnVolumeUp.setBackgroundResource(R.drawable.button_halo);

                        mHandler = new Handler();
                        mHandler.post(mAction);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mHandler == null) return true;
                        btnVolumeUp.setBackgroundResource(0);
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // The position slider runs from 0 to 100 as a percentage of track length; only user drags
        // send REWIND with that percentage, so the setProgress calls in updateElapsedTime send
        // nothing.
        seekPosition.setMax(100);
        seekPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    getCallbackActivity().onRequestCommand(TargetCommand.REWIND, progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekVolume.setMax(512);
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Posts on every change, including the setProgress in onVolumeSetEvent, because
                // fromUser is not checked here.
                EventBus.getDefault().post(new VolumeSetCommand(progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        playlist = remote.findViewById(R.id.PlaylistList);
        // When checkScreenSize() is true the empty view is attached here; otherwise
        // showDvdControls(false) below attaches one, because it finds no empty view set.
        if (checkScreenSize()) {
            TextView emptyView = getEmptyView();
            emptyView.setLayoutParams(playlist.getLayoutParams()); //needed for the text to be centered
            ((ViewGroup) playlist.getParent()).addView(emptyView);
            playlist.setEmptyView(emptyView);
        }
        adapter = new PlaylistAdapter(getActivity(), new ArrayList<Track>(), getCallbackActivity());
        playlist.setAdapter(adapter);
        playlist.setOnItemClickListener((adapterView, view, position, rowId) -> {
            // The player is sent the track's own id; the row position only indexes adapter.tracks.
            int realIndex = adapter.tracks.get(position).getId();
            getCallbackActivity().onRequestCommand(TargetCommand.PLAY_TRACK_ID, realIndex);
            adapter.notifyDataSetChanged();
            // Fetches the playlist again after the play request; on error nothing happens and the
            // list keeps its old content.
            Volley.getVLCPlaylistAsync(getActivity(), getCallbackActivity().onRequestPlayer().getPC(), new ResponseListener() {
                @Override
                public void onError(VolleyError e) {

                }

                @Override
                public void onSuccess(String response) {
                    try {
                        ArrayList<Track> playList = Player.Instance.parsePlaylist(response, getCallbackActivity().onRequestPlayer().getPC().isV3);
                        // A count of -1 makes playlistChanged return true even when the size and
                        // playlist id are unchanged, so the buttons are recomputed.
                        tracksCount = -1; //force refresh of buttons
                        onPlaylistUpdate(playList);
                        Timber.d("Playlist updated");
                    } catch (Exception e) {
                        Timber.d("Exception in thread: " + e.toString());
                    }


                }
            });

        });
        // First playlist fetch for the new views; the null check drops the reply if the fragment
        // left its activity before the reply arrived.
        Volley.getVLCPlaylistAsync(getActivity(), getCallbackActivity().onRequestPlayer().getPC(), new ResponseListener() {
            @Override
            public void onError(VolleyError e) {

            }

            @Override
            public void onSuccess(String response) {
                if (getCallbackActivity() == null) return;
                ArrayList<Track> playList = Player.Instance.parsePlaylist(response, getCallbackActivity().onRequestPlayer().getPC().isV3);
                onPlaylistUpdate(playList);
                Log.d("PlayerDebug", "Playlist updated");
            }
        });
        // Starts with the playlist shown and the DVD controls hidden.
        showDvdControls(false);

        return remote;

    }

    /**
     * Returns a growing skip in seconds for repeated presses in one direction. The index is reset
     * when the direction changes or more than 2000 ms have passed since the last call, then
     * advanced and capped at the last step. Forward presses 1 s apart give 10, 20, 30, 60, 300,
     * 300; a back press after them gives 10.
     */
    static int getSkipDistance(boolean forward) {
        if (forward != previousSmartSkipWasForward || System.currentTimeMillis() - lastSkipTime > 2000) {
            lastSmartSkipIndex = -1;
        }
        lastSkipTime = System.currentTimeMillis();
        previousSmartSkipWasForward = forward;
        lastSmartSkipIndex = Math.min(lastSmartSkipIndex + 1, SKIP_STEPS.length - 1);
        return SKIP_STEPS[lastSmartSkipIndex];
    }

    /**
     * Formats whole seconds as hh:mm:ss, for example 3725 gives 01:02:05; hours do not wrap at 24.
     */
    private String parseTimeString(int time) {

        // Get hours from The totalSecond (60*60)
        int hh = time / (60 * 60);
        // Get minutes from the remaind seconds after first fetch Hours
        int mm = (time % (60 * 60)) / 60;
        // the remaining seconds after fetch Hours and minutes
        int ss = (time % (60 * 60)) % 60;

        return String.format("%02d:%02d:%02d", hh, mm, ss);

    }

    /**
     * Null counts as unchanged, so onPlaylistUpdate returns before calling size(). Only the active
     * playlist id and the track count are compared, and a tracksCount of -1 forces a change. The id
     * check also stores the new id, so this call has a side effect.
     */
    private Boolean playlistChanged(ArrayList<Track> playlist) {
        if (playlist == null)
            return false;
        if (adapter.tracks == null)
            return true;
        if (previousActiveTrackId != Player.Instance.getCurrentplid()) {
            previousActiveTrackId = Player.Instance.getCurrentplid();
            return true;
        }
        return tracksCount == -1 || playlist.size() != adapter.tracks.size();

    }

    /**
     * Relative seek by the skipDistance preference in seconds, 30 when unset: forward sends
     * val=+30, back sends val=-30. Smart seek takes its distance from getSkipDistance.
     */
    public static void seek(Context context, boolean forward) {
        int distance = Prefs.getIntPref(context, "skipDistance", 30);
        if (distance == Prefs.SMART_SEEK) {
            distance = getSkipDistance(forward);
        }
        // The sign comes from the direction; for example, a second smart back press within 2000 ms
        // sends val=-20.
        Volley.sendCommand(context, String.format("requests/status.json?command=seek&val=%s%d", forward ? "+" : "-", distance));
    }

    /**
     * Turns the server's elapsed seconds into an implied start time and moves estimatedStartTime a
     * fifth of the way toward it, damping jitter in when updates arrive. A difference over 2000 ms
     * is taken as a real seek and adopted at once. Example: estimate 10000 and implied 10500 give
     * a change of 500 and a new estimate of 10100. Because estimatedStartTime starts at 0, the
     * first call jumps.
     */
    private void setMeasuredPosition(int time) {
        measuredPosition = time;
        /* the server only returns position update once per second. Must interpolate between updates since the GUI refreshes rate is much higher
         * We need to filter out maximize or latency changes by averaging position changes
         */

        long thisStartTime = System.currentTimeMillis() - (time * 1000);
        float change = thisStartTime - estimatedStartTime;
        if (change > 2000 || change < -2000) {
            estimatedStartTime = thisStartTime; // assume jump
        } else {
            estimatedStartTime += (long) (change / 5); //simple filter on change
        }
        updateElapsedTime();
    }

    /**
     * Switches the lower area between the DVD controls and the playlist, giving the two groups
     * opposite visibility.
     */
    private void showDvdControls(boolean show) {
        int visibleWhenControlActive;
        int visibleWhenPlayListActive;

        visibleWhenControlActive = show ? View.VISIBLE : View.GONE;
        visibleWhenPlayListActive = show ? View.GONE : View.VISIBLE;
        textDvd.setVisibility(visibleWhenControlActive);
        btnDvdUp.setVisibility(visibleWhenControlActive);
        btnDvdDown.setVisibility(visibleWhenControlActive);
        btnDvdLeft.setVisibility(visibleWhenControlActive);
        btnDvdRight.setVisibility(visibleWhenControlActive);
        btnDvdMenu.setVisibility(visibleWhenControlActive);
        btnDvdSelect.setVisibility(visibleWhenControlActive);
        btnDvdBack2.setVisibility(visibleWhenControlActive);
        btnDvdBack3.setVisibility(visibleWhenControlActive);
        btnDvdFwd2.setVisibility(visibleWhenControlActive);
        btnDvdFwd3.setVisibility(visibleWhenControlActive);
        playlist.setVisibility(visibleWhenPlayListActive);
        // When the playlist is shown without an empty view, a fresh one is added to its parent; the
        // hide branch takes it off again.
        if (visibleWhenPlayListActive == View.VISIBLE && playlist.getEmptyView() == null) {
            TextView emptyView = getEmptyView();
            emptyView.setLayoutParams(playlist.getLayoutParams()); //needed for the text to be centered
            ((ViewGroup) playlist.getParent()).addView(emptyView);
            playlist.setEmptyView(emptyView);
        } else if (visibleWhenPlayListActive == View.GONE) {
            // Removes the parent's last child, assuming it is the empty view added earlier, so
            // nothing may be added to that parent after it.
            ViewGroup parent = (ViewGroup) playlist.getParent();
            parent.removeViewAt(parent.getChildCount() - 1);
            playlist.setEmptyView(null);
            //required to ensure the gone plsylist is notified that will be hidden and hence should icnreae its view hght
            playlist.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * While playing, the second shown comes from estimatedStartTime, so it advances between server
     * updates; otherwise the raw measuredPosition is used. Nothing is redrawn when that second
     * equals the last one drawn or the track length is 0, which also avoids a division by zero.
     * Example: 90 s into a 360 s track gives progress 25 and a remaining time of 00:04:30.
     */
    private void updateElapsedTime() {
        int currentTime = measuredPosition;
        if (previousIsPlaying != null && previousIsPlaying) {
            currentTime = (int) ((System.currentTimeMillis() - estimatedStartTime) / 1000);
        }
        if (currentTime != smoothedMeasuredPosition) {
            if (Player.Instance.getLength() != 0) {
                currentTime = Math.round(currentTime);
                smoothedMeasuredPosition = currentTime;
                // Integer division truncates, so 359 of 360 seconds still gives 99.
                int progressInPercent = 100 * currentTime / Player.Instance.getLength();
                seekPosition.setProgress(progressInPercent);

                int time = Player.Instance.getLength();
                textTimeTotal.setText(parseTimeString(time));
                textTimeFromStart.setText(parseTimeString(currentTime));
                textTimeToEnd.setText(parseTimeString(time - currentTime));
            }
        }
    }

    /**
     * Reschedules itself once a second on the static handler; the chain ends when the fragment
     * pauses or is no longer added.
     */
    private void updateElapsedTimeFromTimer() {
        if (!isAdded()) return;
        if (previousIsPlaying != null && previousIsPlaying) {
            updateElapsedTime();
        }
        mHandler.postDelayed(this::updateElapsedTimeFromTimer, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events posted while paused are not delivered to this fragment; onResume registers it
        // again.
        EventBus.getDefault().unregister(this);
        // The timer chain is started again by onResume.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void onPermissionSuccessCommand(NotificationPermissionGranted granted) {
        // Clears the inherited isNotificationStarted flag when notification permission is reported
        // as granted; this event arrives only between onResume and onPause.
        isNotificationStarted = false;
    }

    /**
     * Redraws the remote from one player snapshot: the name, the song label and the position, then
     * each toggle only where it differs from the cached state. The label shows the controls string
     * whenever the playlist is empty or playback is stopped.
     */
    @Override
    public void onPlayerUpdate(Player player) {
        super.onPlayerUpdate(player);
        textName.setText(player.getPC().getName());
        String currentFileName = player.getFilename();
        String currentLabel = textSong.getText().toString();
        if (adapter.tracks.isEmpty() || player.isStopped()) {
            textSong.setText(R.string.controls);
        } else {
            // Setting the label only when it differs avoids a redundant setText on every update.
            if (!currentLabel.equals(currentFileName))
                textSong.setText(currentFileName);
        }
        setMeasuredPosition(player.getTime());


        if (previousIsRandom == null || previousIsRandom != player.isRandom()) {
            if (player.isRandom()) {
                btnRandom.setImageResource(R.drawable.random_on);
                btnRandom.setContentDescription("Shuffle enabled");
            } else {
                btnRandom.setImageResource(R.drawable.random);
                btnRandom.setContentDescription("Shuffle off");
            }
            this.previousIsRandom = player.isRandom();
        }
        if (previousIsFullScreen == null || previousIsFullScreen != player.isFullscreen()) {
            btnFullscreen.setImageResource(player.isFullscreen() ? R.drawable.fullscreen_active : R.drawable.fullscreen);
            previousIsFullScreen = player.isFullscreen();
        }

        // The stop button is enabled only while playing; when not playing it gets a half-opacity
        // stop image.
        if (previousIsPlaying == null || previousIsPlaying != player.isPlaying()) {
            btnStop.setEnabled(player.isPlaying());
            Log.d("VLCRemoteButtons", "2");
            if (player.isPlaying()) {
                Log.d("VLCRemoteButtons", "3");
                setSelector(btnStop, R.drawable.stop1, R.drawable.stop1_p);
                setSelector(btnPlayPause, R.drawable.pause1, R.drawable.pause1_p);
            } else {
                Log.d("VLCRemoteButtons", "4");
                btnStop.setImageBitmap(adjustOpacity(BitmapFactory.decodeResource(this.getResources(), R.drawable.stop1)));
            }
            previousIsPlaying = player.isPlaying();
        }
        // Play is offered only when nothing is playing and the playlist has tracks; with an empty
        // playlist the play image is left to onPlaylistUpdate, which dims it.
        boolean enablePlay = !player.isPlaying() && !adapter.tracks.isEmpty();
        if (previousPlayEnabled == null || previousPlayEnabled != enablePlay) {
            Log.d("VLCRemoteButtons", "5");
            if (enablePlay) {
                Log.d("VLCRemoteButtons", "6");
                setSelector(btnPlayPause, R.drawable.play1, R.drawable.play1_p);
            }
            previousPlayEnabled = enablePlay;
        }
        RepeatMode repeatMode;
        // isRepeat maps to the loop icon labelled as repeating a single item, and isLoop maps to
        // the repeat icon labelled as repeating the playlist; isRepeat is checked first when both
        // are set.
        if (player.isRepeat()) {
            repeatMode = RepeatMode.loop;
        } else if (player.isLoop()) {
            repeatMode = RepeatMode.repeat_on;
        } else {
            repeatMode = RepeatMode.none;
        }
        if (repeatMode != previousRepeatMode) {
            switch (repeatMode) {
                case loop:
                    btnRepeat.setImageResource(R.drawable.loop_on);
                    btnRepeat.setContentDescription("Repeat single item");
                    break;
                case repeat_on:
                    btnRepeat.setImageResource(R.drawable.repeat_on);
                    btnRepeat.setContentDescription("Repeating playlist");
                    break;
                case none:
                    btnRepeat.setImageResource(R.drawable.repeat);
                    btnRepeat.setContentDescription("Repeat Off");
                    break;
            }
            previousRepeatMode = repeatMode;
        }

        // The playing filename goes to the adapter, and the list redraws, only when the current
        // playlist id changes.
        if (player.getCurrentplid() != lastPlayId) {
            lastPlayId = player.getCurrentplid();
            adapter.filename = player.getFilename();
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onPlaylistUpdate(ArrayList<Track> playList) {
        // Returns without redrawing when the fragment is detached or playlistChanged reports no
        // change; playlistChanged may still have stored the new playlist id on the way.
        if (!isAdded() || !playlistChanged(playList)) return;

        tracksCount = playList.size();
        adapter.tracks = playList;
        adapter.notifyDataSetChanged();

        // With no tracks, the play, stop, next and previous buttons are shown at half opacity.
        final boolean hasNoTracks = tracksCount == 0;
        if (hasNoTracks) {
            btnPlayPause.setImageBitmap(adjustOpacity(BitmapFactory.decodeResource(this.getResources(), R.drawable.play1)));
            btnStop.setImageBitmap(adjustOpacity(BitmapFactory.decodeResource(this.getResources(), R.drawable.stop1)));

            this.btnNext.setImageBitmap(adjustOpacity(BitmapFactory.decodeResource(this.getResources(), R.drawable.next_song)));
            this.btnPrev.setImageBitmap(adjustOpacity(BitmapFactory.decodeResource(this.getResources(), R.drawable.prev_song)));
        } else {
            if (previousIsPlaying != null && previousIsPlaying) {
                this.btnPrev.setImageResource(R.drawable.prev_song);
                this.btnNext.setImageResource(R.drawable.next_song);
            }
        }
        // Previous works only while playing, and next also needs at least two tracks; before the
        // first player update previousIsPlaying is null and both stay disabled. Example: playing
        // with one track enables previous and disables next, and the branch below also dims next.
        btnPrev.setEnabled(previousIsPlaying != null && previousIsPlaying);
        btnNext.setEnabled(previousIsPlaying != null && previousIsPlaying && tracksCount > 1);
        btnClean.setVisibility(hasNoTracks ? View.GONE : View.VISIBLE);
        if (previousIsPlaying != null && !previousIsPlaying) {
            this.btnNext.setImageBitmap(adjustOpacity(BitmapFactory.decodeResource(this.getResources(), R.drawable.next_song)));
            this.btnPrev.setImageBitmap(adjustOpacity(BitmapFactory.decodeResource(this.getResources(), R.drawable.prev_song)));
        } else {
            if (tracksCount == 1) {
                this.btnNext.setImageBitmap(adjustOpacity(BitmapFactory.decodeResource(this.getResources(), R.drawable.next_song)));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Starts the once-per-second elapsed-time chain that onPause cancels.
        updateElapsedTimeFromTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Subscribe
    public void onVolumeSetEvent(VolumeSetEvent event) {

        // Moves the slider only when the reported volume differs from its current position.
        if (seekVolume.getProgress() != event.volume) {
            seekVolume.setProgress(event.volume);
        }
    }

    /**
     * notset is only the starting value of previousRepeatMode; onPlayerUpdate never computes it,
     * so its first comparison always differs and the icon is drawn.
     */
    enum RepeatMode {
        loop, repeat_on, none, notset;
    }

    /**
     * Shows the DVD controls; within this class, only onCreateView hides them.
     */
    public void showDvdControls() {
        showDvdControls(true);
    }

    /**
     * Commands go out through the onRequestCommand overloads, with an optional string or int
     * parameter, and onRequestPlayer supplies the current Player, whose getPC() gives the
     * connection used for playlist requests.
     */
    public interface Callbacks {
        void onRequestCommand(TargetCommand command);

        void onRequestCommand(TargetCommand command, String param);

        void onRequestCommand(TargetCommand command, int param);

        Player onRequestPlayer();
    }
}
