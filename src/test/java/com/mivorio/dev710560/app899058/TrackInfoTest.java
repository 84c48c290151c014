/*
 * Exercises the app's background track-information helpers. FetchArtInfoTask is run against a
 * local HTTP page whose body the test swaps through page. AssetInfoTask reads metadata registered
 * with the shadow retriever. SetRingtoneService is given three kinds of track. Callbacks append to
 * the shared results list, and await() polls that list while idling the main looper so that work
 * queued there can run. A server on a free port starts before each test and stops after it. It
 * serves only /7.html, while the tasks are given the /live URL on the same host and port.
 */
package com.mivorio.dev710560.app899058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;
    /**
     * volatile, since the server's handler thread reads page while the test thread sets it.
     */
    private volatile String page;
    private String stream;

    @Before
    public void serveStation() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, and then returns without failing, so the
     * assertions that follow report any timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Success adds the info object to results. An error adds the code and then the URL, so each
     * error makes two entries.
     */
    private FetchArtInfoTask stationTask() {
        return new FetchArtInfoTask(new FetchArtInfoTask.DownloadListener2() {
            @Override
            public void onInfoLoaded(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                results.add(code);
                results.add(url);
            }
        });
    }

    @Test
    public void theStationFetcherReadsTheStatusPage() throws Exception {
        // The body holds comma-separated fields: current listeners, online flag, peak, max, unique
        // listeners and bitrate. The song title comes last, and a comma inside it stays part of
        // the title.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        stationTask().execute(stream);
        await(() -> !results.isEmpty());

        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStationReportsMinusThreeThenTheEmptyInfo() throws Exception {
        page = "<html><head><title>Welcome</title></head></html>";
        stationTask().execute(stream);
        // Three entries are expected: -3 and the stream URL from onError, then the very instance
        // ShoutcastInfo.empty() from onInfoLoaded.
        await(() -> results.size() == 3);

        assertEquals(-3, results.get(0));
        assertEquals(stream, results.get(1));
        assertSame(ShoutcastInfo.empty(), results.get(2));

        results.clear();
        // A first field that is not a number reports -1 instead, again followed by two more
        // entries.
        page = "<html><body>twelve,1</body></html>";
        stationTask().execute(stream);
        await(() -> results.size() == 3);
        assertEquals(-1, results.get(0));
    }

    @Test
    public void aCancelledFetchCallsNothingBack() throws Exception {
        page = "<html><body>1,1,1,1,1,1,Song</body></html>";
        // The task is cancelled right after execute. After 300 ms and a full poll, results must
        // still be empty, so neither callback may fire.
        FetchArtInfoTask task = stationTask();
        task.execute(stream);
        task.cancel(true);
        Thread.sleep(300);
        await(() -> !results.isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void theAssetReaderReturnsTheTagsOfABundledTrack() throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd("audio/tone.wav");
        // The metadata below is keyed by this asset's descriptor, offset and length, which is the
        // same asset the task is handed later.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The host's part: Robolectric's retriever reports what it is told.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2026");

        new AssetInfoTask(results::add).execute(fd);
        await(() -> !results.isEmpty());

        AudioInfo info = (AudioInfo) results.get(0);
        assertEquals("Tone", info.title);
        assertEquals("Mivorio", info.artist);
        // No album was registered, so album must come back null.
        assertEquals(null, info.album);
        assertEquals("2026", info.year);
    }

    @Test
    public void setRingtoneServiceSetsAnAssetAndRefusesAStreamOrAMissingFile() {
        List<String> replies = new ArrayList<>();
        // Only the RINGTONE_SET and ERROR actions in the default category are caught, and each
        // reply is cut down to the text after its last dot.
        IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // An asset, a stream and a file that was never downloaded. Only the asset is expected to
        // succeed, which gives the reply order below.
        AudioItem[] items = {
                new AudioItem("audio/tone.wav", "Tone", "", AudioItem.TrackType.ASSET),
                new AudioItem(stream, "Radio", "", AudioItem.TrackType.STREAM),
                new AudioItem("http://127.0.0.1/not-downloaded.mp3", "Episode", "", AudioItem.TrackType.FILE)};
        for (AudioItem item : items) {
            // onHandleIntent is called directly for each item. Idling the main looper after each
            // call lets the local broadcast arrive before the next item is handled.
            service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                    .putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", "")
                    .putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of("RINGTONE_SET", "ERROR", "ERROR"), replies);
        // The asset's success must leave a notification ringtone URI set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
