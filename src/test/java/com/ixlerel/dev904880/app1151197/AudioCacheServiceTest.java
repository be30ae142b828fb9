/*
 * Tests the download cache end to end through AppHost: each test starts AudioCacheService or
 * AudioCacheUpdater with the intents the screens send, pumps, and waits for the broadcasts
 * registered in setUp. A LocalServer on localhost port 18080 serves the tracks and is given the
 * release latch, which the cancel test counts down only after cancelling, and tearDown always
 * counts down before stopping the server. Assertions then check the service's cache entries, the
 * files under the app's cache and files folders, and the foreground and broadcast records kept by
 * the Robolectric shadows.
 */
package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache: AudioCacheService with its workers, started as the screens start them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.ixlerel.dev904880.app1151197.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    /**
     * The tests compare the downloaded file's length with LocalServer.AUDIO, so this address must
     * be one that LocalServer answers with those bytes.
     */
    private static final String TRACK = "http://localhost:18080/audio/daybreak.ogg";

    private AppHost host;
    private AudioCacheService service;
    private LocalServer server;
    /**
     * A one-shot latch: counting it down again does nothing, so tearDown may call countDown after
     * a test already has.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Only broadcasts with these actions are collected; awaiting any other action would run
        // into the 20-second timeout.
        host = new AppHost(P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.DOWNLOADING",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED", P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheUpdater.broadcast.ERROR",
                P + "AudioCacheUpdater.broadcast.CANCELLED");
        // host.service creates the service once, so every later host.start in the test reaches
        // this same object, which the assertions read.
        service = host.service(AudioCacheService.class);
        server = new LocalServer(release);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop();
    }

    private Intent cacheAction(String action) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private Intent download(String uri) {
        return cacheAction("DOWNLOAD").putExtra(FROM_URI, uri);
    }

    /**
     * Reads without removing, so it lists every STATUS_CHANGE since setUp in order of arrival;
     * await never takes these out, because the tests await other actions.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        synchronized (host.received) {
            for (Intent intent : host.received) {
                if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                    states.add(intent.getStringExtra(P + "extra.STATUS"));
                }
            }
        }
        return states;
    }

    @Test
    public void downloadFetchesIntoCacheAndAutoplays() throws Exception {
        Intent played = new Intent("test.AUTOPLAY");
        // The autoplay PendingIntent sends test.AUTOPLAY, which AppHost is not registered for, so
        // the last assertion checks it through the application shadow's sent broadcasts.
        host.start(download(TRACK).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, played, PendingIntent.FLAG_IMMUTABLE)));
        // Checked straight after start, before any pump: the service must go foreground while
        // handling the download intent itself.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        Intent downloading = host.await(P + "AudioCache.broadcast.DOWNLOADING");
        Intent downloaded = host.await(P + "AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(TO_PATH);
        assertEquals(TRACK, downloading.getStringExtra(FROM_URI));
        // DOWNLOADING already names the final cache path, the same one DOWNLOADED reports.
        assertEquals(path, downloading.getStringExtra(TO_PATH));
        assertEquals(TRACK, downloaded.getStringExtra(FROM_URI));
        assertEquals(new File(host.app.getCacheDir(), "audio"), new File(path).getParentFile());
        assertEquals(LocalServer.AUDIO.length, new File(path).length());
        // Exactly these three, in this order; a repeated or extra status fails the list
        // comparison.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        // A completed download leaves the entry's keep flag set, which the delete test expects to
        // be cleared.
        assertTrue(service.getCacheItem(TRACK).keep);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // Already there: answered without another download.
        host.start(download(TRACK));
        // The second request for the same URI reports the existing path; the pump then lets READY
        // arrive as the fourth status, with no second DOWNLOADING.
        assertEquals(path, host.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        host.pump();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), states());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundOrWrongTypeEndsInError() throws Exception {
        // A missing file and an HTML page must both end in the ERROR state with nothing left at
        // the cache path for that URI.
        for (String uri : new String[]{"http://localhost:18080/missing.ogg", "http://localhost:18080/page.html"}) {
            host.start(download(uri));
            host.await(P + "AudioCache.broadcast.ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsRunningDownload() throws Exception {
        // The slow track is cancelled once DOWNLOADING arrives; the latch is released only after
        // the cancel and a pump, so the cancel is in place while the server is still holding the
        // transfer.
        String uri = "http://localhost:18080/audio/slow.ogg";
        host.start(download(uri));
        host.await(P + "AudioCache.broadcast.DOWNLOADING");
        service.cancelDownload(uri);
        host.pump();
        release.countDown();
        // The state changes on a worker thread and no broadcast is awaited here, so the loop
        // polls, pumping and sleeping for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (service.getCacheItem(uri).state != CacheItem.CacheState.CANCELLED && System.currentTimeMillis() < end) {
            host.pump();
            Thread.sleep(10);
        }
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        host.start(download(TRACK));
        String path = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH);
        // DELETE reports the same path the download produced, removes the file and clears the keep
        // flag.
        host.start(cacheAction("DELETE").putExtra(FROM_URI, TRACK));
        Intent deleted = host.await(P + "AudioCache.broadcast.DELETED");
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(TRACK).keep);
    }

    @Test
    public void savedIndexLoadsBackAndMerges() throws Exception {
        // Entries made before the first cache file is named go into it.
        service.setState("early.ogg", CacheItem.CacheState.READY);
        service.setCurrentFile("cache_a.json");
        service.setState("a.ogg", CacheItem.CacheState.READY);
        service.setKeepFlag("a.ogg", true);
        host.start(cacheAction("SAVE_CACHE").putExtra(P + "extra.FILENAME", "cache_a.json"));
        host.await(P + "AudioCache.broadcast.SAVED");
        // Keeps the map object that was saved, so the later assertNotSame shows LOAD_CACHE built a
        // new map instead of reusing this one.
        AudioCacheMap saved = AudioCacheService.getMap("cache_a.json");

        // LOAD_CACHE carries no file name; LOADED names cache_a.json, the file that was current
        // when saved.
        host.start(cacheAction("LOAD_CACHE"));
        assertEquals("cache_a.json", host.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertNotSame(saved, AudioCacheService.getMap("cache_a.json"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem("a.ogg").state);
        assertTrue(service.getCacheItem("a.ogg").keep);
        assertTrue(service.containsEntry("early.ogg"));

        // Switching files saves the old one; merging it back takes its entries and deletes it.
        service.setCurrentFile("cache_b.json");
        // setCurrentFile alone causes the SAVED broadcast for the old file; no SAVE_CACHE intent
        // is sent.
        host.await(P + "AudioCache.broadcast.SAVED");
        service.setState("b.ogg", CacheItem.CacheState.READY);
        // After the switch the entries of cache_a.json are no longer present until they are merged
        // back.
        assertFalse(service.containsEntry("a.ogg"));
        service.mergeFile("cache_a.json");
        host.await(P + "AudioCache.broadcast.LOADED");
        assertTrue(service.containsEntry("a.ogg"));
        assertTrue(service.containsEntry("b.ogg"));
        // The merged file is deleted some time after LOADED, so the test pumps, pauses 100 ms and
        // pumps again before checking that it is gone.
        host.pump();
        Thread.sleep(100);
        host.pump();
        assertFalse(host.app.getFileStreamPath("cache_a.json").exists());
    }

    @Test
    public void updaterMarksKeyDownloadedInNamedIndex() throws Exception {
        // The updater writes to the index named in AUDIO_CACHE_FILENAME, not to the service's
        // current file; the test reads it back with a new AudioCacheMap.
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.json")
                .putExtra(P + "extra.KEY", TRACK)
                .putExtra(P + "extra.PATH", "/data/x.ogg");
        host.start(update);
        assertEquals(TRACK, host.await(P + "AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));
        AudioCacheMap map = new AudioCacheMap();
        map.load(host.app, "other.json", new SimpleCancelFlag());
        assertEquals("/data/x.ogg", map.getFilePath(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState(TRACK));
        // Setting a key as downloaded also marks it to be kept.
        assertTrue(map.getItem(TRACK).keep);

        // The same intent sent again without KEY must produce ERROR.
        update.removeExtra(P + "extra.KEY");
        host.start(update);
        host.await(P + "AudioCacheUpdater.broadcast.ERROR");
    }

    @Test
    public void updaterCancelledWhileReadingTheIndexWritesNothing() throws Exception {
        // The index is a pipe, so the updater's read waits until the test writes it.
        File index = host.app.getFileStreamPath("piped.json");
        index.getParentFile().mkdirs();
        // Needs the mkfifo command and fails on a nonzero exit. Opening a named pipe for reading
        // blocks until a writer opens it, which is what holds the updater mid-read.
        assertEquals(0, new ProcessBuilder("mkfifo", index.getPath()).start().waitFor());
        AudioCacheUpdater updater = host.service(AudioCacheUpdater.class);
        host.start(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "piped.json")
                .putExtra(P + "extra.KEY", TRACK)
                .putExtra(P + "extra.PATH", "/data/x.ogg"));
        // Waits until the updater's IntentService worker thread shows FileInputStream on its
        // stack, so that CANCEL arrives while the index read is blocked.
        for (long end = System.currentTimeMillis() + 20000; !isReading("IntentService[AudioCacheUpdater]") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        host.start(new Intent(P + "AudioCacheUpdater.action.CANCEL", null, host.app, AudioCacheUpdater.class));
        // The system destroys the updater once it stops itself.
        updater.onDestroy();
        // Writing an empty index unblocks the read; the updater must then see the cancel and
        // broadcast CANCELLED with the key, not SAVED.
        try (FileOutputStream out = new FileOutputStream(index)) {
            out.write("{\"entries\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(TRACK, host.await(P + "AudioCacheUpdater.broadcast.CANCELLED").getStringExtra(P + "extra.KEY"));
    }

    /**
     * Scans the stacks of all live threads; any FileInputStream frame on the named thread counts,
     * so this is true both while opening the file and while reading it.
     */
    private static boolean isReading(String threadName) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().equals(threadName)) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals(FileInputStream.class.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
