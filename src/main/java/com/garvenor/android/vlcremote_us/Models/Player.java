/*
 * Holds the latest state of a remote media player, read from a JSON status response, plus nested
 * types for playlist tracks and browsed filesystem entries. fromJSON reuses the static Instance
 * when it is set, so repeated polling updates one shared object. Setters that see a changed state,
 * filename or position refresh the notification, and a changed volume posts a VolumeSetEvent on
 * the EventBus. startUpdating runs two Timers that, while the screen is on, post the getState and
 * getPlaylist runnables to the shared Handler. Their async Volley responses refresh Instance or
 * the playlist and report to the UpdateListener, while getBrowse turns a browse response into
 * Directory entries.
 */
package com.garvenor.android.vlcremote_us.Models;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.garvenor.android.vlcremote_us.Events.VolumeSetEvent;
import com.garvenor.android.vlcremote_us.Listeners.BrowseListener;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.Listeners.UpdateListener;
import com.garvenor.android.vlcremote_us.NotificationProvider;
import com.garvenor.android.vlcremote_us.Prefs;
import com.garvenor.android.vlcremote_us.utils.BrowseUtils;
import com.garvenor.android.vlcremote_us.utils.Volley;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player {
	/**
	 * Shared player that polling updates in place; newInstance replaces it and fromJSON reuses it,
	 * and getState reads its context and pc, so it must be set before the first state response
	 * arrives.
	 */
	public static Player Instance;
	/**
	 * Recreated by every constructor; a Handler built with no arguments binds to the constructing
	 * thread's Looper, so the timer tasks run the runnables on that thread rather than on the
	 * Timer threads.
	 */
	private static Handler handler;
	/**
	 * Set by getBrowse to the normalised URI as soon as a request is sent, before any response
	 * arrives.
	 */
	public static String currentBrowseUri = "";
	private final ComputerEntry pc;
	private final Context context;
	private static Timer widgetTimer;
	private Timer stateTimer;
	private int widgetInterval;
	/**
	 * Static, so while it is true setVolume drops every value, including volumes read from polled
	 * state.
	 */
	private static boolean blockVolumeUpdates;

	/**
	 * Used by both timer tasks to skip a tick while the screen is off; a skipped tick is not
	 * queued or retried.
	 */
	private static boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}

	private Timer playlistTimer;
	private UpdateListener listener;
	private boolean fullscreen;
	private int time;
	private int volume;
	private int length;
	private boolean random;
	private String state;
	private String version;
	private boolean loop;
	private boolean repeat;
	private double position;
	private String filename;
	private String title;
	private int currentplid;
	private int rate;
	private ArrayList<Subtitle> subtitles;
	private ArrayList<Track> playlist;

	/**
	 * Private; instances come only from newInstance or from fromJSON when Instance is null.
	 */
	private Player(Context context, ComputerEntry pc) {
		this.pc = pc;
		this.context = context;
		handler = new Handler();
	}

	/**
	 * A missing key falls back to false, 0 or an empty string. When Instance exists it is updated
	 * and returned, and the passed context and pc are ignored. When Instance is null, a new Player
	 * is returned but not stored in Instance; getState stores it.
	 */
	public static Player fromJSON(Context context, ComputerEntry pc, JSONObject jsonObject) {
		Player player;
		if (Instance == null) {
			player = new Player(context, pc);
		} else {
			player = Instance;
		}

		player.setFullscreen(jsonObject.optBoolean("fullscreen", false));
		player.setTime(jsonObject.optInt("time", 0));
		player.setVolume(jsonObject.optInt("volume", 0));
		player.setLength(jsonObject.optInt("length", 0));
		player.setRandom(jsonObject.optBoolean("random", false));
		player.setState(jsonObject.optString("state", ""));
		player.setLoop(jsonObject.optBoolean("loop", false));
		player.setVersion(jsonObject.optString("version", ""));
		player.setPosition(jsonObject.optDouble("position", 0));
		player.setRepeat(jsonObject.optBoolean("repeat", false));
		player.setCurrentplid(jsonObject.optInt("currentplid", 0));

		// Subtitles, filename and title change only when information.category is present;
		// otherwise they keep their earlier values.
		JSONObject information = jsonObject.optJSONObject("information");
		if (information != null) {
			JSONObject category = information.optJSONObject("category");
			if (category != null) {
				player.setSubtitles(SubtitleParser.Companion.parseSubtitles(context, category));
				JSONObject meta = category.optJSONObject("meta");
				if (meta != null) {
					player.setFilename(meta.optString("filename", ""));
					player.setTitle(meta.optString("title", ""));
				}
			}
		}

		return player;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	private void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	public int getTime() {
		return time;
	}

	private void setTime(int time) {
		this.time = time;
	}

	public int getLength() {
		return length;
	}

	private Context getContext() {
		return context;
	}

	private void setLength(int length) {
		this.length = length;
	}

	public int getVolume() {
		return volume;
	}

	public void setBlockVolumeUpdates(boolean blockVolumeUpdates) {
		Player.blockVolumeUpdates = blockVolumeUpdates;
	}

	/**
	 * Posts an event only on a real change: receiving 256 twice posts a single VolumeSetEvent.
	 */
	public void setVolume(int volume) {
		if (blockVolumeUpdates) {
			return;
		}
		if (this.volume == volume) {
			return;
		}
		this.volume = volume;

		EventBus.getDefault().post(new VolumeSetEvent(volume));
	}

	public boolean isRandom() {
		return random;
	}

	private void setRandom(boolean random) {
		this.random = random;
	}

	public boolean isPlaying() {
		return "playing".equals(state);
	}

	public boolean isStopped() {
		return "stopped".equals(state);
	}

	public boolean isPaused() {
		return "paused".equals(state);
	}

	/**
	 * filename stays null until a status with information.category.meta arrives; a meta object
	 * without a filename key still sets it to an empty string, which counts as connected.
	 */
	public boolean isConnected() {
		return filename != null;
	}

	/**
	 * The first call always notifies, because state starts as null.
	 */
	public void setState(String state) {
		if (this.state != null && this.state.equals(state)) {
			return;
		}
		this.state = state;
		NotificationProvider.updateNotificationButtons(Instance);
	}

	public String getVersion() {
		return version;
	}

	private void setVersion(String version) {
		this.version = version;
	}

	public boolean isLoop() {
		return loop;
	}

	private void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isRepeat() {
		return repeat;
	}

	private void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public double getPosition() {
		return position;
	}

	private void setPosition(double position) {
        // Small moves are dropped, not stored: with 0.30 stored, 0.33 differs by 0.03 and is
        // ignored, so getPosition stays at 0.30; 0.36 differs by 0.06 and is stored. The reported
        // position can therefore lag by just under 0.05.
        boolean updateControls = Math.abs(position - this.position) >= 0.05;
        if (updateControls) {
            this.position = position;
            NotificationProvider.updateMediaControls();
        }
	}

	public String getFilename() {
		if (filename == null) {
			return "";
		}
		return filename;
	}

	private void setFilename(String filename) {
		if ((this.filename != null) && this.filename.equals(filename)) {
			return;
		}
		this.filename = filename;
		NotificationProvider.updateNotificationButtons(Instance);
	}

	public String getTitle() {
		return title;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	public int getCurrentplid() {
		return currentplid;
	}

	private void setCurrentplid(int currentplid) {
		this.currentplid = currentplid;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public ArrayList<Subtitle> getSubtitles() {
		return subtitles;
	}

	/**
	 * Requires subtitles to have been set from a status with information.category; the loop reads
	 * the list directly.
	 */
	public CharSequence[] getSubtitleNames() {

		ArrayList<CharSequence> results = new ArrayList<CharSequence>();

		for (Subtitle subtitle : subtitles) {
			results.add(subtitle.getName());
		}

		return results.toArray(new CharSequence[results.size()]);
	}

	private void setSubtitles(ArrayList<Subtitle> subtitles) {
		this.subtitles = subtitles;
	}

	/**
	 * A leaf of the playlist tree, built by parseMediaLib.
	 */
	public static class Track {
		private String uri;
		private int id;
		private String name;
		private String type;

		public static Track fromJSON(JSONObject jsonObject) {
			Track result = new Track();
			result.setType(jsonObject.optString("type", ""));
			result.setName(jsonObject.optString("name", ""));
			result.setId(jsonObject.optInt("id", 0));
			// optString with no default yields an empty string when "uri" is missing.
			result.setUri(jsonObject.optString("uri"));
			return result;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		/**
		 * Rewrites a ".." name to "/" in the field itself, so the change persists for later calls.
		 */
		public String getName() {
			if (name.equals("..")) {
				name = "/";
			}
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	/**
	 * One entry of a browse listing, built by parseDirectories, or by the constructor for the
	 * synthetic parent entry.
	 */
	public static class Directory {

		private String uri;

		public String name;
		private String path;
		private int uid;
		private int gid;
		private int mode;
		private int size;
		private String type;
		/**
		 * checkForExtension matches these lists case-insensitively; "rm" appears in both the audio
		 * and video lists, so an .rm entry is both audio and video.
		 */
		public static final String[] SUPPORTED_AUDIO_EXTENSIONS = new String[]{"aa", "aac", "aiff", "amr", "cue",
                "flac", "ogg", "midi", "m4a", "mka", "mp3", "mp2", "ra", "ram", "rm", "tta", "wav", "wma"};
		public static final String[] SUPPORTED_VIDEO_EXTENSIONS = new String[]{"3gp", "asx", "avi", "bsf", "divx",
                "dvr-ms", "enc", "f4v", "flv", "m2t", "m2ts", "m2v", "m4b", "m4v", "mp4", "mkv", "mod", "mov", "mpg",
                "mpeg", "mts", "ogm", "rar", "rec", "rm", "rmvb", "trp", "ts", "vdr", "vob", "webm", "wmv", "wtv",
                "xvid"};
		public static final String[] SUPPORTED_PLAYLIST_EXTENSION = new String[]{"m3u", "m3u8", "pls", "xspf"};
		public static final String[] SUPPORTED_DISK_EXTENSION = new String[]{"iso"};
		public static final String[] SUPPORTED_STREAM_EXTENSION = new String[]{"strm"};

		private static final String JSON_TYPE = "type";
		private static final String JSON_NAME = "name";
		private static final String JSON_URI = "uri";
		private static final String JSON_PATH = "path";
		private static final String JSON_UID = "uid";
		private static final String JSON_GID = "gid";
		private static final String JSON_MODE = "mode";
		private static final String JSON_SIZE = "size";

		public Directory() {
		}

		public Directory(String uri) {
			this.uri = uri;
		}

		public static Directory fromJSON(JSONObject jsonObject) {
			Directory directory = new Directory();
			directory.setName(jsonObject.optString(JSON_NAME, ""));
			directory.setType(jsonObject.optString(JSON_TYPE, ""));
			directory.setPath(jsonObject.optString(JSON_PATH, ""));
			directory.setUid(jsonObject.optInt(JSON_UID, 0));
			directory.setGid(jsonObject.optInt(JSON_GID, 0));
			directory.setMode(jsonObject.optInt(JSON_MODE, 0));
			directory.setUri(jsonObject.optString(JSON_URI, ""));
			directory.setSize(jsonObject.optInt(JSON_SIZE, 0));
			return directory;
		}

		/**
		 * path is not written, so an object rebuilt by fromJSON from this output has an empty
		 * path.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject result = new JSONObject();
			result.put(JSON_TYPE, getType());
			result.put(JSON_NAME, getName());
			result.put(JSON_URI, getUri());
			result.put(JSON_UID, getUid());
			result.put(JSON_GID, getGid());
			result.put(JSON_MODE, getMode());
			result.put(JSON_SIZE, getSize());
			return result;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public int getUid() {
			return uid;
		}

		public void setUid(int uid) {
			this.uid = uid;
		}

		public int getGid() {
			return gid;
		}

		public void setGid(int gid) {
			this.gid = gid;
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		/**
		 * The displayed name comes from the uri through BrowseUtils.name, not from the name field.
		 * The name field is used only for a parent entry: name ".." with a path ending in ".." (as
		 * made by parseDirectories) gives "..", and a uri that resolves to ".." gives the name
		 * field, or an empty string if it is null.
		 */
		public String getName() {
			if (uri == null) {
				return "";
			}
			String result = BrowseUtils.name(uri);

			if (name != null && path != null) {
				if (name.equals("..") && path.endsWith("..")) {
					return "..";
				}
			}
			if (result.equals("..")) {
				if (name == null) {
					return "";
				}
				return name;
			}
			return result;
		}

        public String getNormalisedName() {
            return BrowseUtils.name(uri);
        }

		public void setName(String name) {
			this.name = name;
		}

        public int getSize() {
            return size;
        }

		public void setSize(int size) {
			this.size = size;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUri() {
			if (uri != null) {
				// collapse leading parent references into the filesystem root
				while (uri.startsWith("file:/..")) {
					uri = uri.replace("file:/..", "file:///");
				}
			}

			return uri;
		}

		public String cleanUri() {
			if (uri == null) {
				return null;
			}
			return BrowseUtils.cleanUri(uri);
		}

        public String normalisedUri() {
            return BrowseUtils.normalizedUri(uri);
        }

		public void setUri(String uri) {
			this.uri = uri;
		}

		/**
		 * For "dvd" and "blu-ray" the type itself is the extension. Otherwise it is the text after
		 * the last dot of the name field: "movie.MKV" gives "MKV", which matches the video list. A
		 * name without a dot returns the whole name because lastIndexOf gives -1. name must be
		 * non-null here; fromJSON sets it to an empty string by default.
		 */
		public String getExtension() {
			if (type == null) {
				return "";
			} else if (type.equals("dvd")) {
				return "dvd";
			} else if (type.equals("blu-ray")) {
				return "blu-ray";
			} else {
				return name.substring(name.lastIndexOf('.') + 1, name.length());
			}
		}

		public boolean isAudio() {
			return checkForExtension(getExtension(), SUPPORTED_AUDIO_EXTENSIONS);
		}

		public boolean isVideo() {
			return checkForExtension(getExtension(), SUPPORTED_VIDEO_EXTENSIONS);
		}

		public boolean isPlaylist() {
			return checkForExtension(getExtension(), SUPPORTED_PLAYLIST_EXTENSION);
		}

		public boolean isDisk() {
			return checkForExtension(getExtension(), SUPPORTED_DISK_EXTENSION);
		}

		public boolean isStream() {
			return checkForExtension(getExtension(), SUPPORTED_STREAM_EXTENSION);
		}

		public boolean isDvd() {
			return "dvd".equals(type);
		}

		public boolean isBluRay() {
			return "blu-ray".equals(type);
		}

		private boolean checkForExtension(String extension, String[] types) {
			for (String type : types) {
				if (type.equalsIgnoreCase(extension)) {
					return true;
				}
			}
			return false;
		}

		public boolean isDirectory() {
			return "dir".equals(type);
		}

		/**
		 * True when any extension list matches or the type marks a DVD or Blu-ray.
		 */
		public boolean isPlayable() {
			return isAudio() || isVideo() || isPlaylist() || isDvd() || isBluRay() || isDisk() || isStream();
		}

		/**
		 * Any type other than "unknown" counts as supported, including an empty type.
		 */
		public boolean isSupported() {
			return !"unknown".equals(type);
		}

		public String getDisplayPath() {
			return BrowseUtils.displayPath(this.normalisedUri());
		}
	}

	/**
	 * The new Player starts with no timers or listener; copyTasksFrom carries them over from the
	 * old one.
	 */
	public static Player newInstance(Context context, ComputerEntry pc) {
		Instance = new Player(context, pc);
		return Instance;
	}

	/**
	 * An empty "element" array produces one synthetic ".." entry for strUri + "/..", so an empty
	 * folder still offers a way up. A JSON error ends parsing silently and returns the entries
	 * read so far, or none.
	 */
	private static ArrayList<Directory> parseDirectories(String strUri, String response) {
	    ArrayList<Player.Directory> results = new ArrayList<Player.Directory>();
		try {
			JSONObject jsonResponse = new JSONObject(response);
			JSONArray elements = jsonResponse.getJSONArray("element");
			Directory directory;
			if (elements.length() == 0) {
				directory = new Directory(strUri + "/..");
				directory.setType("dir");
				directory.setPath(strUri + "/..");
				directory.setName("..");
				results.add(directory);
			}
			for (int i = 0; i < elements.length(); i++) {
				directory = Player.Directory.fromJSON(elements.getJSONObject(i));
				results.add(directory);
			}
		} catch (JSONException e1) {
		}
		return results;
	}

	/**
	 * Walks the tree depth-first: "leaf" nodes become Tracks, "node" entries with children
	 * recurse, and any other type is skipped. The same list is appended to and returned at each
	 * level.
	 */
	public static ArrayList<Player.Track> parseMediaLib(JSONObject child, ArrayList<Player.Track> result) throws JSONException {
		String type = child.optString("type", "");
		if (type.equals("leaf")) {
			result.add(Player.Track.fromJSON(child));
		} else if (type.equals("node") && child.has("children")) {

			JSONArray childChildren = child.getJSONArray("children");
			for (int j = 0; j < childChildren.length(); j++) {
				result = parseMediaLib(childChildren.getJSONObject(j), result);
			}
		}
		return result;
	}

	/**
	 * Errors are ignored, so the next timer tick is the retry. The listener used is this Player's
	 * field, the one set by startUpdating or copyTasksFrom.
	 */
	private final Runnable getState = new Runnable() {
		@Override
		public void run() {
			Volley.getVLCStateAsync(getContext(), pc, new ResponseListener() {

				@Override
				public void onError(VolleyError error) {
				}

				@Override
				public void onSuccess(String response) {
					try {
						final JSONObject jsonResponse = new JSONObject(response);

						Instance = Player.fromJSON(Instance.getContext(), Instance.pc, jsonResponse);

						if (listener != null) {
							listener.onStateUpdate(Instance);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * The playlist parse also stores the result in Instance's playlist field before the listener
	 * is told.
	 */
	private final Runnable getPlaylist = new Runnable() {
		@Override
		public void run() {
			Volley.getVLCPlaylistAsync(getContext(), pc,
					new ResponseListener() {

						@Override
						public void onError(VolleyError error) {
						}

						@Override
						public void onSuccess(String response) {
							ArrayList<Track> result = Instance.parsePlaylist(response, pc.isV3);
							if (listener != null) {
								listener.onPlaylistUpdate(result);
							}
						}
					});
		}
	};

	/**
	 * Among the top-level children, only the one whose id is "1" (when isV3) or "2" (otherwise) is
	 * read. When the show-libraries preference is on, every top-level child is read. A JSON error
	 * keeps the tracks parsed so far.
	 */
	public ArrayList<Player.Track> parsePlaylist(String response,
			boolean isV3) {

		boolean displayMedialibraries = Prefs.getBooleanPref(context, "PREFERENCE_SHOW_LIBRARIES", false);
		ArrayList<Player.Track> result = new ArrayList<Player.Track>();

		try {
			String playlistName = isV3 ? "1" : "2";

			JSONObject jsonResponse = new JSONObject(response);
			JSONArray children = jsonResponse.getJSONArray("children");
			JSONArray playlistChildren;
			for (int i = 0; i < children.length(); i++) {
				JSONObject playlist = children.getJSONObject(i);
				if (playlistName.equals(playlist.optString("id")) || displayMedialibraries) {
					playlistChildren = playlist.getJSONArray("children");
					for (int j = 0; j < playlistChildren.length(); j++) {
						result = parseMediaLib(playlistChildren.getJSONObject(j), result);
					}
				}
			}
		} catch (JSONException e1) {
		}

		playlist = result;

		return result;

	}

    public ArrayList<Track> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(ArrayList<Track> playlist) {
        this.playlist = playlist;
    }

    public ComputerEntry getPC() {
		return pc;
	}

	public void getBrowse(Context context, String uri,
			final BrowseListener listener) {

		if (uri.equals("file://") || uri.equals("file:/") || uri.equals("file:")) {
			uri = "file:///";
		}

		if (uri.endsWith(":")) {
			uri = uri.concat("/");
		}

		currentBrowseUri = uri;

		// A final copy is needed because the anonymous listener captures it and uri was reassigned
		// above.
		final String strUri = uri;
		Volley.getVLCBrowseAsync(context, uri, pc,
				new ResponseListener() {

					@Override
					public void onError(VolleyError error) {
					}

					@Override
					public void onSuccess(String response) {

						ArrayList<Player.Directory> results = parseDirectories(
								strUri, response);

						if (listener != null) {
							listener.onBrowse(results);
						}

						return;
					}

				});
	}

	/**
	 * Lets a replacement Player stop the old polling. Both objects then point at the same Timers,
	 * but stopUpdating on one nulls only its own fields.
	 */
	public void copyTasksFrom(Player oldPlayer) {
		this.stateTimer = oldPlayer.stateTimer;
		this.playlistTimer = oldPlayer.playlistTimer;
		this.listener = oldPlayer.listener;
	}

	/**
	 * The fields are nulled so that a later startUpdating creates new Timers; a cancelled Timer
	 * cannot be scheduled again.
	 */
	public void stopUpdating() {
		if (stateTimer != null) {
			stateTimer.cancel();
			stateTimer = null;
		}
		if (playlistTimer != null) {
			playlistTimer.cancel();
			playlistTimer = null;
		}
	}

	/**
	 * Returns early only when both timers already exist; otherwise both are created anew.
	 * Intervals are in milliseconds, and each timer fires first with no delay.
	 */
	public void startUpdating(final Context ctx, int playlistInterval,
			int stateInterval, final UpdateListener listener) {

		if (stateTimer != null && playlistTimer != null) {
			return;
		}
		stateTimer = new Timer();
		this.listener = listener;
		stateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isScreenOn(ctx)) {
					Log.d("*****","screen not on!!");
					return;
				} else {
					Log.d("*****","screen  on!!");
					// Timer threads have no Looper, so the work is handed to the Handler rather
					// than run here.
					handler.post(getState);
				}
			}
		}, 0, stateInterval);
		playlistTimer = new Timer();
		playlistTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isScreenOn(ctx)) {
					return;
				}
				handler.post(getPlaylist);
			}
		}, 0, playlistInterval);
	}

}
