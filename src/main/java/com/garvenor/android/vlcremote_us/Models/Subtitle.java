package com.garvenor.android.vlcremote_us.Models;

/**
 * One subtitle stream of the playing file; the id is what subtitle_track's val takes.
 */
public class Subtitle {
    private final int id;
    private final String name;

    public Subtitle(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
