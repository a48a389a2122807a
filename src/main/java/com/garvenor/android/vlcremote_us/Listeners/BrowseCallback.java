package com.garvenor.android.vlcremote_us.Listeners;

import com.garvenor.android.vlcremote_us.Models.Player.Directory;

import java.util.ArrayList;

/**
 * A browse that the remote activity completed, disc entries included.
 */
public interface BrowseCallback {
    void onBrowseComplete(ArrayList<Directory> directories);
}
