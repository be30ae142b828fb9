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
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

/**
 * The podcast screen, whose playlist is expanded from its feed and kept as a file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandableScreenTest {

    private final CountDownLatch release = new CountDownLatch(1);
    private LocalServer server;

    @After
    public void tearDown() {
        release.countDown();
        server.stop();
    }

    private static int awaitRows(AppHost host, RecyclerView list, int rows) throws InterruptedException {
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
        String expanded = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        AppHost host = new AppHost(expanded);
        host.serveBindings();
        Audioplayer_1611694681_b56d26d79d screen = Robolectric.buildActivity(Audioplayer_1611694681_b56d26d79d.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // No saved playlist yet: the feed is fetched, held until released.
        for (long end = System.currentTimeMillis() + 20000; server.asked.getCount() > 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.pump();
        }
        host.pump();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        release.countDown();
        assertEquals(3, awaitRows(host, list, 3));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Episode One", ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(1)).title);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1611694681_b56d26d79d_PlaylistManager.readStatus(screen));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.received.clear();
        host.await(expanded);
        host.pump();
        assertFalse(refresh.isActionViewExpanded());

        // The next opening reads the saved file: the feed is gone.
        server.stop();
        host.started.clear();
        Audioplayer_1611694681_b56d26d79d again = Robolectric.buildActivity(Audioplayer_1611694681_b56d26d79d.class).setup().get();
        assertEquals(3, awaitRows(host, (RecyclerView) again.findViewById(R.id.recycler), 3));
        assertTrue(host.started.get(0).getAction().endsWith("PlaylistManager.action.LOAD"));
    }
}
