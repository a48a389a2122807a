package com.garvenor.android.vlcremote_us.Events;

/**
 * The volume that the volume bar asks VLC for, 0..512.
 */
public class VolumeSetCommand {
    public final int volume;

    public VolumeSetCommand(int volume) {
        this.volume = volume;
    }
}
