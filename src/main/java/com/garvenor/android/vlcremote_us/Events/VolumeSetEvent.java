package com.garvenor.android.vlcremote_us.Events;

/**
 * The volume that VLC reported, for the volume bar.
 */
public class VolumeSetEvent {
    public final int volume;

    public VolumeSetEvent(int volume) {
        this.volume = volume;
    }
}
