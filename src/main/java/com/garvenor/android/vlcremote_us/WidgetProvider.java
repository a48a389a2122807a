/*
 * Draws a home-screen widget for controlling a remote media player and turns taps on its buttons
 * into commands for that player. Each button is bound to a broadcast back to this provider that
 * carries an action string. onReceive either redraws every widget instance for ACTION_UPDATE or
 * passes the action to handleAction. The previous, next, stop and play/pause handlers send a
 * status.json command through Volley, rebuild the static player from the JSON reply and then
 * redraw all instances through onUpdate. The static player field is state shared by every redraw
 * and handler; while it is null the widget asks for a tap, and a tap opens the main activity.
 */
package com.garvenor.android.vlcremote_us;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.garvenor.android.vlcremote_us.Activities.ActivityMain;
import com.garvenor.android.vlcremote_us.Activities.ActivityRemote;
import com.garvenor.android.vlcremote_us.Activities.ActivitySuper;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.utils.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * My widget provider
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Used only in onDeleted, to build a data URI per widget id so each widget's alarm intent
     * differs from the others.
     */
    private static final String URI_SCHEME = "vlc_widget";
    /**
     * Broadcasting this action to the provider redraws every instance of the widget (see
     * onReceive).
     */
    public static final String ACTION_UPDATE = "update";
    /**
     * These strings are set as the intent action on the button broadcasts and matched in
     * handleAction; the play and pause buttons share ACTION_PLAYPAUSE.
     */
    private static final String ACTION_PREVIOUS = "previous";
    private static final String ACTION_NEXT = "next";
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_PLAYPAUSE = "playpause";
    private static final String ACTION_LAUNCH = "launch";
    /**
     * Static, so it outlives a single broadcast and is shared by all widget instances and the
     * Volley callbacks; null means no player is known, and each successful command reply replaces
     * it with a fresh Player.
     */
    public static Player player;

    @Override
    public void onUpdate(final Context context,
            final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) {
        Timber.d("Widget updated");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Get all ids
        for (final int appWidgetId : appWidgetIds) {
            // A new RemoteViews is built for every id, so nothing from an earlier pass carries
            // over.
            final RemoteViews rViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);

            // Main Activity, or the remote of the known player
            setUpButton(context, rViews, R.id.txtSong, ACTION_LAUNCH, appWidgetId);

            // Build an update that holds the updated widget contents
            appWidgetManager.updateAppWidget(appWidgetId, rViews);

            // Load bg
            final String skin = Prefs.getWidgetSkin(context);
            // Compared against the localized "black" string; any other value, null included, picks
            // bg2.
            if (context.getString(R.string.black).equals(skin)) {
                rViews.setImageViewResource(R.id.image, R.drawable.bg1);
            } else {
                rViews.setImageViewResource(R.id.image, R.drawable.bg2);
            }

            // Set up clicks for the other buttons
            setUpButton(context, rViews, R.id.imgPrevSong, ACTION_PREVIOUS,
                    appWidgetId);
            setUpButton(context, rViews, R.id.imgStopPlay, ACTION_STOP,
                    appWidgetId);
            setUpButton(context, rViews, R.id.imgPlay, ACTION_PLAYPAUSE,
                    appWidgetId);
            setUpButton(context, rViews, R.id.imgPause, ACTION_PLAYPAUSE,
                    appWidgetId);
            setUpButton(context, rViews, R.id.imgNextSong, ACTION_NEXT,
                    appWidgetId);
            // Pause starts hidden, so with no player only the play button shows.
            rViews.setViewVisibility(R.id.imgPause, View.INVISIBLE);

            // There is a player, so set up status info
            if (player != null) {
                // Switch play/pause
                if (player.isPlaying()) {
                    // While playing, the pause button is shown; handlePlayPause reads the same
                    // isPlaying state and sends pl_pause.
                    rViews.setViewVisibility(R.id.imgPlay, View.INVISIBLE);
                    rViews.setViewVisibility(R.id.imgPause, View.VISIBLE);
                } else {
                    rViews.setViewVisibility(R.id.imgPause, View.INVISIBLE);
                    rViews.setViewVisibility(R.id.imgPlay, View.VISIBLE);
                }

                // What's playing? (if anything)
                if (player.isStopped()) {
                    // A stopped player shows the placeholder text rather than a file name.
                    rViews.setTextViewText(R.id.txtSong,
                            context.getString(R.string.no_songs_to_play));
                } else {
                    rViews.setTextViewText(R.id.txtSong, player.getFilename());
                }
            } else {
                // No player, so instruct the user to tap the widget to connect
                rViews.setTextViewText(R.id.txtSong,
                        context.getString(R.string.tap_here_to_awake));
            }

            // We are updated (hopefully)
            appWidgetManager.updateAppWidget(appWidgetId, rViews);
        }
    }

    @Override
    public void onDeleted(final Context context,
            final int[] appWidgetIds) {
        // This is where I would stop timers, and so on
        for (final int appWidgetId : appWidgetIds) {
            final Intent intent = new Intent();
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri
                    .parse(URI_SCHEME + "://widget/id/"),
                    String.valueOf(appWidgetId)));
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            // Cancel alarms
            alarmManager.cancel(pendingIntent);
        }
        // The base class runs only after every alarm has been cancelled.
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the first instance of the widget is added; the analytics agent is initialised with
     * its key before the display event is logged.
     */
    @Override
    public void onEnabled(final Context context) {
        // Initialise flurry
        FlurryAgent.init(context, ActivitySuper.getFlurryKey());
        FlurryAgent.logEvent("widgetDisplay");
        super.onEnabled(context);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The base class handles the standard widget broadcasts first, which is how onUpdate,
        // onDeleted and onEnabled get called.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        //Is this a "specific" action
        if (ACTION_UPDATE.equals(action)) {
            // update request
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

            // The update broadcast carries no ids, so every instance of this provider is looked up
            // and redrawn.
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            this.onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            // Any other action, the standard widget broadcasts included, goes to handleAction,
            // which ignores unknown actions.
            handleAction(context, action);
        }
    }

    /**
     * Binds a button of the widget to a broadcast with the given action.
     */
    private void setUpButton(final Context context,
            final RemoteViews rViews, final int id,
            final String action, final int appWidgetId) {
        // Targets this provider explicitly, so the tap comes back to onReceive.
        final Intent WidgetIntent = new Intent(context, WidgetProvider.class);
        WidgetIntent.setAction(action);
        WidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request code 0 with FLAG_UPDATE_CURRENT makes PendingIntents differ only by action.
        // Buttons with different actions get separate ones, but the same action across widget ids
        // shares one, and the last widget id written wins; the handlers never read that extra.
        rViews.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context,
                0, WidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Handle a click.
     */
    private void handleAction(Context context, String action) {
        // Each command action logs the same analytics event before its handler runs.
        if (ACTION_PREVIOUS.equals(action)) {
            // Previous song
            FlurryAgent.logEvent("widgetDidCommand");
            // Previous reuses handleNext with false, which sends pl_previous.
            handleNext(context, false);
        } else if (ACTION_NEXT.equals(action)) {
            // Next Song
            FlurryAgent.logEvent("widgetDidCommand");
            handleNext(context, true);
        } else if (ACTION_STOP.equals(action)) {
            // stop player
            FlurryAgent.logEvent("widgetDidCommand");
            handleStop(context);
        } else if (ACTION_PLAYPAUSE.equals(action)) {
            // play/pause
            FlurryAgent.logEvent("widgetDidCommand");
            handlePlayPause(context);
        } else if (ACTION_LAUNCH.equals(action)) {
            // launch application
            try {
                // A JSONException while serialising the connection is swallowed, so in that case
                // the tap opens nothing.
                FlurryAgent.logEvent("widgetDidCommand");
                handleLaunch(context);
            } catch (JSONException e) {
                //pass
            }
        }
    }

    private void handleLaunch(Context context) throws JSONException {
        // Launch main activity or remote (if player is set)
        Intent intent;
        // With no known player, the tap opens the main activity; otherwise it opens the remote
        // screen with the player's getPC() object serialised to JSON as an extra.
        if (player == null) {
            intent = new Intent(context, ActivityMain.class);
        } else {
            // There is a player, so load the remote activity
            intent = new Intent(context, ActivityRemote.class);
            intent.putExtra("com.garvenor.android.vlcremote_us.Activities.ActivityRemote.EXTRA_JSON",
                    player.getPC().toJSON().toString());
        }
        // The context comes from a broadcast receiver, not an activity, so starting an activity
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends pl_stop only when a player is known, connected and either playing or paused; in every
     * other case the tap does nothing.
     */
    private void handleStop(final Context context) {
        // There is a player (and connected), so send stop
        if (player != null && player.isConnected()) {
            if (player.isPlaying() || player.isPaused()) {
                // Stop the player
                Volley.sendCommand(context,
                        "requests/status.json?command=pl_stop",
                        new ResponseListener() {
                            @Override
                            public void onSuccess(final String updateJson) {
                                try {
                                    // The player may be cleared while the request is in flight;
                                    // without this check getPC() below would throw.
                                    if (player == null) {
                                        return;
                                    }

                                    // A malformed reply throws JSONException, which is caught, so
                                    // the cached player and the widget stay as they were. On
                                    // success the new Player keeps the old getPC() value and takes
                                    // its state from the reply.
                                    final JSONObject rootObject = new JSONObject(
                                            updateJson);
                                    // Done to update player so when the update is done, can see results
                                    WidgetProvider.player = Player.fromJSON(
                                            context, player.getPC(), rootObject);

                                    // refresh the widgets
                                    final AppWidgetManager appWidgetManager = AppWidgetManager
                                            .getInstance(context);
                                    final ComponentName thisWidget = new ComponentName(
                                            context, WidgetProvider.class);

                                    final int[] appWidgetIds = appWidgetManager
                                            .getAppWidgetIds(thisWidget);
                                    // onUpdate is reused to redraw every instance from the new
                                    // player state.
                                    onUpdate(context, appWidgetManager,
                                            appWidgetIds);
                                } catch (final JSONException e) {
                                    // pass
                                }
                            }

                            // Network errors are ignored, so the widget keeps showing its previous
                            // state.
                            @Override
                            public void onError(VolleyError e) {
                                // pass
                            }
                        });
            }
        }
    }

    /**
     * Unlike handleStop and handlePlayPause, this sends its command without checking the player; a
     * reply that arrives while player is null is dropped.
     */
    private void handleNext(final Context context,
            final boolean isNextSong) {
        // Do previous/next track
        Volley.sendCommand(context, "requests/status.json?command="
                + (isNextSong ? "pl_next" : "pl_previous"),
                new ResponseListener() {
                    @Override
                    public void onSuccess(final String updateJson) {
                        try {
                            if (player == null) {
                                return;
                            }
                            final JSONObject rootObject = new JSONObject(
                                    updateJson);
                            WidgetProvider.player = Player.fromJSON(context,
                                    player.getPC(), rootObject);

                            // refresh the widgets
                            final AppWidgetManager appWidgetManager = AppWidgetManager
                                    .getInstance(context);
                            final ComponentName thisWidget = new ComponentName(
                                    context, WidgetProvider.class);

                            final int[] appWidgetIds = appWidgetManager
                                    .getAppWidgetIds(thisWidget);
                            onUpdate(context, appWidgetManager, appWidgetIds);
                        } catch (final JSONException e) {
                            // pass
                        }
                    }

                    @Override
                    public void onError(VolleyError e) {
                        // pass
                    }
                });
    }

    private void handlePlayPause(final Context context) {
        // Send play/pause to active player
        if (player == null) {
            // With no known player there is no state to toggle from, so nothing is sent.
            return;
        }

        // The command comes from the cached state: playing sends pl_pause, and paused or stopped
        // sends pl_play.
        Volley.sendCommand(context,
                "requests/status.json?command="
                        + (player.isPlaying() ? "pl_pause" : "pl_play")
                , new ResponseListener() {
                    @Override
                    public void onSuccess(final String updateJson) {
                        try {
                            if (player == null) {
                                return;
                            }
                            final JSONObject rootObject = new JSONObject(
                                    updateJson);
                            WidgetProvider.player = Player.fromJSON(context,
                                    player.getPC(), rootObject);

                            // refresh the widgets
                            final AppWidgetManager appWidgetManager = AppWidgetManager
                                    .getInstance(context);
                            final ComponentName thisWidget = new ComponentName(
                                    context, WidgetProvider.class);

                            final int[] appWidgetIds = appWidgetManager
                                    .getAppWidgetIds(thisWidget);
                            onUpdate(context, appWidgetManager, appWidgetIds);
                        } catch (final JSONException e) {
                            // pass
                        }
                    }

                    @Override
                    public void onError(VolleyError e) {
                        // pass
                    }
                });
    }
}
