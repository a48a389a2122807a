package com.garvenor.android.vlcremote_us.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvenor.android.vlcremote_us.Fragments.FragmentRemote;
import com.garvenor.android.vlcremote_us.Models.Player.Track;
import com.garvenor.android.vlcremote_us.R;

import java.util.ArrayList;

/**
 * The playlist's rows; the track whose name is filename, the one playing, is shown in orange.
 * A search shows a part of the tracks and restoreCachedSource brings back the whole list.
 */
public class PlaylistAdapter extends BaseAdapter {
    public ArrayList<Track> tracks;
    public String filename;
    private ArrayList<Track> cachedTracks;
    private final Context context;

    public PlaylistAdapter(Context context, ArrayList<Track> tracks) {
        this.context = context;
        this.tracks = this.cachedTracks = tracks;
    }

    /**
     * Taps on the rows reach the callbacks through the list's own listener.
     */
    public PlaylistAdapter(Context context, ArrayList<Track> tracks, FragmentRemote.Callbacks callbacks) {
        this(context, tracks);
    }

    public void setSource(ArrayList<Track> tracks) {
        this.tracks = this.cachedTracks = tracks;
        notifyDataSetChanged();
    }

    public void restoreCachedSource() {
        tracks = cachedTracks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Track getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.main_list_item, parent, false);
            convertView.findViewById(R.id.subText).setVisibility(View.GONE);
        }
        TextView text = convertView.findViewById(R.id.text);
        String name = tracks.get(position).getName();
        text.setText(name);
        text.setTextColor(context.getResources().getColor(name.equals(filename) ? R.color.orange : R.color.solid_lt_gray));
        return convertView;
    }
}
