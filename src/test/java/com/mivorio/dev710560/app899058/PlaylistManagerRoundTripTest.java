/*
 * Runs one save-and-load round trip for each of the fourteen manager screens listed in screens(),
 * with one test instance per screen. Each run saves a one-track playlist under a file name for
 * that screen and clears the current playlist. It then loads the file back and expects a FRESH
 * copy in the same order. Last, it overwrites the file with a lone brace and expects the next LOAD
 * to report ERROR_LOADING.
 */
package com.mivorio.dev710560.app899058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Every other manager saves its playlist on SAVE and reads it back on LOAD. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerRoundTripTest {

    /**
     * The {0} display name puts the screen name in each test's title, so a failing manager can be
     * told apart.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio490939"}, {"Audio490940"}, {"Audio490941"}, {"Audio490942"},
                {"Audio490943"}, {"Audio490944"}, {"Audio490945"}, {"Audio490946"}, {"Audio490948"}, {"Audio490955"},
                {"Audio490956"}, {"Audio490958"}, {"Audio490959"}, {"Audio490961"}});
    }

    private final String screen;

    public PlaylistManagerRoundTripTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void savesThenLoadsItsPlaylist() throws Exception {
        ManagerHarness harness = new ManagerHarness(screen);
        // One asset track with an empty descriptions array is enough to compare identity, name and
        // order after the round trip.
        Playlist saved = new Playlist.PlaylistExpander(ManagerHarness.P + screen, screen + "/playlist")
                .expand(new String[]{"audio/tone.wav"}, new String[]{"Tone"}, new String[0], new String[]{"asset"}).build();
        harness.setCurrent(saved);
        String file = screen + "_playlist.json";

        harness.handle(harness.intent("SAVE").putExtra(ManagerHarness.EXTRA + "FILENAME", file));
        assertEquals("PLAYLIST_SAVED", harness.lastBroadcast());
        // With the current playlist cleared, the checks below depend on what LOAD read from the
        // file, not on the object set above.
        harness.setCurrent(null);
        // The load sends a maximum age of zero, and the playlist is still expected back as FRESH.
        harness.handle(harness.intent("LOAD").putExtra(ManagerHarness.EXTRA + "FILENAME", file)
                .putExtra(ManagerHarness.EXTRA + "MAX_AGE_MILLISECS", 0L));

        assertEquals("PLAYLIST_LOADED", harness.lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, harness.status());
        assertTrue(harness.current().isSamePlaylist(saved));
        assertTrue(harness.current().hasSameOrder(saved));

        // A lone brace turns the same LOAD into a parse failure, which must show as ERROR_LOADING.
        java.nio.file.Files.write(harness.manager.getFileStreamPath(file).toPath(), "{".getBytes());
        harness.handle(harness.intent("LOAD").putExtra(ManagerHarness.EXTRA + "FILENAME", file)
                .putExtra(ManagerHarness.EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, harness.status());
    }
}
