/*
 * Fetches the news feed through utils.Volley, reads its items array and fills the list with the
 * titles, keeping each item's url at the same index so a row tap can open that url in web_screen.
 * The newest published date among the items is written to two Prefs keys. Refresh reruns the same
 * fetch. A failed request is ignored, and a body that doesn't parse is only printed.
 */
package com.garvenor.android.vlcremote_us.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.Prefs;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.utils.Volley;
import com.garvenor.android.vlcremote_us.web_screen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the news feed (JSON Feed: items with url, title and date_published); a tap opens the
 * item. The newest date is stored and marked read, which clears the main screen's news mark.
 */
public class ActivityNews extends ActivitySuper {
    ListView list;
    ImageButton btnRefresh;
    /**
     * Index i holds the url of the title shown in row i; showNews clears this list and refills it
     * in the same order as the titles.
     */
    private final ArrayList<String> urls = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content is
        // already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.news);
        // Binding comes after setContentView, because the views it looks up exist only once the
        // layout is inflated.
        ButterKnife.bind(this);
        loadNews();
    }

    /**
     * The position indexes urls, so tapping row 2 opens the url of items[2].
     */
    void list(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, web_screen.class);
        intent.putExtra("extraurl", urls.get(position));
        startActivity(intent);
    }

    void btnRefresh(View view) {
        loadNews();
    }

    private void loadNews() {
        Volley.getNews(this, isPaid(), new ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A body without an items array throws here, and the catch below only prints
                    // it, leaving the list unchanged.
                    showNews(new JSONObject(response).getJSONArray("items"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * Dates are kept as yyyymmdd numbers, so "2026-12-01T10:00:00Z" is 20261201.
     */
    private void showNews(JSONArray items) throws JSONException {
        ArrayList<String> titles = new ArrayList<>();
        urls.clear();
        // Starting at 0 means an empty feed, or one whose items all lack a usable date, stores 0.
        int newest = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            titles.add(item.optString("title"));
            urls.add(item.optString("url"));
            String date = item.optString("date_published");
            // Dates shorter than ten characters are skipped, and the title and url are still
            // listed.
            if (date.length() >= 10) {
                // Math.max keeps the latest date whatever order the feed lists its items in.
                newest = Math.max(newest, Integer.parseInt(date.substring(0, 10).replace("-", "")));
            }
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // Both keys are given the same newest value on every successful load.
        Prefs.setIntPref(this, Prefs.TO_SAVE_NEWS_DATE, newest);
        Prefs.setIntPref(this, Prefs.LAST_READ_NEWS_DATE, newest);
    }
}
