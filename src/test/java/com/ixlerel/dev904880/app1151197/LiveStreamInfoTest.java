/*
 * Opens the radio screen against LocalServer with a chosen status page, selects the live stream
 * info context item, and checks the dialog built from the page's comma-separated fields. The wait
 * loop pumps the host and idles the main looper until a showing dialog other than a ProgressDialog
 * appears, for at most 20 seconds.
 */
package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Track info of the radio screen's live stream: the status lines read from the stream server.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamInfoTest {

    @Test
    public void liveStreamInfoShowsTheStreamStatus() throws Exception {
        // No latch, so the status page is served without holding.
        LocalServer server = new LocalServer(null);
        try {
            // As the assertions below show, field 1 gives listeners (12), 3 peak (40), 4 max
            // (100), 5 unique (9), 6 bitrate (128), and the last the title, with &amp; expected as
            // & there.
            server.statusPage = "<html><body>12,1,40,100,9,128,Rock &amp; Roll Hour</body></html>";
            AppHost host = new AppHost();
            host.serveBindings();
            Audioplayer_1611694469_b1c41c3d07 screen = Robolectric.buildActivity(Audioplayer_1611694469_b1c41c3d07.class).setup().get();
            RoboMenuItem info = new RoboMenuItem(1);
            info.setGroupId(6);
            screen.onContextItemSelected(info);
            Dialog shown = null;
            for (long end = System.currentTimeMillis() + 20000; shown == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                host.pump();
                shadowOf(Looper.getMainLooper()).idle();
                Dialog latest = ShadowDialog.getLatestDialog();
                // A ProgressDialog may be the latest dialog while waiting; only another dialog
                // that is showing counts.
                if (latest != null && !(latest instanceof ProgressDialog) && latest.isShowing()) {
                    shown = latest;
                }
            }
            String title = ((TextView) shown.findViewById(R.id.title_text)).getText().toString();
            assertTrue(title, title.startsWith("Live Stream") && title.endsWith("Rock & Roll Hour"));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                    ((TextView) shown.findViewById(R.id.shoutcast_text)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
