package com.garvenor.android.vlcremote_us.Listeners;

import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.Models.Player.Track;

import java.util.ArrayList;

/**
 * What Player.startUpdating polls: the playlist and the player's state.
 */
public interface UpdateListener {
    void onPlaylistUpdate(ArrayList<Track> playlist);

    void onStateUpdate(Player player);
}
