/*
 * Runs each track-info lookup the way the screens do and checks what reaches its listener. The
 * lookups are pointed at a local status server or at tags planted in Robolectric's metadata
 * shadow. Both listeners append to one shared results list in arrival order. awaitResults then
 * pumps the paused main looper until the expected number of callbacks has arrived, so every test
 * must start its lookup before waiting.
 */
package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The track-info lookups as the screens run them: AudioLoader for a live stream, AssetInfoTask and
 * HttpInfoTask for a track's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    private static final String STREAM = "http://localhost:18080/stream";
    /**
     * Holds successes and errors together, so a test can check that an error arrived before the
     * empty result.
     */
    private final List<Object> results = new ArrayList<>();
    private LocalServer server;

    @After
    public void tearDown() {
        // The server is null when a test never started one, or has already stopped it and cleared
        // the field.
        if (server != null) {
            server.stop();
        }
    }

    private final AudioLoader.AudioLoadListener streamListener = new AudioLoader.AudioLoadListener() {
        @Override
        public void onAudioLoaded(AudioLoadResult result) {
            results.add(result);
        }

        @Override
        public void onError(String url, int errorCode) {
            // Errors are recorded as "url code" strings, so a test can compare them directly, for
            // example STREAM + " -3".
            results.add(url + " " + errorCode);
        }
    };

    private final LoadListener tagListener = new LoadListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    /**
     * Each pass idles the main looper so that callbacks posted by the background work get to run.
     * It then sleeps 10 ms, and gives up after 20 s; the size is checked exactly once at the end,
     * with the collected results as the failure message.
     */
    private void awaitResults(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; results.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(results.toString(), count, results.size());
    }

    @Test
    public void liveStreamStatusIsReadFromItsStatusPage() throws Exception {
        server = new LocalServer(null);
        new AudioLoader(streamListener).execute(STREAM);
        awaitResults(1);
        AudioLoadResult result = (AudioLoadResult) results.get(0);
        assertEquals(1, result.status);
        assertEquals(12, result.currentListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Morning Show - Live", result.getSongTitle());
    }

    @Test
    public void garbledOrUnreachableStatusGivesErrorThenEmptyResult() throws Exception {
        server = new LocalServer(null);
        server.statusPage = "<html><body>Not a status</body></html>";
        new AudioLoader(streamListener).execute(STREAM);
        // A failed status read gives two callbacks: first onError, then onAudioLoaded with the
        // shared empty result, which assertSame shows is one instance.
        awaitResults(2);
        assertEquals(STREAM + " -3", results.get(0));
        assertSame(AudioLoadResult.empty(), results.get(1));

        results.clear();
        // Stopped and nulled so that tearDown does not stop it again; with nothing listening, the
        // error code becomes -1 instead of the -3 given for an unreadable page.
        server.stop();
        server = null;
        new AudioLoader(streamListener).execute(STREAM);
        awaitResults(2);
        assertEquals(STREAM + " -1", results.get(0));
        assertSame(AudioLoadResult.empty(), results.get(1));
    }

    /**
     * The shadow returns these tags only to a retriever whose data source equals the one given
     * here, so each test must build the source exactly as its task does.
     */
    private static void registerTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Early Birds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    private void assertTags() {
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Sunrise", info.title);
        assertEquals("The Early Birds", info.artist);
        assertEquals("Mornings", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void assetTrackTagsAreRead() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audioplayer_1611694006_ebbb282a5f/playlist_1/morning_1.ogg");
        // Offset and length must match the descriptor handed to the task, or the shadow finds no
        // tags.
        registerTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        new AssetInfoTask(tagListener).execute(asset);
        awaitResults(1);
        assertTags();
    }

    @Test
    public void httpTrackTagsAreRead() throws Exception {
        String url = "http://localhost:18080/audio/daybreak.ogg";
        registerTags(DataSource.toDataSource(url, new HashMap<String, String>()));
        new HttpInfoTask(tagListener).execute(url);
        awaitResults(1);
        assertTags();

        results.clear();
        String unreadable = "http://localhost:18080/audio/unreadable.ogg";
        // Setting the data source for this key then throws, and the task is expected to still
        // report a TrackInfo, with an empty title.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        new HttpInfoTask(tagListener).execute(unreadable);
        awaitResults(1);
        // No tags rather than none at all: the screens read the fields of what they are told.
        assertEquals("", ((TrackInfo) results.get(0)).title);
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server = new LocalServer(release);
        AudioLoader loader = new AudioLoader(streamListener);
        loader.execute(STREAM);
        // Waiting until the server has been asked makes sure the cancel lands while the request is
        // in flight; the release latch then lets the response through.
        assertTrue(server.asked.await(10, TimeUnit.SECONDS));
        loader.cancel(true);
        release.countDown();
        // Gives the background work time to finish, so that any callback it wrongly posted would
        // be run by idle and show up in results.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
