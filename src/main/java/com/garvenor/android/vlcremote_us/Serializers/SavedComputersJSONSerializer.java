/*
 * Reads and writes the list of saved computers. Loading joins the file's lines, parses a single
 * JSON array and builds a ComputerEntry from each object. Saving turns each ListItem's pc into
 * JSON and overwrites the file. Both methods close their stream in finally, so a parse or write
 * error still releases the file.
 */
package com.garvenor.android.vlcremote_us.Serializers;

import android.content.Context;

import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.Models.ListItem;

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

/**
 * Stores the saved computers as one JSON array in the app-private file computers.json.
 */
public class SavedComputersJSONSerializer {
    private final String filename = "computers.json";
    private final Context context;

    public SavedComputersJSONSerializer(Context c) {
        context = c;
    }

    /**
     * A missing file surfaces as an IOException, as with the favourites.
     */
    public ArrayList<ComputerEntry> loadSavedComputers() throws IOException, JSONException {
        ArrayList<ComputerEntry> computers = new ArrayList<>();
        BufferedReader reader = null;
        try {
            StringBuilder jsonString = new StringBuilder();
            String line;
            FileInputStream in = context.openFileInput(filename);
            reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which is enough because JSON needs no line
                // breaks between its tokens.
                jsonString.append(line);
            }
            // The file must hold an array at its top level; any other value makes this cast throw
            // ClassCastException.
            JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object throws JSONException, so one bad entry fails
                // the whole load.
                computers.add(new ComputerEntry(array.getJSONObject(i)));
            }
        } finally {
            if (reader != null)
                reader.close();
        }
        return computers;
    }

    /**
     * The file is rewritten whole each time, so items must be the complete list.
     */
    public void saveComputers(ArrayList<ListItem> items) throws JSONException, IOException {
        JSONArray array = new JSONArray();
        for (ListItem item : items) {
            array.put(item.pc.toJSON());
        }
        Writer writer = null;
        try {
            // MODE_PRIVATE truncates an existing file, so this write replaces the old list.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(array.toString());
        } finally {
            // Closing the writer flushes what was written; if it is skipped, the file can stay
            // empty.
            if (writer != null) {
                writer.close();
            }
        }
    }
}
