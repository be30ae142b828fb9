package com.ixlerel.dev904880.app1151197;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The local HTTP server at the address the app's data names (localhost:18080): the podcast feed,
 * audio files, the live stream's status page, a page of the wrong type, and nothing (404)
 * elsewhere. With a latch, the feed, the status page and the second half of /audio/slow.ogg wait
 * until the latch is released.
 */
class LocalServer {

    /**
     * Two items whose enclosures point at this server's /podcast/ paths; the tests read their
     * titles and the second enclosure URL.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode One</title><description>First</description>"
            + "<enclosure url=\"http://localhost:18080/podcast/ep1.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>Episode Two</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:18080/podcast/ep2.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";
    /**
     * Body of every audio response; only its length matters here, and slow.ogg announces twice it,
     * 80000 bytes.
     */
    static final byte[] AUDIO = new byte[40000];

    /** The stream server's status page. */
    volatile String statusPage = "<html><body>12,1,40,100,9,128,Morning Show - Live</body></html>";
    final CountDownLatch asked = new CountDownLatch(1);
    private final CountDownLatch release;
    private final HttpServer server;

    LocalServer(CountDownLatch release) throws IOException {
        this.release = release;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        // Signals asked before holding, so a test sees the request while the response is still
        // pending.
        server.createContext("/podcast/feed.xml", exchange -> {
            asked.countDown();
            hold();
            send(exchange, "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/audio/", exchange -> {
            // slow.ogg declares 80000 bytes, sends and flushes the first 40000, signals asked,
            // holds, then sends the rest; a client that closes early makes the write throw, which
            // is swallowed.
            if (exchange.getRequestURI().getPath().endsWith("slow.ogg")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, AUDIO.length * 2);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO);
                    out.flush();
                    asked.countDown();
                    hold();
                    out.write(AUDIO);
                } catch (IOException closedByClient) {
                    // the download was cancelled
                }
            } else {
                // Any other path under /audio/ gets the whole body at once.
                send(exchange, "audio/ogg", AUDIO);
            }
        });
        // statusPage is read at request time; being volatile, a value the test thread set
        // beforehand is the one served.
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            hold();
            send(exchange, "text/html", statusPage.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/page.html", exchange -> send(exchange, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    /**
     * After 20 s without release, await returns and the response is sent anyway; an interrupt ends
     * the wait early and restores the thread's flag.
     */
    private void hold() {
        try {
            if (release != null) {
                release.await(20, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The exact length goes in the headers before the body, and closing the stream completes the
     * exchange.
     */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
