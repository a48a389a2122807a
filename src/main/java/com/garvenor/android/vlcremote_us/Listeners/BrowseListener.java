package com.garvenor.android.vlcremote_us.Listeners;

import com.garvenor.android.vlcremote_us.Models.Player.Directory;

import java.util.ArrayList;

/**
 * The entries of one browse.json answer, as Player.getBrowse parsed them.
 */
public interface BrowseListener {
    void onBrowse(ArrayList<Directory> directories);
}
