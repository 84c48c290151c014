/*
 * Starts one local HTTP server and points the JVM's http.proxyHost and http.proxyPort at it, so
 * plain-HTTP requests that use those properties reach it whatever host they name. Paths ending in
 * /7.html get the station page, and every other path gets a one-item RSS feed. With holdFeed set,
 * the feed answer waits up to ten seconds for releaseFeed. close releases any held feed, clears
 * both properties and stops the server, so the properties do not outlive the instance.
 */
package com.mivorio.dev710560.app899058;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the example.com hosts that the track data names: a proxy on this machine that
 * serves every feed and station status page, so no request leaves it.
 */
final class ExampleHosts implements AutoCloseable {
    static final String STATION_PAGE = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";

    final CountDownLatch feedRequested = new CountDownLatch(1);
    final CountDownLatch releaseFeed = new CountDownLatch(1);
    /**
     * Set by a test thread and read by the server's handler thread, hence volatile.
     */
    volatile boolean holdFeed;
    private final HttpServer server;

    ExampleHosts() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body;
            if (exchange.getRequestURI().getPath().endsWith("/7.html")) {
                body = STATION_PAGE;
            } else {
                // Counted before any hold, so a test learns the feed was requested while its
                // answer is still held back.
                feedRequested.countDown();
                try {
                    if (holdFeed) {
                        releaseFeed.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body = "<rss><channel><item><title>Episode 7</title>"
                        + "<enclosure url=\"http://podcast.example.com/e7.mp3\"/></item></channel></rss>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    public void close() {
        releaseFeed.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
