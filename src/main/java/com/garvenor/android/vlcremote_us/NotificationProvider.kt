/*
 * Shows a notification that remote-controls a VLC player, and receives the broadcasts that the
 * notification's buttons send. On Android R and later, startNotification builds a MediaStyle
 * notification tied to a MediaSessionCompat, whose callbacks fire the same broadcast
 * PendingIntents as the buttons. Below R it builds two custom RemoteViews layouts and attaches
 * click intents to them. A tap reaches onReceive, which picks a handler by action string; the
 * handler sends an HTTP command through Volley, then refreshes the notification with
 * updateNotificationButtons or updatePlaybackState. All state sits in companion fields (session,
 * views, builder, manager, autoDismiss), so refreshes can only repost after startNotification has
 * set the manager and the builder.
 */
package com.garvenor.android.vlcremote_us

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.android.volley.VolleyError
import com.garvenor.android.vlcremote_us.Activities.ActivityRemote
import com.garvenor.android.vlcremote_us.Fragments.FragmentRemote
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener
import com.garvenor.android.vlcremote_us.Models.Player
import com.garvenor.android.vlcremote_us.utils.Volley

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

/**
 * Every broadcast PendingIntent built below is an explicit intent aimed at this receiver, so all
 * notification and media-session controls arrive here.
 */
class NotificationProvider : BroadcastReceiver() {

    /**
     * An intent with no action is ignored; otherwise its action string alone decides what happens.
     */
    override fun onReceive(context: Context, intent: Intent) {
        intent.action?.let {
            handleAction(context, it)
        }
    }

    /**
     * Any action not listed has no effect. That includes ACTION_LAUNCH, which is only set on the
     * intent that opens the activity.
     */
    private fun handleAction(context: Context, action: String) {
        when (action) {
            ACTION_CANCEL -> {
                handleCancel(context)
            }

            // Next and previous share one handler; the boolean picks the pl_next or pl_previous
            // command.
            ACTION_NEXT -> {
                handleNext(context, true)
            }

            ACTION_PREVIOUS -> {
                handleNext(context, false)
            }

            ACTION_REWIND_BACKWARD -> {
                handleRewindBackward(context)
            }

            ACTION_REWIND_FORWARD -> {
                handleRewindForward(context)
            }

            ACTION_PLAYPAUSE -> {
                handlePlayPause(context)
            }

            ACTION_STOP -> {
                handleStop(context)
            }
        }
    }

