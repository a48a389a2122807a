/*
 * Base class for the remote's fragments, offering shared touch feedback for buttons, screen-size
 * checks, an empty-playlist label and a notification start/stop on player updates. ON_TOUCH and
 * setDefaultSelector(ImageButton) show a halo background while a button is pressed, while
 * setSelector swaps the button image instead. isNotificationStarted is static, so the notification
 * started by one fragment counts for all of them.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.Action;

import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.NotificationProvider;
import com.garvenor.android.vlcremote_us.Prefs;
import com.garvenor.android.vlcremote_us.R;

import java.util.ArrayList;

public class VLCFragment extends Fragment {

    /**
     * Shared by every fragment: set true once the notification starts and reset to false when
     * notifications are turned off in Prefs.
     */
    static boolean isNotificationStarted;
    /**
     * Matches ButterKnife's Action signature for ViewCollections.run; the index argument is
     * ignored.
     */
    static final Action<ImageButton> ON_TOUCH = (button, index) -> button.setOnTouchListener((view, event) -> {
        // Returning false lets normal click handling continue.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.drawable.button_halo);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Resource id 0 removes the background, ending the halo.
            view.setBackgroundResource(0);
        }
        return false;
    });

    private boolean isLargeScreenSize() {
        // isAdded guards getResources on a detached fragment.
        return isAdded() && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * screenLayout packs several fields into one int, so the mask keeps only the size bits before
     * they are compared.
     */
    private boolean isXLargeScreenSize() {
        return isAdded() && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * True for large or xlarge screens, and false whenever the fragment is not attached.
     */
    boolean checkScreenSize() {
        return isLargeScreenSize() || isXLargeScreenSize();
    }

    /**
     * Builds a new label on each call, with the playlist-empty text at size 20, which TextView
     * reads as scaled pixels.
     */
    TextView getEmptyView() {
        Context context = getActivity();

        TextView emptyView = new TextView(context);
        emptyView.setText(context.getString(R.string.playlist_empty));
        emptyView.setTextColor(getResources().getColor(R.color.footer_text));
        emptyView.setTextSize(20f);

        return emptyView;
    }


    void setDefaultSelector(Button btn) {
        // Replaces any earlier touch listener with one that does nothing and returns false, so
        // clicks still pass through.
        btn.setOnTouchListener((v, e) -> false);
    }

    void setDefaultSelector(ImageButton btn) {
        btn.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.button_halo);
            }

            if (e.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(0);
            }

            return false;
        });

    }

    /**
     * Shows the default image at once, switches to the pressed image on ACTION_DOWN and back on
     * ACTION_UP.
     */
    void setSelector(final ImageButton btn, final int ovrResDefault, final int ovrResPressed) {
        btn.setImageResource(ovrResDefault);
        btn.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                btn.setImageResource(ovrResPressed);
            }

            if (e.getAction() == MotionEvent.ACTION_UP) {
                btn.setImageResource(ovrResDefault);
            }

            return false;
        });

    }

    boolean isPaid() {
        return true;
    }

    /**
     * With notifications off, every update resets the flag and stops the notification. Otherwise a
     * notification starts only when the player is playing, none has started yet, the activity is
     * attached and the playlist is non-null and non-empty; for example, playing with a three-track
     * playlist starts it once, and later updates skip it.
     */
    public void onPlayerUpdate(Player player) {
        if (!Prefs.isNotificationEnabled(getActivity())) {
            isNotificationStarted = false;
            NotificationProvider.stopNotification(getActivity());
            return;
        }

        if (player.isPlaying() && !isNotificationStarted && getActivity() != null && Player.Instance.getPlaylist() != null) {
            if (Prefs.isNotificationEnabled(getActivity())) {
                if (Player.Instance.getPlaylist().size() > 0) {
                    NotificationProvider.startNotification(getActivity(), false);
                    isNotificationStarted = true;
                }
            }
        }
    }

    /**
     * Empty hook that subclasses override to react to playlist changes.
     */
    public void onPlaylistUpdate(ArrayList<Player.Track> playlist) {
    }
}
