/*
 * Models one row of a list: either a computer row wrapping a ComputerEntry, or a separator or
 * button row built from a type, title and icon resource with no computer. The status flags are
 * public and start false, and compareTo orders computer rows by their entries' names.
 */
package com.garvenor.android.vlcremote_us.Models;

import com.garvenor.android.vlcremote_us.R;

public class ListItem implements Comparable<ListItem> {
    public final ListItemType type;
    public String text;
    public int icon;
    public final ComputerEntry pc;
    public int action;

    public boolean isSaved;
    public boolean noPassword;
    public boolean wrongPassword;
    public boolean notVLC;
    public boolean oldVersion;
    public boolean vlcAvailable;

    public ListItem(ListItemType type, String title, int image) {
        this.type = type;
        text = title;
        icon = image;
        pc = null;
    }

    /**
     * The text takes the entry's name at construction, so a later setName on the entry leaves text
     * unchanged.
     */
    public ListItem(ComputerEntry computerEntry, boolean isSavedComp) {
        this.type = ListItemType.COMPUTER;
        this.text = computerEntry.getName();
        isSaved = isSavedComp;
        icon = R.drawable.computer_unknown;
        action = 0;
        pc = computerEntry;
    }

    @Override
    public int compareTo(ListItem o) {
        // Reads the entries' current names rather than text and ignores case, so "alpha" sorts
        // before "Beta".
        return String.CASE_INSENSITIVE_ORDER.compare(pc.getName(), o.pc.getName());
    }

    public boolean isComputer() {
        return this.type == ListItemType.COMPUTER;
    }

    public boolean isVLCAvailable() {
        return vlcAvailable;
    }

    public enum ListItemType {
        SEPARATOR, BUTTON_ADD, BUTTON_INSTRUCTIONS, BUTTON_CANTSEE, BUTTON_SETTINGS, BUTTON_NEWS, BUTTON_HELP, COMPUTER
    }
}
