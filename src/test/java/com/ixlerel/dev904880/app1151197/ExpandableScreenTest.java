/*
 * Opens each of two podcast screens as a Robolectric activity against LocalServer and checks its
 * refresh menu item and track list. The server holds the feed on the release latch, so the test
 * can see refresh's action view expanded while the fetch is pending, then release it and wait for
 * three rows. A refresh from the menu must end with the manager's PLAYLIST_EXPANDED broadcast. A
 * new opening with the server stopped must then fill the list from the saved file, starting with
 * the manager's LOAD action. Background work here advances as the host is pumped, so every wait
 * loop pumps it.
 */
package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * The podcast screens, whose playlists are expanded from their feed and kept as a file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is both an activity class in this package and the prefix of its manager's
        // broadcasts.
        return Arrays.asList(new Object[][]{{"Audioplayer_1611694681_b56d26d79d"}, {"Audioplayer_1611676494_814b0daafb"}});
    }

    private final String screen;

    public ExpandableScreenTest(String screen) {
        this.screen = screen;
    }

    /**
     * tearDown counts this down so a handler still held is let go, then stops the server.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private LocalServer server;

    @After
    public void tearDown() {
        release.countDown();
        server.stop();
    }

    private static int awaitRows(AppHost host, RecyclerView list, int rows) throws InterruptedException {
        // Polls for up to 20 s, 10 ms apart, pumping the host each time; it returns the row count
        // found (0 without an adapter), so a timeout shows up as a wrong count in the caller's
        // assertEquals.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.pump();
            if (list.getAdapter() != null && list.getAdapter().getItemCount() == rows) {
                break;
            }
        }
        return list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    @Test
    public void refreshShowsProgressUntilExpandedAndTheNextOpeningLoadsTheSavedPlaylist() throws Exception {
        server = new LocalServer(release);
        String expanded = "com.ixlerel.dev904880.app1151197." + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        // The activity class is loaded by name and must extend AndromoActivity.
        Class<? extends AndromoActivity> cls = Class.forName("com.ixlerel.dev904880.app1151197." + screen).asSubclass(AndromoActivity.class);
        AppHost host = new AppHost(expanded);
        host.serveBindings();
        AndromoActivity activity = Robolectric.buildActivity(cls).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // No saved playlist yet: the feed is fetched, held until released.
        for (long end = System.currentTimeMillis() + 20000; server.asked.getCount() > 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.pump();
        }
        host.pump();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The action view stays expanded for as long as the feed is held.
        assertTrue(refresh.isActionViewExpanded());
        release.countDown();
        assertEquals(3, awaitRows(host, list, 3));
        assertFalse(refresh.isActionViewExpanded());
        // Row 1 is the feed's first episode, with one row ahead of it.
        assertEquals("Episode One", ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(1)).title);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Cleared after the click so await takes an expansion broadcast received from now on.
        host.received.clear();
        host.await(expanded);
        host.pump();
        assertFalse(refresh.isActionViewExpanded());

        // The next opening reads the saved file: the feed is gone.
        server.stop();
        host.started.clear();
        AndromoActivity again = Robolectric.buildActivity(cls).setup().get();
        assertEquals(3, awaitRows(host, (RecyclerView) again.findViewById(R.id.recycler), 3));
        assertTrue(host.started.get(0).getAction().endsWith("PlaylistManager.action.LOAD"));
    }
}
