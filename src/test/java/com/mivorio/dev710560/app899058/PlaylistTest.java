/*
 * Checks Playlist and its two helpers directly, with no manager in between: PlaylistExpander
 * builds playlists and PlaylistLoader saves and reads them. The playlist() helper builds a list
 * whose titles equal its URIs, and the tests use it for index stepping, shuffling and comparison.
 * Other tests read one screen's array resources, write and reread a JSON file in app storage, and
 * expand feeds served by a local HttpServer on a free port.
 */
package com.mivorio.dev710560.app899058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passing uris twice makes each title equal its URI. The descriptions and types are arrays of
     * nulls with the same length.
     */
    private static Playlist playlist(String id, String name, String... uris) {
        String[] empty = new String[uris.length];
        return new Playlist.PlaylistExpander(id, name).expand(uris, uris, empty, empty).build();
    }

    @Test
    public void indexStepsWrapAndTheRepeatModeDecidesTheEndOfATrack() {
        Playlist list = playlist("A", "a", "one", "two", "three");
        // A fresh list has no current track, shown as -1. Setting index 7 on a three-track list
        // also leaves -1 and a null current item.
        assertEquals(-1, list.getCurrentIndex());
        list.setCurrentIndex(7);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());

        // A manual advance from -1 goes to 0. previous from 0 wraps to the last index, 2, and
        // advancing from 2 wraps back to 0.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.isCurrentIndex(0));
        assertFalse(list.isCurrentIndex(-1));

        // With AUTOMATIC advances from index 2, the repeat mode decides the result: ONE_TRACK
        // stays on 2, ALL_TRACKS wraps to 0, and OFF runs off the end to -1.
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, list.getCurrentIndex());
    }

    @Test
    public void theBuilderReadsAScreensArraysAndOnlyAFeedNeedsExpanding() {
        Context context = RuntimeEnvironment.getApplication();
        // withResources reads the four arrays of one screen. The test expects four items: an asset
        // first, a downloadable track second and a FEED fourth.
        Playlist list = new Playlist.PlaylistExpander(context).withResources(context, R.array.Audio490937_track_files,
                R.array.Audio490937_track_titles, R.array.Audio490937_track_descriptions, R.array.Audio490937_track_types).build();
        assertEquals(4, list.size());
        assertEquals("Tone", list.getItem(0).title);
        assertTrue(list.getItem(0).isAsset());
        assertTrue(list.getItem(1).isDownloadable());
        assertEquals(AudioItem.TrackType.FEED, list.getItem(3).type);
        // The test expects true with the screen's types array, which includes a FEED, and false
        // when the titles array is passed in its place.
        assertTrue(Playlist.isExpandable(context, R.array.Audio490937_track_types, R.array.Audio490937_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio490937_track_titles, R.array.Audio490937_track_files));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist list = playlist("A", "a", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        // Track "4" is made current before shuffling. Afterwards the same object must still be
        // current, the size must stay 10, and the current index must be where URI "4" now sits.
        list.setCurrentIndex(4);
        AudioItem current = list.getCurrentItem();
        list.shuffle();
        assertSame(current, list.getCurrentItem());
        assertEquals(10, list.size());
        assertEquals(list.getCurrentIndex(), list.indexOfUri("4"));
    }

    @Test
    public void playlistsCompareByIdentityNameAndOrder() {
        // An empty list with id A and name a counts as the same playlist, while a different name
        // or a null argument does not. isIdenticalTo is false even for a list built from the same
        // arguments. hasSameOrder matches a list with another id and name but the same track
        // order.
        Playlist list = playlist("A", "a", "one", "two");
        assertTrue(list.isSamePlaylist(playlist("A", "a")));
        assertFalse(list.isSamePlaylist(playlist("A", "b", "one", "two")));
        assertFalse(list.isSamePlaylist(null));
        assertFalse(list.isIdenticalTo(playlist("A", "a", "one", "two")));
        assertTrue(list.hasSameOrder(playlist("B", "b", "one", "two")));
        assertFalse(list.hasSameOrder(playlist("A", "a", "two", "one")));
    }

    @Test
    public void theLoaderReadsBackWhatItSavedAndRejectsACorruptFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Shuffle mode, repeat mode and display title are set on the expander before expand, and
        // the test expects the loaded copy to carry all three.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio490937", "Audio490937/playlist");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.displayTitle = "Morning";
        Playlist saved = expander.expand(new String[]{"http://127.0.0.1/a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"stream", "asset"}).build();
        // Current index 1 is saved and must come back as 1.
        saved.setCurrentIndex(1);
        // save writes into app storage under this name, and the loader then opens the same name.
        new Playlist.PlaylistLoader(saved).save(context, "Audio490937_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "Audio490937_playlist.json");
        // The timestamp that open reads must lie within 60 seconds of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        // getPlaylist rebuilds the list from what open read. The type string "stream" must come
        // back as STREAM, and each description must stay with its track.
        Playlist read = loader.getPlaylist(context);
        assertTrue(read.isSamePlaylist(saved));
        assertTrue(read.hasSameOrder(saved));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Morning", read.displayTitle);
        assertEquals(AudioItem.TrackType.STREAM, read.getItem(0).type);
        assertEquals("second", read.getItem(1).description);

        // A file cut off after its first field must mark the loader as failed, and getPlaylist
        // must then return null instead of throwing.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("Audio490939_playlist.json"))) {
            out.write("{\"version\":1,".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
        corrupt.open(context, "Audio490939_playlist.json");
        assertTrue(corrupt.isFailed());
        assertNull(corrupt.getPlaylist(context));

        // A file that does not exist makes open throw FileNotFoundException, while a corrupt one
        // only sets isFailed.
        try {
            new Playlist.PlaylistLoader().open(context, "Audio490940_playlist.json");
            fail("a missing file is not found");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandingAddsTheTracksOfEachFeedServedHere() throws Exception {
        // Port 0 asks for any free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/feed.xml", "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
                + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>");
        serve(server, "/radio.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1/live\nhttp://127.0.0.1/live?id=7\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The four entries are an RSS feed with two items, an asset, an M3U list with two URLs
            // and a path with no handler, which HttpServer answers with 404. The result must be
            // five items in source order, and the unserved feed adds none. The RSS item
            // description still arrives even though the descriptions array is empty.
            Playlist list = new Playlist.PlaylistExpander("A", "a").expand(
                    new String[]{base + "/feed.xml", "intro.mp3", base + "/radio.m3u", base + "/missing.xml"},
                    new String[]{"", "Intro", "", ""}, new String[0], new String[]{"feed", "asset", "feed", "feed"}).build();

            assertEquals(5, list.size());
            assertEquals("Episode 1", list.getItem(0).title);
            assertEquals("First", list.getItem(0).description);
            assertEquals("http://127.0.0.1/e2.mp3", list.getUri(1));
            // The enclosure of a feed item becomes a FILE track.
            assertEquals(AudioItem.TrackType.FILE, list.getItem(1).type);
            assertEquals("Intro", list.getItem(2).title);
            assertTrue(list.getItem(2).isAsset());
            assertEquals("Radio", list.getItem(3).title);
            assertEquals("http://127.0.0.1/live", list.getUri(3));
            assertEquals("http://127.0.0.1/live?id=7", list.getUri(4));
        } finally {
            // stop(0) in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Each path answers 200 with the UTF-8 bytes of a fixed body, and the length is given in
     * bytes, not characters.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
