/*
 * Drives AudioService directly through a ServiceController, without any screen. Actions arrive as
 * start commands, and the main looper is idled after each so posted work and asynchronous
 * preparation complete. A local receiver records every state broadcast in order, so checks can
 * compare the exact sequence of states. The fake MediaPlayer knows two remote sources of 5000 ms
 * each, and a two-track playlist is handed over with setPlaylist before any command.
 */
package com.mivorio.dev710560.app899058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Only these two sources are registered with the fake player.
     */
    private static final String FIRST = "http://127.0.0.1/first.mp3";
    private static final String SECOND = "http://127.0.0.1/second.mp3";

    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: Robolectric's MediaPlayer plays only media it is told of.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // Needed because the service adds CATEGORY_DEFAULT to every broadcast.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);

        playlist = new Playlist.PlaylistExpander("Audio490937", "Audio490937/playlist")
                .expand(new String[]{FIRST, SECOND}, new String[]{"First", "Second"}, new String[]{"", ""}, new String[]{"file", "file"})
                .build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        // autoStart is left false, so handing over the playlist plays nothing.
        service.startIndex = 0;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index leaves the extra out, so play falls back to the current index.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling lets the asynchronous preparation finish, so onPrepared has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBoundServiceHandedAPlaylistDoesNotPlay() {
        // The binder holds the service it was created by.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get());
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isStopped());
        assertEquals(service.getString(R.string.no_track), service.getTitle());
        // Handing over a playlist broadcasts no state.
        assertTrue(states.isEmpty());
    }

    @Test
    public void playsPausesResumesAndStopsTheChosenTrack() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Second", service.getTitle());
        assertEquals(5000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The same index while paused resumes, so the sequence goes from Paused straight to
        // Playing without Preparing.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        // Stopped is copied into the shared playlist too.
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("First", service.getTitle());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        // With ONE_TRACK, the end of track 1 replays track 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, the end of the last track wraps from index 1 to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, the index moves from 0 to 1, then past the last track it becomes -1 and the
        // service stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(states.isEmpty());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    /** Asks for track 1 of Audio490939, which its manager is to load first. */
    private Intent autoplay(Intent load) {
        return new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio490939")
                .putExtra(AudioService.EXTRA_TITLE, "Loading")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(
                        RuntimeEnvironment.getApplication(), RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void anAutoplayForAnotherPlaylistLoadsItThroughItsManagerThenPlays() {
        // Load intent for that playlist's manager, wrapped by autoplay() in a service pending
        // intent.
        Intent load = Audio490939_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio490939_playlist.json");
        Intent play = autoplay(load);
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Before the load, nothing plays, the interim title shows, and the load intent has gone
        // out as a service start.
        assertTrue(service.isStopped());
        assertEquals("Loading", service.getTitle());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        Playlist other = new Playlist.PlaylistExpander("Elsewhere", "x").expand(new String[]{FIRST}, null, null, null).build();
        // A playlist with another id is ignored.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        Playlist loaded = new Playlist.PlaylistExpander("Audio490939", "Audio490939/playlist")
                .expand(new String[]{FIRST, SECOND}, new String[]{"First", "Second"}, null, null).build();
        // Stop cancels the waiting request, so the matching playlist arriving afterwards is not
        // played.
        send(service.getStopAction(), -1);
        assertEquals(service.getString(R.string.no_track), service.getTitle());
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        // A fresh request followed by its playlist plays index 1 of the very object delivered.
        controller.withIntent(play).startCommand(0, 2);
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Second", service.getTitle());
    }

    @Test
    public void anAutoplayLoadedWhilePausedStartsTheLoadedPlaylistsTrack() {
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        Playlist loaded = new Playlist.PlaylistExpander("Audio490939", "Audio490939/playlist")
                .expand(new String[]{SECOND, FIRST}, new String[]{"Second", "First"}, null, null).build();
        // The loaded playlist's current index is already 1, the same as the paused track's index.
        loaded.setCurrentIndex(1);
        Intent load = Audio490939_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio490939_playlist.json");
        controller.withIntent(autoplay(load)).startCommand(0, 2);
        // Cleared so only the states after the load are compared.
        states.clear();
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();

        // Stopped comes first, so the paused player is not resumed even though the index matches;
        // a new track is prepared instead.
        assertEquals(Arrays.asList("Stopped", "Preparing", "Playing"), states);
        // The old playlist is left showing Stopped, because the state changed before the swap.
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // Index 1 of the loaded playlist is "First".
        assertEquals("First", service.getTitle());
    }
}
