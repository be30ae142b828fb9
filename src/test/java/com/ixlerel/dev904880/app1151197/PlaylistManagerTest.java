/*
 * Runs the five screens' playlist managers as IntentServices through AppHost, one parameterized
 * run per screen, sending LOAD, EXPAND, SAVE and CANCEL intents and reading the broadcast each
 * answers with. Each manager's class, action prefix and file name derive from the screen name. The
 * static field holding its playlist is found by type through reflection, since its name differs
 * per manager, and setUp empties it so no playlist carries over between tests. Checks cover the
 * broadcasts' STATUS, PLAYLIST_ID and FILENAME extras and the manager's own state through its
 * static status query.
 */
package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The five PlaylistManagers, each started with the intents its screen sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1611694006_ebbb282a5f"}, {"Audioplayer_1611694469_b1c41c3d07"},
                {"Audioplayer_1611694681_b56d26d79d"}, {"Audioplayer_1611676494_814b0daafb"},
                {"Audioplayer_1611694257_824f5a42a5"}});
    }

    /**
     * Unlike actions and broadcasts, extra names share one prefix across all managers.
     */
    private static final String EXTRA = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.";

    private final String screen;
    private final String filename;
    private Class<? extends IntentService> managerClass;
    private AppHost host;
    private LocalServer server;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        this.filename = screen + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The manager class is this package plus the screen name plus "_PlaylistManager".
        managerClass = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        setHeldPlaylist(null);
        List<String> actions = new ArrayList<>();
        // Every answer a manager broadcasts; await looks only among these.
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(prefix() + "broadcast." + event);
        }
        host = new AppHost(actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadGivesFreshPlaylistOrSaysWhyNot() throws Exception {
        // Before any file is written in this test, LOAD answers NOT_FOUND and echoes the file
        // name.
        start(load(0));
        Intent notFound = await("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));
        assertEquals(filename, notFound.getStringExtra(EXTRA + "FILENAME"));

        // A file one second old against a one-day maximum (86400000 ms) is fresh, so it loads and
        // becomes the held playlist.
        writePlaylistFile(System.currentTimeMillis() - 1000);
        start(load(86400000L));
        Intent loaded = await("PLAYLIST_LOADED");
        assertEquals("test-playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("test-playlist", heldPlaylist().id);
        assertEquals(1, heldPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, status());

        // 90000000 ms is 25 hours, older than the one-day maximum, so LOAD answers STALE.
        writePlaylistFile(System.currentTimeMillis() - 90000000L);
        start(load(86400000L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The age check is off with a maximum age of 0, as the screens' load intent sends.
        start(load(0));
        await("PLAYLIST_LOADED");
    }

    @Test
    public void expandFetchesFeedSavesAndLoadsBack() throws Exception {
        server = new LocalServer(null);
        // An empty playlist whose id is the screen name; EXPAND fills it from the resource arrays
        // and the feed.
        setHeldPlaylist(shallowPlaylist());
        start(expand(true));
        Intent expanded = await("PLAYLIST_EXPANDED");
        assertEquals(screen, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = heldPlaylist();
        // The welcome track, then the two episodes of the feed in place of the feed track.
        assertEquals(3, playlist.size());
        assertEquals("intro.ogg", playlist.getItem(0).uri);
        assertEquals("Episode One", playlist.getItem(1).title);
        assertEquals("http://localhost:18080/podcast/ep2.ogg", playlist.getItem(2).uri);
        // SAVE_AFTER_EXPANDING was true, so a PLAYLIST_SAVED follows and the status becomes SAVED.
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        // The held playlist is cleared so LOAD must rebuild it from the file; uri, title and type
        // must survive per item.
        setHeldPlaylist(null);
        start(load(0));
        await("PLAYLIST_LOADED");
        Playlist loaded = heldPlaylist();
        assertEquals(screen, loaded.id);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(playlist.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
            assertEquals(playlist.getItem(i).type, loaded.getItem(i).type);
        }
    }

    @Test
    public void expandOfUnreachableFeedOrNoPlaylistIsAnError() throws Exception {
        // No server runs in this test, so the feed is unreachable and EXPAND fails with the
        // playlist's id.
        setHeldPlaylist(shallowPlaylist());
        start(expand(false));
        Intent error = await("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(screen, error.getStringExtra(EXTRA + "PLAYLIST_ID"));

        setHeldPlaylist(null);
        // With no held playlist at all, EXPAND also fails with ERROR_EXPANDING.
        start(expand(false));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesHeldPlaylistOrFails() throws Exception {
        // The held playlist is null from setUp, so SAVE fails and writes no file.
        start(action("SAVE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(playlistFile().exists());

        setHeldPlaylist(shallowPlaylist());
        start(action("SAVE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(filename, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        setHeldPlaylist(null);
        start(load(0));
        await("PLAYLIST_LOADED");
        assertEquals(screen, heldPlaylist().id);
        // Playlist and repeat modes survive the save and load.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, heldPlaylist().playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, heldPlaylist().repeatMode);
    }

    @Test
    public void cancelEndsRunningExpandAndQueuedLoad() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server = new LocalServer(release);
        writePlaylistFile(System.currentTimeMillis());
        setHeldPlaylist(shallowPlaylist());
        // IntentService handles intents one at a time, so this LOAD waits behind the held EXPAND.
        start(expand(false));
        start(load(0));
        // asked proves the expand is inside the feed request before CANCEL is sent.
        assertTrue("the feed was not asked for", server.asked.await(10, TimeUnit.SECONDS));
        assertTrue(isBusy("isExpanding"));
        start(action("CANCEL"));
        // The feed is released after CANCEL so the fetch returns; the running expand then reports
        // its cancellation first, then the queued load.
        release.countDown();
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertFalse(isBusy("isExpanding"));
    }

    // ---- helpers

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private String prefix() {
        return "com.ixlerel.dev904880.app1151197." + screen + ".PlaylistManager.";
    }

    private Intent action(String name) {
        return new Intent(prefix() + "action." + name, null, context(), managerClass);
    }

    private Intent load(long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The arrays of the screen with the podcast feed, as that screen sends them. */
    private Intent expand(boolean save) {
        // Always the podcast screen's arrays, whatever screen is under test, so every manager
        // expands the same feed.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1611694681_b56d26d79d_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1611694681_b56d26d79d_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611694681_b56d26d79d_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1611694681_b56d26d79d_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private void start(Intent intent) {
        host.start(intent);
    }

    private Intent await(String event) throws InterruptedException {
        return host.await(prefix() + "broadcast." + event);
    }

    private Playlist shallowPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, "Podcasts");
        expander.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    private File playlistFile() {
        return new File(context().getFilesDir(), filename);
    }

    /**
     * Writes a one-track playlist through PlaylistFile, then rewrites the JSON "timestamp" field
     * so each test controls the age LOAD sees.
     */
    private void writePlaylistFile(long timestamp) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test-playlist", "Test");
        expander.addTracks(new String[]{"a.ogg"}, new String[]{"A"}, new String[]{"a track"}, new String[]{"audio"});
        new Playlist.PlaylistFile(expander.build()).write(context(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The static field that holds the manager's playlist (named per manager). */
    private Field playlistField() {
        // The first static field of type Playlist is taken; a manager without one fails the test.
        for (Field field : managerClass.getDeclaredFields()) {
            if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new AssertionError("no playlist field");
    }

    private Playlist heldPlaylist() throws Exception {
        return (Playlist) playlistField().get(null);
    }

    private void setHeldPlaylist(Playlist playlist) throws Exception {
        playlistField().set(null, playlist);
    }

    /** The manager's static status query, getStatus or readStatus by manager. */
    private PlaylistStatus status() throws Exception {
        // Tries getStatus, then readStatus, each a static method taking a ContextWrapper, called
        // with the application.
        for (String name : new String[]{"getStatus", "readStatus"}) {
            try {
                Method method = managerClass.getDeclaredMethod(name, ContextWrapper.class);
                method.setAccessible(true);
                return (PlaylistStatus) method.invoke(null, context());
            } catch (NoSuchMethodException e) {
                // the other name
            }
        }
        throw new AssertionError("no status query");
    }

    private boolean isBusy(String name) throws Exception {
        // A static boolean query by name, e.g. "isExpanding", called the same way as the status
        // query.
        Method method = managerClass.getDeclaredMethod(name, ContextWrapper.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(null, context());
    }
}
