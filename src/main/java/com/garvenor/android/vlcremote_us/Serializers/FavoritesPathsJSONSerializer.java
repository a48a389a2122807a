/*
 * Stores the favourite directory list as one JSON array in the app's private file favourites.json.
 * savePaths converts each Player.Directory with toJSON and overwrites the whole file.
 * loadFavoritesPaths reads the file back line by line, parses the array and rebuilds the entries
 * with Player.Directory.fromJSON.
 */
package com.garvenor.android.vlcremote_us.Serializers;

import android.content.Context;

import com.garvenor.android.vlcremote_us.Models.Player;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class FavoritesPathsJSONSerializer {
    /**
     * Both methods use this one name, so each save replaces exactly what the next load returns.
     */
    private final String filename = "favourites.json";
    private final Context context;


    public FavoritesPathsJSONSerializer(Context c) {
        context = c;
    }

    public ArrayList<Player.Directory> loadFavoritesPaths() throws IOException, JSONException {
        ArrayList<Player.Directory> paths = new ArrayList<>();
        BufferedReader reader = null;
        try {
            StringBuilder jsonString = new StringBuilder();
            String line;

            // openFileInput throws FileNotFoundException, an IOException, when nothing has been
            // saved yet, so callers get that exception rather than an empty list.
            FileInputStream in = context.openFileInput(filename);

            reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks while the lines are joined, which JSON does not need
                // between tokens.
                jsonString.append(line);
            }

            JSONTokener tokener = new JSONTokener(jsonString.toString());
            // The cast throws ClassCastException if the top-level value in the file is not an
            // array.
            JSONArray array = (JSONArray) tokener.nextValue();

            for (int i = 0; i < array.length(); i++) {
                Player.Directory dir = Player.Directory.fromJSON(array.getJSONObject(i));
                // Entries whose rebuilt URI is null are skipped, so the result can be shorter than
                // the stored array.
                if (dir.getUri() != null) {
                    paths.add(dir);
                }
        }
    } finally {
            if (reader != null)
                reader.close();
        }
        return paths;
    }

    public void savePaths(ArrayList<Player.Directory> paths) throws JSONException, IOException {
        JSONArray array = new JSONArray();
        for (Player.Directory dir : paths) {
            array.put(dir.toJSON());
        }

        Writer writer = null;
        try {
            FileOutputStream out;
            // MODE_PRIVATE truncates any existing file, so the list on disk is replaced rather
            // than appended to.
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(array.toString());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

    }
}
