/*
 * Opens each of two screens, waits for at least three rows, and takes the first item from the
 * adapter. Each test alters that item in place, requests its info through a context item with
 * group 6, and then pumps the host and the main looper for a fixed number of rounds. The toast or
 * latest dialog shows what the lookup produced.
 */
package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * The two screens whose track-info lookup runs through their own callback classes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoCallbacksTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audioplayer_1611676494_814b0daafb"}, {"Audioplayer_1611694257_824f5a42a5"}});
    }

    private final String screen;
    private final LocalServer server;
    /**
     * JUnit builds a new instance for each test, so the constructor starts a fresh server and
     * bindings every time, and tearDown stops that server.
     */
    private final AppHost host = new AppHost();
    private AndromoActivity activity;

    public TrackInfoCallbacksTest(String screen) throws Exception {
        this.screen = screen;
        server = new LocalServer(null);
        host.serveBindings();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AudioItem open(int row) throws Exception {
        activity = Robolectric.buildActivity(Class.forName("com.ixlerel.dev904880.app1151197." + screen).asSubclass(AndromoActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits up to 20 s for at least three rows, polling every 10 ms, then returns the
        // requested row's item for the test to alter.
        for (long end = System.currentTimeMillis() + 20000; (list.getAdapter() == null || list.getAdapter().getItemCount() < 3) && System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.pump();
        }
        return ((TrackListAdapter) list.getAdapter()).getItem(row);
    }

    private void askForInfo(int row) throws InterruptedException {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        // Runs fifty rounds, about half a second, with no early exit; results are checked only
        // afterwards.
        for (int i = 0; i < 50; i++, Thread.sleep(10)) {
            host.pump();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aTrackWhoseAssetIsGoneSaysItsInfoIsUnavailable() throws Exception {
        // Pointing row 0 at an asset that does not exist must give the unavailable toast.
        open(0).uri = "missing.ogg";
        askForInfo(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Only the progress was shown: no info dialog follows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void aLiveStreamWithoutAStatusPageShowsTheTrackItself() throws Exception {
        AudioItem stream = open(0);
        // Turns row 0 into a live stream at a local address before asking for its info.
        stream.type = AudioItem.TrackType.LIVE_STREAM;
        stream.uri = "http://localhost:18081/stream";
        askForInfo(0);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing() && !(shown instanceof ProgressDialog));
        // The dialog's title field must show the item's own title.
        assertEquals(stream.title, ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
    }
}
