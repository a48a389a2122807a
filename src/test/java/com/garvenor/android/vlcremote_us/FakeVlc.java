package com.garvenor.android.vlcremote_us;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers as VLC 3's web interface does: the index page, requests/status.json,
 * requests/playlist.json and requests/browse.json, behind Basic auth with an empty user. Every
 * request that passes is recorded, decoded.
 */
public class FakeVlc extends Dispatcher {
    /**
     * A synchronized list because dispatch appends to it on the server thread while tests read it.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keys are the uri values that browse.json is asked for; values are the JSON bodies returned.
     */
    public final Map<String, String> folders = new HashMap<>();
    /**
     * Compared with the password half of Basic credentials whose user is empty.
     */
    public volatile String password = "vlcremote";
    public volatile String realm = "VLC stream";
    public volatile String index = "<html><title>VLC media player - Web Interface</title>VLC media player 3.0.18 Vetinari</html>";
    public volatile String state = "playing";
    /**
     * Stored as the raw number that status.json reports as volume.
     */
    public volatile int volume = 256;
    /**
     * The current marker sits on id 4, which matches currentplid in status().
     */
    public volatile String playlist = "{\"type\":\"node\",\"name\":\"\",\"id\":\"0\",\"children\":["
            + "{\"type\":\"node\",\"name\":\"Playlist\",\"id\":\"1\",\"children\":["
            + "{\"type\":\"leaf\",\"name\":\"song.mp3\",\"id\":\"4\",\"duration\":360,\"uri\":\"file:///home/u/song.mp3\",\"current\":\"current\"},"
            + "{\"type\":\"leaf\",\"name\":\"film.mkv\",\"id\":\"5\",\"duration\":100,\"uri\":\"file:///home/u/film.mkv\"}]},"
            + "{\"type\":\"node\",\"name\":\"Media Library\",\"id\":\"2\",\"children\":[]}]}";
    private final MockWebServer server = new MockWebServer();

    public FakeVlc() throws IOException {
        server.setDispatcher(this);
        server.start();
        // The ~ uri and the full home path both map to the same listing, so browsing either gives
        // one result.
        folders.put("file://~", folder("/home/u", "..:dir", "Music:dir", "song.mp3:file", "notes.txt:file", "film.mkv:file"));
        folders.put("file:///home/u", folders.get("file://~"));
    }

    /**
     * The address as typed in the app, 127.0.0.1:PORT.
     */
    public String address() {
        // Uses the port that server.start() picked, so the address is valid only after the
        // constructor has run.
        return "127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public String status() {
        // Built on each call, so volume and state show the latest commands.
        return "{\"fullscreen\":false,\"apiversion\":3,\"currentplid\":4,\"time\":90,\"volume\":" + volume + ",\"length\":360,"
                + "\"random\":false,\"rate\":1,\"state\":\"" + state + "\",\"loop\":false,\"version\":\"3.0.18 Vetinari\","
                + "\"position\":0.25,\"repeat\":false,\"information\":{\"chapter\":0,\"chapters\":[],\"title\":0,\"category\":{"
                + "\"meta\":{\"filename\":\"song.mp3\",\"title\":\"Song\"},"
                + "\"Stream 0\":{\"Type\":\"Audio\",\"Codec\":\"MPEG Audio layer 1/2 (mpga)\"},"
                + "\"Stream 2\":{\"Type\":\"Subtitle\",\"Language\":\"English\",\"Codec\":\"Text subtitles (subt)\"},"
                + "\"Stream 3\":{\"Type\":\"Subtitle\",\"Language\":\"French\",\"Codec\":\"Text subtitles (subt)\"}}}}";
    }

    /**
     * A browse.json answer for a folder: entries are "name:type".
     */
    public static String folder(String path, String... entries) {
        // The opening text is 12 characters long, which the comma test below relies on.
        StringBuilder json = new StringBuilder("{\"element\":[");
        for (String entry : entries) {
            // Each entry is split on ':'; parts[1] becomes the type.
            String[] parts = entry.split(":");
            String full = path + "/" + parts[0];
            // As VLC writes "..": its uri is the parent folder's.
            String uri = parts[0].equals("..") ? path.substring(0, path.lastIndexOf('/') + 1) : full;
            // A length above 12 means an element has already been written, so a comma goes first.
            // Every entry gets the same uid, gid, mode and size.
            json.append(json.length() > 12 ? "," : "").append("{\"type\":\"").append(parts[1]).append("\",\"path\":\"")
                    .append(full).append("\",\"name\":\"").append(parts[0]).append("\",\"uid\":1000,\"gid\":1000,\"mode\":16877,")
                    .append("\"uri\":\"file://").append(uri).append("\",\"size\":4096}");
        }
        return json.append("]}").toString();
    }

    /**
     * The requests made under requests/, e.g. "status.json?command=pl_pause".
     */
    public List<String> commands() {
        // Plain status polls lack command=, so they are left out and counts are not affected by
        // how often the app polls.
        List<String> commands = new ArrayList<>();
        // Iterating a synchronized list needs its lock, or a request added during the loop could
        // break the iteration.
        synchronized (requests) {
            for (String request : requests) {
                if (request.contains("command=") || request.startsWith("browse.json")) {
                    commands.add(request);
                }
            }
        }
        return commands;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The header is compared exactly, so a missing header or a wrong password both get a 401
        // with the realm that tests may change.
        if (!Credentials.basic("", password).equals(request.getHeader("Authorization"))) {
            return new MockResponse().setResponseCode(401)
                    .setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"").setBody("<html>401</html>");
        }
        // As VLC does, only %XX is decoded: "+10" stays "+10".
        String path = URLDecoder.decode(request.getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
        if (path.equals("/")) {
            // The index page is served but not recorded.
            return new MockResponse().setBody(index);
        }
        // The /requests/ prefix is cut off, so the recorded entries read as
        // status.json?command=...
        path = path.substring("/requests/".length());
        requests.add(path);
        if (path.contains("command=volume&val=")) {
            // Everything after val= is parsed, so for volume&val=300 the next status() reports
            // 300.
            volume = Integer.parseInt(path.substring(path.indexOf("val=") + 4));
        } else if (path.contains("command=pl_pause") || path.contains("command=pl_forcepause")) {
            state = "paused";
        } else if (path.contains("command=pl_play")) {
            state = "playing";
        } else if (path.contains("command=pl_stop")) {
            state = "stopped";
        }
        if (path.startsWith("status.json")) {
            return new MockResponse().setBody(status());
        } else if (path.startsWith("playlist.json")) {
            return new MockResponse().setBody(playlist);
        } else if (path.startsWith("browse.json")) {
            // The rest of the path after browse.json?uri= is used as the key as it stands, so an
            // unknown folder gets a 404.
            String folder = folders.get(path.substring("browse.json?uri=".length()));
            return folder == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(folder);
        }
        return new MockResponse().setResponseCode(404);
    }
}
