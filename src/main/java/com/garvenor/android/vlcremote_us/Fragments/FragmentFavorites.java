/*
 * Loads the favourite folders from FavoritesPathsJSONSerializer and lists their display paths. Add
 * asks the host activity for the current folder and appends it unless a favourite with the same
 * uri exists, then saves the whole list. A tap finds the browser by its tag in the parent fragment
 * manager and asks it to open the folder, popping back to it once the open completes.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvenor.android.vlcremote_us.Models.Player.Directory;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.Serializers.FavoritesPathsJSONSerializer;

import java.util.ArrayList;

/**
 * The favourite folders: Add keeps the folder being browsed, and a tap opens a favourite in
 * FragmentBrowse, which this fragment stands in for on the browse page.
 */
public class FragmentFavorites extends VLCFragment {
    /**
     * Row i of the adapter shows favorites[i], because showFavorites rebuilds the rows in list
     * order after every change.
     */
    private ArrayList<Directory> favorites;
    private FavoritesPathsJSONSerializer serializer;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remote_favorites, container, false);
        serializer = new FavoritesPathsJSONSerializer(getActivity());
        try {
            // Any failure to load starts from an empty list, so the screen still opens.
            favorites = serializer.loadFavoritesPaths();
        } catch (Exception e) {
            favorites = new ArrayList<>();
        }
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        showFavorites();
        ListView list = view.findViewById(R.id.PlaylistList);
        list.setAdapter(adapter);
        // The position indexes favorites directly, matching the row order that showFavorites
        // produced.
        list.setOnItemClickListener((parent, row, position, id) -> openFavorite(favorites.get(position)));
        view.findViewById(R.id.btnAdd).setOnClickListener(v -> addCurrentDirectory());
        return view;
    }

    private void showFavorites() {
        adapter.clear();
        for (Directory favorite : favorites) {
            adapter.add(favorite.getDisplayPath());
        }
    }

    private void addCurrentDirectory() {
        // The host activity must implement Callbacks, or this cast throws ClassCastException; a
        // null folder means there is nothing to add.
        Directory current = ((Callbacks) getActivity()).onRequestCurrentDirectory();
        if (current == null) {
            return;
        }
        // Duplicates are compared by uri, so the same folder is never stored twice, even under a
        // different display path.
        for (Directory favorite : favorites) {
            if (favorite.getUri().equals(current.getUri())) {
                return;
            }
        }
        favorites.add(current);
        try {
            // If the save fails, the error is only printed; the new favourite still shows in the
            // list, but it is not kept.
            serializer.savePaths(favorites);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showFavorites();
    }

    /**
     * The browser, kept on the back stack, opens the folder first; going back to it then shows
     * that folder, its last path.
     */
    private void openFavorite(Directory favorite) {
        // The tag is the one FragmentBrowseRoot gave the browser; if no fragment has that tag, the
        // tap does nothing.
        FragmentBrowse browse = (FragmentBrowse) getParentFragmentManager().findFragmentByTag(FragmentBrowseRoot.TAG_BROWSE);
        if (browse != null) {
            browse.openDirectory(favorite, () -> {
                // The completion can arrive after this fragment has left; getParentFragmentManager
                // throws once the fragment is detached, so the pop runs only while it is added.
                if (isAdded()) {
                    getParentFragmentManager().popBackStack();
                }
            });
        }
    }

    public interface Callbacks {
        Directory onRequestCurrentDirectory();
    }
}
