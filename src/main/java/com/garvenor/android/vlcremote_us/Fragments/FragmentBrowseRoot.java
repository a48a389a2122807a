package com.garvenor.android.vlcremote_us.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvenor.android.vlcremote_us.R;

/**
 * Page 0 of the remote: it holds FragmentBrowse, which puts FragmentYoutube and FragmentFavorites
 * in its place (on the back stack of this fragment's children).
 */
public class FragmentBrowseRoot extends VLCFragment {
    static final String TAG_BROWSE = "FragmentBrowse";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remote_browse_root, container, false);
        if (getChildFragmentManager().findFragmentById(R.id.fragment_browse_root) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_browse_root, new FragmentBrowse(), TAG_BROWSE)
                    .commit();
        }
        return view;
    }
}