    companion object {

        /**
         * Every notify and cancel uses this one ID, so each post replaces the shown notification
         * rather than adding another.
         */
        private const val MAIN_NOTIFICATION_ID: Int = 0

        /**
         * These strings are the intent actions carried by the PendingIntents and matched in
         * handleAction. All broadcast PendingIntents share request code 0 and the same target, so
         * the action is the only thing that tells them apart.
         */
        private const val ACTION_PLAYPAUSE: String = "playpause"
        private const val ACTION_CANCEL: String = "cancel"
        private const val ACTION_NEXT: String = "next"
        private const val ACTION_PREVIOUS: String = "previous"
        private const val ACTION_STOP: String = "stop"
        private const val ACTION_LAUNCH: String = "launch"
        private const val ACTION_REWIND_BACKWARD: String = "rew_backward"
        private const val ACTION_REWIND_FORWARD: String = "rew_forward"

        /**
         * The session exists only on the media-control path. startMediaNotification replaces it,
         * and stopNotification releases it and sets it back to null.
         */
        private var mediaSession: MediaSessionCompat? = null

        /**
         * Both views are created together in the pre-R start path. The helper setters below write
         * to both, so the collapsed and expanded layouts always show the same state.
         */
        private var notificationView: RemoteViews? = null
        private var bigNotificationView: RemoteViews? = null

        /**
         * Tells handleCancel whether the cancel it receives follows dismissNotification rather
         * than the user. handleCancel turns it back to false after one use.
         */
        private var autoDismiss = false

        /**
         * Both start paths create the channel only when no channel with this ID exists.
         * stopNotification deletes it, so the next start creates it again.
         */
        var channelId: String = "hobbyist_vlcremote_channel_id_4"
        val channelDescription: String = "VLC Remote media controls"
        /**
         * Set by startNotification and stopNotification. dismissNotification does nothing while
         * this is still null.
         */
        private var mNotificationManager: NotificationManagerCompat? = null
        /**
         * Kept so that refresh methods can rebuild and repost the same notification. It is built
         * by whichever start path last ran.
         */
        private var mBuilder: NotificationCompat.Builder? = null

        /**
         * Parses a VLC status response together with the PC cached in Prefs. Any exception, such
         * as malformed JSON or a failure inside Player.fromJSON, yields null, and every caller
         * then skips the refresh.
         */
        fun getPlayerFromResponse(context: Context, response: String): Player? {
            return try {
                val responseObject = JSONObject(response)
                Player.fromJSON(context, Prefs.getCachedPC(context), responseObject)
            } catch (e: Exception) {
                null
            }
        }

        private fun handleCancel(context: Context) {
            if (autoDismiss) {
                // the dismissal came from dismissNotification(), so only reset the flag
                autoDismiss = false
            } else {
                // the user dismissed the notification; remember that
                Prefs.setBooleanPref(context, "NotificationClosed", true)
            }
            // cancelAll removes every notification this app has posted, not only
            // MAIN_NOTIFICATION_ID.
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager!!.cancelAll()
        }

        /**
         * These three helpers use !! on both views, so they must only run after the pre-R start
         * path has created them. updateNotificationButtons makes sure of this by checking
         * notificationView first.
         */
        private fun setOnClickPendingIntent(id:Int,pendingIntent: PendingIntent)  {
            notificationView!!.setOnClickPendingIntent(id,pendingIntent)
            bigNotificationView!!.setOnClickPendingIntent(id,pendingIntent)
        }

        private fun setViewVisibility(id:Int,v:Int)  {
            notificationView!!.setViewVisibility(id,v)
            bigNotificationView!!.setViewVisibility(id,v)
        }

        private fun setNotificationViewText(id:Int,text:CharSequence)  {
            notificationView!!.setTextViewText(id,text)
            bigNotificationView!!.setTextViewText(id,text)
        }

        /**
         * Errors from either request are ignored, which leaves the notification unchanged. The
         * command's own response is not parsed. Instead, the state is fetched 2000 ms later and
         * that result drives the refresh.
         */
        private fun handleNext(context: Context, next: Boolean) {
            Volley.sendCommand(
                context,
                "requests/status.json?command=pl_${if (next) "next" else "previous"}",
                object : ResponseListener {
                    override fun onError(error: VolleyError) {}

                    override fun onSuccess(response: String) {
                        // A Handler made with no arguments posts to the Looper of the thread
                        // running this callback.
                        val mHandler = Handler()
                        mHandler.postDelayed(
                            {
                                Volley.getVLCStateAsync(
                                    context,
                                    object : ResponseListener {
                                        override fun onError(error: VolleyError) {}

                                        override fun onSuccess(response: String) {
                                            val player = getPlayerFromResponse(context, response)
                                            player?.let {
                                                updateNotificationButtons(it)
                                            }
                                        }
                                    }
                                )
                            },
                            2 * 1000L
                        )
                    }
                }
            )
        }

        /**
         * Reads VLC's current state first, so the toggle follows the server and not the cached
         * Player.Instance. For example, if status reports playing, it sends pl_pause, marks the
         * player "paused", and the refresh shows the play image. The local state is set without
         * waiting for the command's reply.
         */
        private fun handlePlayPause(context: Context) {
            Volley.getVLCStateAsync(
                context,
                object : ResponseListener {
                    override fun onError(error: VolleyError) {}

                    override fun onSuccess(response: String) {
                        val player = getPlayerFromResponse(context, response)
                        player?.let {
                            if (player.isPlaying ) {
                                Volley.sendCommand(context, "requests/status.json?command=pl_pause")
                                player.setState("paused")
                            } else {
                                Volley.sendCommand(context, "requests/status.json?command=pl_play")
                                player.setState("playing")
                            }

                            updateNotificationButtons(player)
                        }
                    }
                }
            )
        }

        /**
         * Seeks only when a connected Player.Instance exists; false selects the backward direction
         * in FragmentRemote.seek. The refresh uses Player.Instance as it stands and does not fetch
         * fresh state.
         */
        private fun handleRewindBackward(context: Context) {
            if (Player.Instance != null && Player.Instance.isConnected) {
                FragmentRemote.seek(context, false)
                updateMediaControls()
            }
        }

        private fun handleRewindForward(context: Context) {
            if (Player.Instance != null && Player.Instance.isConnected) {
                FragmentRemote.seek(context, true)
                updateMediaControls()
            }
        }

        /**
         * Sends pl_stop only while the connected player is playing or paused. This handler does
         * not refresh the notification.
         */
        private fun handleStop(context: Context) {
            val player = Player.Instance
            if (player != null && player.isConnected
                && (player.isPlaying || player.isPaused)) {
                Volley.sendCommand(context, "requests/status.json?command=pl_stop")
            }
        }

        /**
         * R is API 30. From there on the MediaStyle path is used; below it, the RemoteViews path.
         */
        private fun isMediaControlEnabled(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        }

        @JvmStatic
        fun dismissNotification(){
            // The flag is raised before cancel, so handleCancel can tell this dismissal from one
            // made by the user.
            if ( mNotificationManager != null) {
                autoDismiss = true
                mNotificationManager!!.cancel(MAIN_NOTIFICATION_ID)
            }
        }

        @JvmStatic
        fun notificationPermissionGranted(context: Context?): Boolean {
                // context must be non-null, because !! throws otherwise.
                return NotificationManagerCompat.from(context!!).areNotificationsEnabled()
        }

        @JvmStatic
        fun startNotification(context: Context, channelOnly: Boolean) {
            // The manager is replaced on every call, and the later posts and updates in both paths
            // use it.
            mNotificationManager = NotificationManagerCompat.from(context)

            // On R and later the media path runs and channelOnly is ignored.
            if (isMediaControlEnabled()) {
                startMediaNotification(context)
            } else {
                    // On O and later a builder needs a channel, so the channel is created first if
                    // it is missing. When channelOnly is true, this channel and builder setup is
                    // all that happens, and nothing is posted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if ( mNotificationManager!!.getNotificationChannel(channelId) == null) {
                            val importance = NotificationManagerCompat.IMPORTANCE_LOW
                            val mChannel = NotificationChannel(channelId,
                                channelDescription, importance)
                            mNotificationManager!!.createNotificationChannel(mChannel)
                        }
                        mBuilder = NotificationCompat.Builder(context, channelId)
                    } else {
                        mBuilder = NotificationCompat.Builder(context)
                    }

                    if (!channelOnly) {
                        // Because the notification is not ongoing, the user can swipe it away, and
                        // that fires the delete intent set below.
                        mBuilder!!.setSmallIcon(R.drawable.icon_notification)
                            .setContentText("")
                            .setChannelId(channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setOngoing(false)
                            .setTicker(Player.Instance?.filename)

                        notificationView =
                            RemoteViews(context.packageName, R.layout.notification)
                        bigNotificationView =
                            RemoteViews(context.packageName, R.layout.notification_big)

                        mBuilder!!.setCustomContentView(notificationView)
                        mBuilder!!.setCustomBigContentView(bigNotificationView)

                        // One Intent object is reused: its action is changed before each
                        // getBroadcast call, and each PendingIntent keeps the action it had when
                        // created. Extras such as Instance do not tell PendingIntents apart.
                        // Without FLAG_UPDATE_CURRENT, a PendingIntent that already matches is
                        // returned with its earlier extras.
                        var intent = Intent(context, NotificationProvider::class.java)
                        val player: Player? = Player.Instance

                        if (player != null) {
                            if (player.getPC() != null) {
                                try {
                                    val json = player.getPC().toJSON().toString()
                                    // If serialising fails, the intent carries no Instance extra
                                    // and this first refresh is skipped.
                                    intent.putExtra("Instance", json)

                                    // Because notificationView already exists here, this refresh
                                    // posts a build under ID 0. The notify further down replaces
                                    // it.
                                    updateNotificationButtons(player)
                                } catch (e: JSONException) {
                                }
                            }
                        }

                        // Android 12 and later require every PendingIntent to state whether it is
                        // mutable; these intents are never filled in later, so immutable is
                        // enough.
                        var pendingFlags: Int = 0
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            pendingFlags = pendingFlags or PendingIntent.FLAG_IMMUTABLE
                        }

                        // Launch the app
                        val launchIntent = Intent(context, ActivityRemote::class.java)
                        launchIntent.setAction(ACTION_LAUNCH)
                        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing ActivityRemote
                        // instance instead of stacking a new one. NEW_TASK is needed because the
                        // start comes from outside an activity.
                        launchIntent.flags =
                            (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val pendingIntentLaunchApp = PendingIntent.getActivity(
                            context,
                            0,
                            launchIntent,
                            pendingFlags
                        )
                        // Both the open-app image and the root layout open the app.
                        setOnClickPendingIntent(R.id.imgOpenApp,pendingIntentLaunchApp)
                        setOnClickPendingIntent(R.id.LinearLayout01,pendingIntentLaunchApp)

                        // Set some actions to the notification
                        intent.setAction(ACTION_PLAYPAUSE)
                        val pendingIntentPlayPause =
                            PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
                        // The play and pause images share one toggle intent;
                        // updateNotificationButtons keeps only one of them visible at a time.
                        setOnClickPendingIntent(R.id.imgPlay,pendingIntentPlayPause)
                        setOnClickPendingIntent(R.id.imgPause,pendingIntentPlayPause)

                        intent.setAction(ACTION_STOP)

                        intent.setAction(ACTION_PREVIOUS)
                        val pendingIntentPrevious =
                            PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
                        setOnClickPendingIntent(R.id.imgPrevSong,pendingIntentPrevious)
                        intent.setAction(ACTION_NEXT)
                        val pendingIntentNext =
                            PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
                        setOnClickPendingIntent(R.id.imgNextSong,pendingIntentNext)
                        intent.setAction(ACTION_REWIND_BACKWARD)
                        val pendingIntentRewindBackward =
                            PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
                        setOnClickPendingIntent(R.id.buttonRewindBack,pendingIntentRewindBackward)
                        intent.setAction(ACTION_REWIND_FORWARD)
                        val pendingIntentRewindForward =
                            PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
                        setOnClickPendingIntent(R.id.buttonRewindForward,pendingIntentRewindForward)
                        intent.setAction(ACTION_CANCEL)
                        val pendingIntentCancel =
                            PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
                        // When the user clears the notification, this sends ACTION_CANCEL, which
                        // onReceive routes to handleCancel.
                        mBuilder!!.setDeleteIntent(pendingIntentCancel)
                        val notification =  mBuilder!!.build()

                        mNotificationManager!!.notify(MAIN_NOTIFICATION_ID, notification)

                        // Repeats the refresh after the post, so the play/pause images and the
                        // title match the player in the notification as shown.
                        if (player != null) {
                            if (player.getPC() != null) {
                                updateNotificationButtons(player)
                            }
                        }
                    }
            }
        }

