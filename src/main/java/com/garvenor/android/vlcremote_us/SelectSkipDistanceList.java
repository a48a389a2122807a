/*
 * Builds a list in code from the skip_distances integer array, with each row labelled by
 * Prefs.getDistanceString. A tap stores that entry's value under Prefs.SKIP_DISTANCE and closes
 * the screen.
 */
package com.garvenor.android.vlcremote_us;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvenor.android.vlcremote_us.Activities.ActivitySuper;

import java.util.ArrayList;

/**
 * Lists the skip distances (smart seek and numbers of seconds); the one chosen is stored under
 * Prefs.SKIP_DISTANCE.
 */
public class SelectSkipDistanceList extends ActivitySuper {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // names is built in the same order as distances, so a row position maps straight back to
        // the value to store.
        final int[] distances = getResources().getIntArray(R.array.skip_distances);
        ArrayList<String> names = new ArrayList<>();
        for (int distance : distances) {
            names.add(Prefs.getDistanceString(this, distance));
        }
        // No layout file is used; this ListView is the whole content of the screen.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Prefs.setIntPref(this, Prefs.SKIP_DISTANCE, distances[position]);
            finish();
        });
        setContentView(list);
    }
}
