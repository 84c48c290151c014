/*
 * Drives two manager screens through their intents with a ManagerHarness and checks the
 * broadcasts, status and files that each intent leaves behind. ExampleHosts is created before each
 * test and closed after it. The media player shadow gives every source a fixed duration, so the
 * AudioService in the first test can report that it is playing. The expand() and load() helpers
 * build the EXPAND and LOAD intents, and EXPAND takes four array resource ids looked up by the
 * screen's name. The cancel test runs an expand on a worker thread and sends CANCEL while that
 * expand waits on a feed.
 */
package com.mivorio.dev710560.app899058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Two managers of different shape, through their LOAD, EXPAND, SAVE and CANCEL intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String[] SCREENS = {"Audio490937", "Audio490953"};

    private ExampleHosts hosts;

    @Before
    public void serveFeeds() throws Exception {
        hosts = new ExampleHosts();
        // Each media source gets a 3000 ms duration and no prepare delay, so the player started
        // below can reach the playing state without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void stopServing() {
        hosts.close();
    }

    /**
     * getIdentifier returns 0 when the package has no array of that name.
     */
    private static Intent expand(ManagerHarness harness, String fileName) {
        Context context = harness.manager;
        // For a screen named X, the arrays looked up are X_track_files, X_track_titles,
        // X_track_descriptions and X_track_types.
        String prefix = harness.screen + "_track_";
        return harness.intent("EXPAND")
                .putExtra(ManagerHarness.EXTRA + "FILES_RES_ID", context.getResources().getIdentifier(prefix + "files", "array", context.getPackageName()))
                .putExtra(ManagerHarness.EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier(prefix + "titles", "array", context.getPackageName()))
                .putExtra(ManagerHarness.EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier(prefix + "descriptions", "array", context.getPackageName()))
                .putExtra(ManagerHarness.EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(prefix + "types", "array", context.getPackageName()))
                .putExtra(ManagerHarness.EXTRA + "FILENAME", fileName)
                .putExtra(ManagerHarness.EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * maxAge goes in as a long extra, and the tests use 0, 10 and 60000 ms.
     */
    private static Intent load(ManagerHarness harness, String fileName, long maxAge) {
        return harness.intent("LOAD").putExtra(ManagerHarness.EXTRA + "FILENAME", fileName)
                .putExtra(ManagerHarness.EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandBuildsTheScreensListFromItsArraysAndSavesIt() throws Exception {
        for (String screen : SCREENS) {
            ManagerHarness harness = new ManagerHarness(screen);
            harness.setCurrent(harness.seed());
            String file = screen + "_playlist.json";
            // A started AudioService plays track 1 of the seed playlist and holds a PendingIntent
            // that reloads this same file through the manager, so the test can then check which
            // playlist the player ends up with.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            player.withIntent(new Intent(player.get().getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, harness.seed().id)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(harness.manager, RequestCodes.next(),
                            load(harness, file, 0).setClass(harness.manager, harness.manager.getClass()), PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);

            harness.handle(expand(harness, file));

            // The regex keeps only the text after the last dot of the action. The first broadcast
            // must be PLAYLIST_EXPANDED and the last PLAYLIST_SAVED, because SAVE_AFTER_EXPANDING
            // was set.
            assertEquals("PLAYLIST_EXPANDED", harness.broadcasts.get(0).getAction().replaceAll(".*\\.", ""));
            assertEquals("PLAYLIST_SAVED", harness.lastBroadcast());
            assertEquals(PlaylistStatus.SAVED, harness.status());
            assertTrue(harness.manager.getFileStreamPath(file).isFile());
            Playlist expanded = harness.current();
            assertTrue(expanded.isSamePlaylist(harness.seed()));
            // The screen arrays must give four items: an asset first, a live track at index 2 and
            // a track titled Episode 7 last.
            assertEquals(4, expanded.size());
            assertTrue(expanded.getItem(0).isAsset());
            assertTrue(expanded.getItem(2).type.isLive());
            assertEquals("Episode 7", expanded.getItem(3).title);
            // assertSame requires that the player holds the very object the manager has as
            // current, not an equal copy.
            assertSame(expanded, player.get().getPlaylist());
            assertTrue(player.get().isPlaying());
            // Destroying the player before the next screen keeps one AudioService alive per pass
            // of the loop.
            player.destroy();
        }
    }

    @Test
    public void loadAnswersByTheAgeAndPresenceOfTheFile() throws Exception {
        for (String screen : SCREENS) {
            ManagerHarness harness = new ManagerHarness(screen);
            Playlist saved = harness.seed();
            harness.setCurrent(saved);
            // The file is written while the seed is current, and current is then cleared, so each
            // LOAD below is judged only on the file.
            harness.handle(harness.intent("SAVE").putExtra(ManagerHarness.EXTRA + "FILENAME", "saved.json"));
            harness.setCurrent(null);

            // A 60000 ms limit easily covers the age of a file just written, so this load is
            // FRESH.
            harness.handle(load(harness, "saved.json", 60000));
            assertEquals("PLAYLIST_LOADED", harness.lastBroadcast());
            assertEquals(PlaylistStatus.FRESH, harness.status());
            assertTrue(harness.current().isSamePlaylist(saved));

            // Sleeping 20 ms makes the file older than the next load's 10 ms limit, so that load
            // must refuse it as STALE with PLAYLIST_NOT_LOADED.
            Thread.sleep(20);
            harness.handle(load(harness, "saved.json", 10));
            assertEquals("PLAYLIST_NOT_LOADED", harness.lastBroadcast());
            assertEquals(PlaylistStatus.STALE, harness.status());

            // A lone brace is written under a new name to trigger the parse failure.
            java.nio.file.Files.write(harness.manager.getFileStreamPath("corrupt.json").toPath(), "{".getBytes());
            harness.handle(load(harness, "corrupt.json", 0));
            assertEquals(PlaylistStatus.ERROR_LOADING, harness.status());

            // A file never written gives PLAYLIST_NOT_LOADED, and that broadcast's STATUS extra
            // carries the enum name NOT_FOUND as a string.
            harness.handle(load(harness, "absent.json", 0));
            assertEquals("PLAYLIST_NOT_LOADED", harness.lastBroadcast());
            assertEquals(PlaylistStatus.NOT_FOUND.name(),
                    harness.broadcasts.get(harness.broadcasts.size() - 1).getStringExtra(ManagerHarness.EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // Only the second screen is used here, since the test waits for its expand to request a
        // feed.
        ManagerHarness harness = new ManagerHarness(SCREENS[1]);
        harness.setCurrent(harness.seed());
        // With holdFeed set, the test waits on feedRequested and counts down releaseFeed only
        // after CANCEL, so the cancel arrives while the expand is still running.
        hosts.holdFeed = true;
        // onHandleIntent is protected on IntentService, so reflection with setAccessible calls it
        // on a second thread, which leaves the test thread free to send CANCEL.
        Thread worker = new Thread(() -> {
            try {
                java.lang.reflect.Method onHandleIntent = harness.manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(harness.manager, expand(harness, "expanded.json"));
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside onHandleIntent arrives as an
                // InvocationTargetException, which is also a ReflectiveOperationException and is
                // rethrown here as an AssertionError.
                throw new AssertionError(e);
            }
        });
        worker.start();
        // If no feed is requested within 10 seconds the test fails, rather than sending CANCEL
        // before the expand has started.
        assertTrue(hosts.feedRequested.await(10, TimeUnit.SECONDS));

        // CANCEL goes through onStartCommand on the test thread while the worker is still inside
        // onHandleIntent.
        harness.manager.onStartCommand(harness.intent("CANCEL"), 0, 2);
        hosts.releaseFeed.countDown();
        // join waits at most 10 seconds for the worker to finish.
        worker.join(10000);

        // A cancelled expand must end as CANCELLED_EXPANDING and leave no expanded.json, even
        // though SAVE_AFTER_EXPANDING was set.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, harness.status());
        assertTrue(!harness.manager.getFileStreamPath("expanded.json").exists());
    }
}
