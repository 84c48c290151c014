/*
 * Runs AudioCacheService under Robolectric against a local HTTP server, with ServiceHost doing the
 * system's part of running the workers the cache starts. Each test sends actions through
 * onStartCommand or calls the service directly, runs the started workers, then checks item state,
 * pinning, the stored file and the index file. The server offers a normal track, a path that
 * answers with HTML, and a large track that stalls partway until releaseSlow is counted down.
 * tearDown destroys the service, clears its registered cache and frees any stalled response before
 * stopping the server.
 */
package com.mivorio.dev710560.app899058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache service with its downloader and workers, run as the system would start them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the action and extra names the service reads; tests must build their intents from
     * it.
     */
    private static final String P = "com.mivorio.dev710560.app899058.";
    /**
     * Name of the index file, kept in the app's private files, under which the cache is registered
     * and saved.
     */
    private static final String INDEX = "audio_cache_index.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * slowStarted tells a test the slow body has sent its first part; releaseSlow lets that
     * response send the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into base once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", new byte[12000], false);
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(), false);
        serve("/slow.mp3", "audio/mpeg", new byte[3 * 1024 * 1024], true);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        cache = startCache();
    }

    @After
    public void tearDown() {
        cache.onDestroy();
        // The registration is static, so without clearing it the next test would find this test's
        // cache still under INDEX.
        AudioCacheService.registerCache(INDEX, null);
        // Frees a stalled slow response so its handler thread is not left waiting up to ten
        // seconds.
        releaseSlow.countDown();
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body, boolean slow) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared before any bytes are written, so a stalled body is still
            // one fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Slow bodies send five sixths first: 3145728 bytes send 2621440, stall, then send
                // the remaining 524288.
                int half = slow ? body.length * 5 / 6 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (slow) {
                    slowStarted.countDown();
                    releaseSlow.await(10, TimeUnit.SECONDS);
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private AudioCacheService startCache() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Selects the INDEX cache, then runs whatever creation and selection started, so the cache
        // is ready when a test begins.
        service.setCurrentCache(INDEX);
        runStartedServices();
        return service;
    }

    private void command(String action, String url) {
        // Delivers the action with start id 1, then runs any workers it started, so its result is
        // visible on return.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url), 0, 1);
        runStartedServices();
    }

    /** Does the system's part: runs each worker the services started, until none is left. */
    private void runStartedServices() {
        host.run();
    }

    private File fileOf(String url) {
        return new File(cache.getFilePath(url));
    }

    @Test
    public void aDownloadIsStoredPinnedAndItsIndexSurvivesARestart() {
        String url = base + "/song.mp3";
        command("DOWNLOAD", url);

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.isCached(url));
        assertEquals(12000, fileOf(url).length());
        assertTrue(app.getFileStreamPath(INDEX).isFile());

        // Destroying and starting again from the saved index must keep the download pinned and its
        // file in place.
        cache.onDestroy();
        AudioCacheService.registerCache(INDEX, null);
        cache = startCache();
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(fileOf(url).isFile());

        // This start queues a download before setCurrentCache is called; the request must still
        // land in the INDEX cache alongside the earlier one.
        cache.onDestroy();
        AudioCacheService.registerCache(INDEX, null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        command("DOWNLOAD", url + "?before");
        cache.setCurrentCache(INDEX);
        runStartedServices();
        assertTrue(cache.isCached(url));
        assertTrue(cache.isCached(url + "?before"));
    }

    @Test
    public void theDownloadingNotificationEndsAfterRequestsThatStartNoDownload() {
        String url = base + "/song.mp3";
        command("DOWNLOAD", url);
        command("DOWNLOAD", url);
        command("DOWNLOAD", "");
        // A duplicate request and an empty url start no new download, yet the foreground
        // notification must still end.
        assertTrue(shadowOf(cache).isForegroundStopped());

        command("DOWNLOAD", url + "?again");
        assertTrue(cache.isCached(url + "?again"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadWithAutoplayFiresItsIntentWhenDone() {
        // This PLAY intent with track index 1 is what autoplay must deliver to AudioService once
        // the file is in.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1);
        PendingIntent autoplay = PendingIntent.getService(app, RequestCodes.next(), play, PendingIntent.FLAG_IMMUTABLE);
        String url = base + "/song.mp3";

        cache.download(url, false, true, autoplay);
        // download only starts the FileDownloader; nothing is fetched until runStartedServices
        // runs it.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStartedServices();

        List<Intent> played = new ArrayList<>();
        // Only deliveries to AudioService are counted; deliveries to other services are filtered
        // out.
        for (Intent delivered : host.delivered) {
            if (AudioService.class.getName().equals(delivered.getComponent().getClassName())) {
                played.add(delivered);
            }
        }
        assertEquals(1, played.size());
        assertEquals(P + "audio.action.PLAY", played.get(0).getAction());
        assertEquals(1, played.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void deleteRemovesTheFileAndItsPin() throws Exception {
        String url = base + "/song.mp3";
        command("DOWNLOAD", url);
        File file = fileOf(url);

        command("DELETE", url);
        // Deletion finishes off the calling thread, so the test polls up to 500 times, 10 ms
        // apart, idling the main looper each time so the result can land.
        for (int i = 0; i < 500 && cache.isCached(url); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // After deletion the item is still known to the cache, back in READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);

        command("DOWNLOAD", url);
        File again = fileOf(url);
        command("DELETE", url);
        // The service is destroyed while this delete may still be running; the restart below
        // passes if it throws nothing.
        cache.onDestroy();
        for (int i = 0; i < 500 && again.exists(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        cache = startCache();
    }

    @Test
    public void aPageOrAMissingFileEndsInErrorWithNoFile() {
        // An HTML answer and a 404 must both end in ERROR, with nothing left on disk under the
        // item's file name.
        for (String url : new String[]{base + "/page.mp3", base + "/missing.mp3"}) {
            command("DOWNLOAD", url);
            assertEquals(url, CacheItem.CacheState.ERROR, cache.getItem(url).state);
            assertFalse(cache.isCached(url));
            // Counts entries whose names start with the item's file name, so partial files with an
            // added suffix are caught too.
            assertEquals(0, new File(cache.getCacheDirectory()).list((dir, name) -> name.startsWith(cache.getItem(url).fileName)).length);
        }
    }

    @Test
    public void cancellingARunningDownloadLeavesNoPartialFile() throws Exception {
        String url = base + "/slow.mp3";
        cache.download(url, false, false, null);
        // The downloader runs by hand on its own thread, so the test can act while the slow body
        // is stalled.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = (FileDownloader) host.service(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits for the first five sixths to go out, then idles the looper so the DOWNLOADING
        // state is posted.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(url).state);

        // The cancel happens during the stall; only then is the rest of the body sent and the
        // worker allowed to finish.
        cache.cancelDownload(url);
        runStartedServices();
        releaseSlow.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        String fileName = cache.getItem(url).fileName;
        assertEquals(0, new File(cache.getCacheDirectory()).list((dir, name) -> name.startsWith(fileName)).length);

        // A new download must still succeed after a cancel.
        command("DOWNLOAD", base + "/song.mp3");
        assertTrue(cache.isCached(base + "/song.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherIndexInAndDeletesItsFile() throws Exception {
        // A second index holding one downloaded item with its flag set, written out as its own
        // file.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setPath("http://127.0.0.1/old.mp3", "old.mp3");
        other.setFlag("http://127.0.0.1/old.mp3", true);
        other.setState("http://127.0.0.1/old.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "other_index.json", other);
        String url = base + "/song.mp3";
        command("DOWNLOAD", url);

        cache.mergeAndDelete("other_index.json");
        runStartedServices();
        // The other index file is deleted off the calling thread, so the test polls until it is
        // gone.
        for (int i = 0; i < 500 && app.getFileStreamPath("other_index.json").exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(cache.isCached("http://127.0.0.1/old.mp3"));
        assertTrue(cache.isCached(url));
        assertNotNull(AudioCacheService.getCache(INDEX));
        assertFalse(app.getFileStreamPath("other_index.json").exists());
    }
}
