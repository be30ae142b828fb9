/*
 * Starts SetRingtoneService with an intent built by setAs and waits on AppHost for its
 * RINGTONE_SET or ERROR broadcast. On success, each test checks that the system default for the
 * type equals the uri in the broadcast and that the copied content matches the source bytes,
 * covering both an asset and an http track. A missing asset or file must produce an error and
 * leave the default unset.
 */
package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/**
 * SetRingtoneService started as a screen's context menu starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * One prefix serves both the intent extras and the result actions.
     */
    private static final String P = "com.ixlerel.dev904880.app1151197.SetRingtoneService.";
    /**
     * AppHost is given the two result actions that await() later waits on; a new instance per test
     * means no default is set yet.
     */
    private final AppHost host = new AppHost(P + "RINGTONE_SET", P + "ERROR");

    /**
     * AUDIO_FOLDER names the asset folder, and the asset test opens the same file as folder + "/"
     * + uri.
     */
    private Intent setAs(String uri, int type) {
        return new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Sunrise", "A slow start", AudioItem.TrackType.AUDIO))
                .putExtra(P + "AUDIO_FOLDER", "Audioplayer_1611694006_ebbb282a5f/playlist_1")
                .putExtra(P + "RINGTONE_TYPE", type);
    }

    @Test
    public void assetTrackBecomesDefaultOfEachType() throws Exception {
        // The same asset is set for ringtone, notification and alarm in turn.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            host.start(setAs("morning_1.ogg", type));
            Intent set = host.await(P + "RINGTONE_SET");
            Uri entry = Uri.parse(set.getStringExtra(P + "RINGTONE_URI"));
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
            // The broadcast must carry back the item's original uri, not the new entry.
            assertEquals("morning_1.ogg", ((AudioItem) set.getParcelableExtra(P + "AUDIO_ITEM")).uri);
            try (InputStream copied = host.app.getContentResolver().openInputStream(entry);
                 InputStream asset = host.app.getAssets().open("Audioplayer_1611694006_ebbb282a5f/playlist_1/morning_1.ogg")) {
                // The copied entry must hold exactly the asset's bytes.
                assertArrayEquals(asset.readAllBytes(), copied.readAllBytes());
            }
        }
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE)
                != RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void httpTrackIsReadFromItsAddress() throws Exception {
        // Serves the address the track points at, and is stopped in finally even if an assert
        // fails.
        LocalServer server = new LocalServer(null);
        try {
            host.start(setAs("http://localhost:18080/audio/daybreak.ogg", RingtoneManager.TYPE_NOTIFICATION));
            Uri entry = Uri.parse(host.await(P + "RINGTONE_SET").getStringExtra(P + "RINGTONE_URI"));
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            try (InputStream copied = host.app.getContentResolver().openInputStream(entry)) {
                // The copied entry must equal the bytes LocalServer.AUDIO holds.
                assertArrayEquals(LocalServer.AUDIO, copied.readAllBytes());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void missingAssetOrFileIsAnErrorAndChangesNothing() throws Exception {
        // An asset name with no matching asset, then an absolute path that does not exist.
        for (String uri : new String[]{"missing.ogg", "/no/such/file.ogg"}) {
            host.start(setAs(uri, RingtoneManager.TYPE_RINGTONE));
            assertNotNull(host.await(P + "ERROR").getStringExtra("com.ixlerel.dev904880.app1151197.extra.ERROR_MESSAGE"));
            // Still null for both inputs, so a failed copy sets no default.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        }
    }
}
