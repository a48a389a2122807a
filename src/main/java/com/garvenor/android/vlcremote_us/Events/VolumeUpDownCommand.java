package com.garvenor.android.vlcremote_us.Events;

/**
 * One step of the volume keys or buttons, up or down.
 */
public class VolumeUpDownCommand {
    public final boolean up;

    public VolumeUpDownCommand(boolean up) {
        this.up = up;
    }
}