        @JvmStatic
        fun stopNotification(context: Context?) {
            // context must be non-null. Deleting the channel means the next startNotification
            // creates it afresh.
            mNotificationManager = NotificationManagerCompat.from(context!!)
            mNotificationManager!!.deleteNotificationChannel(channelId)
            mediaSession?.release()
            mediaSession = null
        }

        /**
         * Player.Instance must be non-null, because the !! throws otherwise. Duration is length in
         * seconds times 1000, and position is treated as a fraction of length. For example,
         * position 0.25 with length 200 gives 50000 ms.
         */
        private fun updatePlaybackState() {
            val player = Player.Instance
            mediaSession?.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID, player!!.filename
                    )
                    .putString(
                        MediaMetadataCompat.METADATA_KEY_TITLE, player.filename
                    )
                    .putLong(
                        MediaMetadataCompat.METADATA_KEY_DURATION,
                        (player.length * 1000.toLong())
                    )
                    .build()
            )
            // Playback speed is fixed at 1.0. The ids of the two custom actions, REWIND and FF,
            // are the strings that onCustomAction below compares against.
            mediaSession?.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(
                        if (player.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                        (player.position * player.length * 1000).toLong(),
                        1.0f
                    )
                    .setActions(
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                                PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY
                    )
                    .addCustomAction(
                        PlaybackStateCompat.CustomAction.Builder(
                            "REWIND", "Rewind", R.drawable.rewind1
                        ).build()
                    )
                    .addCustomAction(
                        PlaybackStateCompat.CustomAction.Builder(
                            "FF", "FF", R.drawable.forward
                        ).build()
                    )
                    .build()
            )
            try {
                // posting may be refused without the notification permission
                if (mNotificationManager != null) {
                    // Reposts with the builder from the last start, so the system redraws the
                    // media notification from the new session state.
                    mNotificationManager!!.notify(MAIN_NOTIFICATION_ID, mBuilder!!.build())
                }
            } catch (_: SecurityException) {
            }
        }

        /**
         * Runs only on R and later. If the manager is null, the safe calls mean no channel is
         * created.
         */
        private fun startMediaNotification(context: Context) {
            if (mNotificationManager?.getNotificationChannel(channelId) == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val mChannel = NotificationChannel(
                        channelId, channelDescription, NotificationManagerCompat.IMPORTANCE_LOW
                    )
                    mNotificationManager?.createNotificationChannel(mChannel)
                }
            }
            // The session of an earlier start is released before its replacement is made.
            mediaSession?.release()
            // Releasing the old session first means only one session stays open across repeated
            // starts.
            mediaSession = MediaSessionCompat(context, "VLCRemote")

            // The session token ties the notification to the session, so the system's media
            // controls read its metadata and playback state.
            val style = androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession!!.sessionToken)
            // This follows the same single-Intent pattern as the pre-R path, and the actions are
            // added in the order previous, rewind back, play, rewind forward, next.
            val intent = Intent(context, NotificationProvider::class.java)

            var pendingFlags: Int = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingFlags = pendingFlags or PendingIntent.FLAG_IMMUTABLE
            }

            // Launch the app
            val launchIntent = Intent(context, ActivityRemote::class.java)
            launchIntent.setAction(ACTION_LAUNCH)
            launchIntent.flags =
                (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val contentIntent = PendingIntent.getActivity(
                context, 0, launchIntent, pendingFlags
            )

            intent.setAction(ACTION_PREVIOUS)
            val pendingIntentPrevious =
                PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
            val actionPrevious = NotificationCompat.Action.Builder(
                R.drawable.prev_song, "Previous", pendingIntentPrevious
            ).build()

            intent.setAction(ACTION_REWIND_BACKWARD)
            val pendingIntentRewindBackward =
                PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
            val actionRewindBackward = NotificationCompat.Action.Builder(
                R.drawable.rewind1, "Rewind backward", pendingIntentRewindBackward
            ).build()

            // There is a single Play action that toggles, because handlePlayPause asks VLC for its
            // state and then picks play or pause.
            intent.setAction(ACTION_PLAYPAUSE)
            val pendingIntentPlay =
                PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
            val actionPlay = NotificationCompat.Action.Builder(
                R.drawable.play1, "Play", pendingIntentPlay
            ).build()


            intent.setAction(ACTION_REWIND_FORWARD)
            val pendingIntentRewindForward =
                PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
            val actionRewindForward = NotificationCompat.Action.Builder(
                R.drawable.forward, "Rewind forward", pendingIntentRewindForward
            ).build()

            intent.setAction(ACTION_NEXT)
            val pendingIntentNext =
                PendingIntent.getBroadcast(context, 0, intent, pendingFlags)
            val actionNext = NotificationCompat.Action.Builder(
                R.drawable.next_song, "Next", pendingIntentNext
            ).build()

            mBuilder = NotificationCompat.Builder(context, channelId)
                .setStyle(style)
                .setSmallIcon(R.drawable.icon_notification)
                .addAction(actionPrevious)
                .addAction(actionRewindBackward)
                .addAction(actionPlay)
                .addAction(actionRewindForward)
                .addAction(actionNext)
                .setContentIntent(contentIntent)

            val notification =  mBuilder!!.build()
            // Only with POST_NOTIFICATIONS granted does the code activate the session, set its
            // state, install the callback and post. Otherwise the session stays inactive and
            // nothing appears.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                mediaSession?.isActive = true
                // updatePlaybackState already reposts with mBuilder here, so the notify at the end
                // of this block replaces that post.
                updatePlaybackState()
                // Each callback fires the same broadcast as the matching button, so session
                // controls and notification taps both go through onReceive.
                mediaSession!!.setCallback(object : MediaSessionCompat.Callback() {
                    override fun onCustomAction(action: String?, extras: Bundle?) {
                        try {
                            if (action == "REWIND") {
                                pendingIntentRewindBackward.send()
                            } else if (action == "FF") {
                                pendingIntentRewindForward.send()
                            }
                            super.onCustomAction(action, extras)
                        } catch (e: Exception) {
                            throw e
                        }
                    }

                    override fun onPlay() {
                        try {
                            pendingIntentPlay.send()
                            super.onPlay()
                        } catch (e: Exception) {
                            throw e
                        }
                    }

                    // Pause sends the same toggle intent as play, and the receiver then decides
                    // the direction from VLC's state.
                    override fun onPause() {
                        try {
                            pendingIntentPlay.send()
                            super.onPause()
                        } catch (e: Exception) {
                            throw e
                        }
                    }

                    override fun onSkipToNext() {
                        try {
                            pendingIntentNext.send()
                            super.onSkipToNext()
                        } catch (e: Exception) {
                            throw e
                        }
                    }

                    override fun onSkipToPrevious() {
                        try {
                            pendingIntentPrevious.send()
                            super.onSkipToPrevious()
                        } catch (e: Exception) {
                            throw e
                        }
                    }

                    // This override does not call super, so the base class's mapping of media key
                    // events to onPlay, onPause and the skip callbacks is skipped; false reports
                    // the event as not handled.
                    override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                        return false
                    }
                })
                mNotificationManager?.notify(MAIN_NOTIFICATION_ID, notification)
            }
        }

        @JvmStatic
        fun updateMediaControls() {
            // Refreshes only when the notification preference is on and the device is on R or
            // later. The refresh reads Player.Instance, which must be non-null.
            if (Prefs.isNotificationEnabled(VLCRemoteApplication.getAppContext())
                && isMediaControlEnabled()
            ) {
                updatePlaybackState()
            }
        }

        @JvmStatic
        fun updateNotificationButtons(player: Player) {

            // On the media path the player argument is not used, because updatePlaybackState reads
            // Player.Instance. On the pre-R path nothing happens until the views exist. For
            // example, while playing, the pause image is shown, the play image is hidden, the
            // title becomes the filename, and the notification is reposted under ID 0.
            if (Prefs.isNotificationEnabled(VLCRemoteApplication.getAppContext())) {
                if (isMediaControlEnabled()) {
                    updatePlaybackState()
                } else {
                    val nView = notificationView

                    if (nView != null) {
                        if (player.isPlaying) {
                            setViewVisibility(R.id.imgPlay, View.INVISIBLE)
                            setViewVisibility(R.id.imgPause, View.VISIBLE)
                        } else {
                            setViewVisibility(R.id.imgPause, View.INVISIBLE)
                            setViewVisibility(R.id.imgPlay, View.VISIBLE)
                        }

                        val filename = player.filename
                        setNotificationViewText(R.id.textSongNotif,filename)

                        mNotificationManager!!.notify(MAIN_NOTIFICATION_ID, mBuilder!!.build())
                    }
                }
            }
        }
    }
}
