/*
 * Goes through every key of category and keeps the objects stored under keys such as "Stream 2"
 * whose Type is Subtitle, in any letter case. They are returned sorted by stream number, each
 * named by its Language, else its Description, else the key itself.
 */
package com.garvenor.android.vlcremote_us.Models

import android.content.Context

import org.json.JSONObject

import java.util.ArrayList

/**
 * Reads the subtitle streams out of status.json's information.category, where VLC lists each
 * stream as "Stream N" with its "Type".
 */
class SubtitleParser {
    companion object {
        private const val STREAM = "Stream "

        fun parseSubtitles(context: Context, category: JSONObject): ArrayList<Subtitle> {
            val subtitles = ArrayList<Subtitle>()
            for (key in category.keys()) {
                val stream = category.optJSONObject(key)
                if (stream == null || !key.startsWith(STREAM) || !stream.optString("Type").equals("Subtitle", true)) {
                    continue
                }
                // A key such as "Stream x", with no number after the prefix, is skipped instead of
                // failing the parse.
                val id = key.substring(STREAM.length).trim().toIntOrNull() ?: continue
                subtitles.add(Subtitle(id, stream.optString("Language", stream.optString("Description", key))))
            }
            // The sort gives a stable order by stream number, whatever order the keys came in.
            subtitles.sortBy { it.id }
            return subtitles
        }
    }
}
