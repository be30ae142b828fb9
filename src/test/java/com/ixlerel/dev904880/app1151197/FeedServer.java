package com.ixlerel.dev904880.app1151197;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The local HTTP server at the address the app's data names (localhost:18080): the podcast feed.
 * With a latch, the feed's answer waits until the latch is released.
 */
class FeedServer {

    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode One</title><description>First</description>"
            + "<enclosure url=\"http://localhost:18080/podcast/ep1.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>Episode Two</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:18080/podcast/ep2.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";

    final CountDownLatch asked = new CountDownLatch(1);
    private final HttpServer server;

    FeedServer(CountDownLatch release) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/podcast/feed.xml", exchange -> {
            asked.countDown();
            try {
                if (release != null) {
                    release.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }
}
