/*
 * Plays audio tracks from a Playlist as an Android service. Start commands carry the play, pause,
 * stop, next and previous actions, while bound screens hand over a Playlist and read state,
 * position and title through the getters. Each track gets a fresh MediaPlayer that prepares
 * asynchronously: onPrepared starts it, onCompletion advances the playlist and onError drops back
 * to Stopped. Every state change goes through setState, which copies the state into the held
 * Playlist, broadcasts it locally and moves the service into or out of the foreground. An autoplay
 * for a playlist not yet held sends that playlist's load intent and waits; the static
 * onPlaylistLoaded reaches the instance through running, swaps in the loaded playlist and plays
 * the remembered index.
 */
package com.mivorio.dev710560.app899058;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, the very object the screen shows, with the framework's
 * MediaPlayer: assets from the APK, remote files and live streams by address. Started with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and bound for the rest; it reports through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefix shared by every action, broadcast, extra and preference name below.
     */
    private static final String P = "com.mivorio.dev710560.app899058.";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    /**
     * These go out through broadcast(), which adds CATEGORY_DEFAULT, so a receiver's filter must
     * list that category or it matches none of them.
     */
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    /**
     * Preference file that getRepeatMode and getShuffleMode read; this class only reads it.
     */
    private static final String PREFERENCES = P + "AudioActivity";
    private static final String CHANNEL = "audio_player";
    /**
     * One id for every startForeground call, so each Playing transition replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * Instance last created and not yet destroyed; the static onPlaylistLoaded has no binding and
     * reaches the service only through this.
     */
    private static AudioService running;

    /** Index that an auto-start plays. */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionLoop = new Runnable() {
        @Override
        public void run() {
            // The loop reposts itself only while Playing, so a pause or stop ends it at the next
            // tick without removing it explicitly.
            if (isPlaying()) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Held by reference and shared with the screen; setState writes each new state into its
     * playerState field.
     */
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True only while a non-asset track is loaded; release resets it.
     */
    private boolean streaming;
    /**
     * Set by a bound caller; setPlaylist starts playback only when this is true.
     */
    private boolean autoStart;
    /** An autoplay request waiting for its playlist to load: its id, track and interim title. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        // onPlaylistLoaded finds the service through this field.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Release the player first, then drop pending position ticks on this handler. Runnables
        // posted by onPlaylistLoaded use their own handler and are not removed, but they find
        // running null below and do nothing.
        release();
        handler.removeCallbacksAndMessages(null);
        // Cleared only if it still points here, so an older instance being destroyed does not
        // clear a newer one.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind, holding this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and falls through to the return.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Stop also cancels a waiting autoplay, so a later onPlaylistLoaded for it finds no
            // matching id and plays nothing.
            pendingPlaylistId = null;
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            if (ACTION_NEXT.equals(action)) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            // changeTrack plays the new index only if something was already loaded.
            changeTrack();
        }
        // Not restarted after the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the current playlist, resuming it if it is the paused track. An
     * autoplay request for another playlist first has that playlist loaded. An index of -1 (no row
     * chosen yet) starts at startIndex.
     */
    private void play(Intent intent) {
        // Without the extra, the current index is used, raised to 0 when it is -1; with no
        // playlist it is 0. An explicit -1 is replaced by startIndex just below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist == null ? 0 : Math.max(playlist.getCurrentIndex(), 0));
        if (index == -1) {
            index = startIndex;
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading happens only when both an id and a load intent come with the request and the id
        // differs from the held playlist's. A request for the held playlist plays at once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            try {
                loadIntent.send();
                // pendingPlaylistId is already set, so the broadcast title is the request's
                // interim title.
                broadcastNowPlayingText();
            } catch (PendingIntent.CanceledException e) {
                // Cleared so getTitle stops showing the interim title once the load cannot be
                // sent.
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            // The state is left as it was until the loaded playlist arrives.
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        // An invalid index only reports an error; the state and the current player stay untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
        } else if (state == PlayerState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            // Any other case, including the same index while Playing or Preparing, restarts the
            // track from the start on a new player.
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void pause() {
        // Pause is ignored while Preparing or Stopped.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Release comes before setState(Stopped), which removes the notification; the title
        // broadcast then reads no_track because the state is Stopped.
        release();
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    /** After the index moved: a running player goes on with the new track. */
    private void changeTrack() {
        // An index of -1 after a move means the playlist has run out, for example past the last
        // track with repeat off.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else if (state == PlayerState.Stopped) {
            // Stopped: only the index moved, and the screen is told without anything starting to
            // play.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            // Preparing, Playing and Paused all start the new track, so a paused player begins
            // playing.
            startTrack();
        }
    }

    private void startTrack() {
        // The item is read before release so its title is still available for the error message.
        AudioItem item = playlist.getCurrentItem();
        // The previous player is released first, so only one MediaPlayer exists at a time.
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset path: folder "audio" and uri "tone.wav" give "audio/tone.wav"; a null or
                // empty folder uses the uri alone.
                String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                // The descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            release();
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.unable_to_play_track, item.title));
            return;
        }
        // Set only after the source was accepted.
        streaming = !item.isAsset();
        // Listeners see Preparing before the track change and the title, and all three before
        // preparation starts.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        // Preparing asynchronously keeps the main thread free while a remote source is fetched;
        // onPrepared continues from here.
        player.prepareAsync();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Entering Playing puts the service in the foreground and starts the position loop.
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The AUTOMATIC reason lets the playlist apply its repeat mode. The service tests trace
        // ONE_TRACK keeping index 1, ALL_TRACKS wrapping 1 to 0, and OFF going to -1 after the
        // last track, which stops playback.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        changeTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The item is read before the player is released, and a missing item gives an empty title
        // in the message.
        AudioItem item = getCurrentItem();
        release();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track, item == null ? "" : item.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The player type extra is always 0.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        if (newState == PlayerState.Playing) {
            // The notification is rebuilt on every entry to Playing, so it shows the current
            // title.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Any queued tick is removed before the loop runs at once, so a position goes out
            // immediately and only one loop is ever queued.
            handler.removeCallbacks(positionLoop);
            positionLoop.run();
        } else {
            // Paused and Preparing leave the foreground but keep the notification; only Stopped
            // removes it.
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /** Opens the playing screen, which goes on showing what plays. */
    private Notification buildNotification() {
        // Notification channels exist from API 26; creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist id is used as the activity class name, so a playlist's id must name its
        // screen. SINGLE_TOP reuses that screen when it is already on top.
        Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("AutoPlayTrack", -1)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // Filters match only intents whose categories they all list, so receivers must include
        // DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the very object; playback starts only with auto-start, at startIndex. */
    public void setPlaylist(Playlist playlist) {
        // The object is kept, not copied, so the screen and the service read the same index and
        // state.
        this.playlist = playlist;
        if (playlist != null) {
            // A playlist handed over mid-playback reports the service's current state at once.
            playlist.playerState = state;
        }
        // An empty playlist, or autoStart left false, is only stored.
        if (autoStart && playlist != null && playlist.size() > 0) {
            playIndex(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** A playlist that a PlaylistManager loaded: the one a waiting autoplay asked for is played. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, where all other state changes happen, so a loader on another
        // thread never touches the player directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only the playlist whose id matches a waiting request is taken; any other loaded
                // playlist is ignored.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.pendingTitle = null;
                    // The player still holds the old playlist's track, so the loaded one starts afresh.
                    service.release();
                    // Stopped is set while the old playlist is still held, so that playlist is
                    // left showing Stopped. Because the state is Stopped, playIndex then starts
                    // the track instead of resuming, even when the index equals the old current
                    // index.
                    service.setState(PlayerState.Stopped);
                    // Assigned directly, not through setPlaylist, so autoStart cannot start a
                    // second playback.
                    service.playlist = loaded;
                    service.playIndex(service.pendingIndex);
                }
            }
        });
    }

    /**
     * An expanded playlist is matched and played the same way as a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        // Preparing is excluded, so the position, duration and seek methods never touch a player
        // that is still preparing.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    /** The track playing, or no_track when there is none. */
    public String getTitle() {
        // While an autoplay waits, its interim title wins over whatever else is loaded.
        if (pendingPlaylistId != null && pendingTitle != null && !pendingTitle.isEmpty()) {
            return pendingTitle;
        }
        AudioItem item = getCurrentItem();
        if (state == PlayerState.Stopped || item == null) {
            return getString(R.string.no_track);
        }
        // A missing or empty title falls back to the uri.
        return item.title == null || item.title.isEmpty() ? item.uri : item.title;
    }

    public int getPosition() {
        // -1 when no prepared track exists, as after a stop.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Only the held playlist changes; getRepeatMode reads the preference file, not this
            // field.
            playlist.repeatMode = mode;
        }
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF when nothing is stored; valueOf throws if the stored text names no mode.
        return Playlist.RepeatMode.valueOf(preferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // The shuffle mode is stored under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
        return Playlist.ShuffleMode.valueOf(preferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * These getters expose the action strings to callers that build start intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
