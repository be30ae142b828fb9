/*
 * Drives AudioService under Robolectric by sending it the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * action intents through an AppHost, then reading back the state, track, position and error
 * broadcasts the host collects. setUp fixes every track's length at 1000 ms through
 * ShadowMediaPlayer's media info provider. That way, idling the main looper by 1000 ms plays a
 * track to its end, and the tests can check what the service does next under each repeat and
 * playlist mode. Playlists are built in memory with Playlist.PlaylistExpander, or written to a
 * file and loaded through a playlist manager whose pending intent rides on PLAY. Queued service
 * work only runs when the main looper is idled, so most steps idle before asserting.
 */
package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven with the intents the screens send, playing under Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's action, extra and broadcast names; the helpers append to it,
     * e.g. P + "audio.action." + "PLAY".
     */
    private static final String P = "com.ixlerel.dev904880.app1151197.";
    private static final String FOLDER = "Audioplayer_1611694006_ebbb282a5f/playlist_1";

    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: every track lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // These five actions are the broadcasts the tests later read through host.received and
        // host.await.
        host = new AppHost(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        // The tests call this instance directly (setPlaylist, seekTo, getters) as well as through
        // intents started on the host.
        service = host.service(AudioService.class);
    }

    /**
     * Playlists default to SEQUENTIAL, so NEXT from track 0 goes to 1, then 2.
     */
    private static Playlist playlist(String id, String... uris) {
        return playlist(Playlist.PlaylistMode.SEQUENTIAL, id, uris);
    }

    /**
     * Titles double as descriptions and are "Track " plus the index, so PLAY of index 1 must
     * announce "Track 1" as the now-playing text.
     */
    private static Playlist playlist(Playlist.PlaylistMode mode, String id, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Morning Sessions");
        expander.filePath = FOLDER;
        expander.playlistMode = mode;
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "audio";
        }
        return expander.addTracks(uris, titles, titles, types).build();
    }

    private Intent action(String name) {
        // Explicit intent to AudioService with no data URI; only the action name varies.
        return new Intent(P + "audio.action." + name, null, host.app, AudioService.class);
    }

    private void play(int index) {
        // The TRACK_INDEX extra picks the track; idling afterwards runs the queued preparation so
        // callers can assert on Playing.
        host.start(action("PLAY").putExtra(P + "extra.TRACK_INDEX", index));
        idle(0);
    }

    private void idle(long millis) {
        // Advances Robolectric's main-looper clock by millis and runs what falls due; with 1000 ms
        // tracks, 400 leaves the position at 400 and 1000 ends a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The states broadcast so far, oldest first, taken out of those received. */
    private List<String> states() {
        idle(0);
        List<String> states = new ArrayList<>();
        synchronized (host.received) {
            // State broadcasts are taken out of the list, so a later call returns only newer
            // states, while other broadcasts stay there for await.
            host.received.removeIf(intent -> {
                if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                    return true;
                }
                return false;
            });
        }
        return states;
    }

    @Test
    public void playPreparesThenPlaysTheTrack() throws Exception {
        service.setPlaylist(playlist("p", "morning_1.ogg", "morning_2.ogg"));
        play(1);
        // One PLAY yields exactly two states, Preparing and then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Track 1", host.await(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, host.await(P + "broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals("morning_2.ogg", service.getCurrentItem().uri);
        // Advancing 400 ms of the 1000 ms track puts the player at position 400.
        idle(400);
        assertEquals(1000, service.getDuration());
        assertEquals(400, service.getCurrentPosition());
        assertTrue(service.hasTrack());
    }

    @Test
    public void pauseResumeAndStop() {
        service.setPlaylist(playlist("p", "morning_1.ogg"));
        play(0);
        // State is read straight after start, without idling, so PAUSE and resume take effect at
        // once.
        host.start(action("PAUSE"));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // PLAY without TRACK_INDEX resumes the paused track; the state list below shows Playing
        // again, not a second Preparing.
        host.start(action("PLAY"));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        host.start(action("STOP"));
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        // STOP also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackUnderEachMode() {
        // The first and third tracks share a URI, so the tests tell them apart by index, never by
        // URI.
        Playlist playlist = playlist("p", "morning_1.ogg", "morning_2.ogg", "morning_1.ogg");
        service.setPlaylist(playlist);
        play(0);
        host.start(action("NEXT"));
        idle(0);
        assertEquals(1, playlist.getCurrentIndex());
        host.start(action("PREVIOUS"));
        idle(0);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK: the end of track 0 restarts track 0 and playback continues.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS: the end of the last track (index 2) wraps to index 0.
        play(2);
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // OFF: the end of the last track stops the service.
        play(2);
        idle(1000);
        assertTrue(service.isStopped());

        // In SHUFFLE a full cycle from the first track follows the shuffled order, which in time
        // differs from the sequence.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        boolean shuffled = false;
        // A shuffle can match the sequence by chance, so up to 20 attempts are made; each
        // reshuffles, plays from 0, records three indexes one track apart, and expects a full
        // cycle of three distinct tracks that ends back at 0.
        for (int attempt = 0; attempt < 20 && !shuffled; attempt++) {
            playlist.shuffle();
            play(0);
            List<Integer> cycle = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                cycle.add(playlist.getCurrentIndex());
                idle(1000);
            }
            assertEquals(0, playlist.getCurrentIndex());
            assertEquals(3, cycle.stream().distinct().count());
            shuffled = !cycle.equals(List.of(0, 1, 2));
        }
        assertTrue(shuffled);
    }

    /** PLAY of a playlist the service does not hold, with the intent that has its manager load it from the file. */
    private void playThroughManager(String file, String playlistId, int index) throws InterruptedException {
        // The manager's load intent is wrapped in an immutable PendingIntent and sent on PLAY
        // together with the PLAYLIST_ID, so the service can have the manager read the file.
        Intent load = Audioplayer_1611694006_ebbb282a5f_PlaylistManager.createLoadIntent(host.app, file);
        host.start(action("PLAY").putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYLIST_ID", playlistId)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // Returns once the service announces a track, i.e. after the loaded playlist started
        // playing.
        host.await(P + "broadcast.TRACK_CHANGED");
    }

    /** The tracks NEXT steps through from the current one. */
    private List<Integer> nextSteps() {
        // Two NEXTs from track 0 of a three-track playlist give [1, 2] in sequence, so any other
        // result shows a shuffled order.
        List<Integer> steps = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            host.start(action("NEXT"));
            steps.add(service.getPlaylist().getCurrentIndex());
        }
        return steps;
    }

    @Test
    public void aPlaylistBuiltOrReadInShuffleModePlaysShuffled() throws Exception {
        String file = "Audioplayer_1611694006_ebbb282a5f_playlist.json";
        boolean builtShuffled = false;
        boolean readShuffled = false;
        // Flags are OR-ed over ten attempts, so one shuffled result per path is enough to pass.
        for (int attempt = 0; attempt < 10; attempt++) {
            Playlist built = playlist(Playlist.PlaylistMode.SHUFFLE, "shuffled", "morning_1.ogg", "morning_2.ogg", "morning_1.ogg");
            // The same built playlist is written to the file that the second half of the attempt
            // loads through the manager.
            new Playlist.PlaylistFile(built).write(host.app, file);
            service.setPlaylist(built);
            play(0);
            builtShuffled |= !nextSteps().equals(List.of(1, 2));

            // The held playlist and earlier broadcasts are dropped, so the TRACK_CHANGED awaited
            // next comes from the manager-loaded playlist.
            service.setPlaylist(null);
            idle(0);
            host.received.clear();
            playThroughManager(file, "shuffled", 0);
            // SHUFFLE survives the round trip through the file.
            assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
            readShuffled |= !nextSteps().equals(List.of(1, 2));
        }
        assertTrue(builtShuffled);
        assertTrue(readShuffled);
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        service.setPlaylist(playlist("p", "morning_1.ogg"));
        play(0);
        // Cleared first so await returns this seek's POSITION_CHANGED, not an older one.
        host.received.clear();
        service.seekTo(700);
        assertEquals(700, host.await(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(700, service.getCurrentPosition());
    }

    @Test
    public void aFailingSourceIsAnErrorAndStops() throws Exception {
        String broken = "http://localhost:18080/audio/broken.ogg";
        // Preparing this exact data source now throws the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable source"));
        service.setPlaylist(playlist("p", broken));
        play(0);
        // The error broadcast carries a non-empty message, and the service ends Stopped.
        assertTrue(host.await(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playWithLoadIntentLoadsThePlaylistThroughItsManager() throws Exception {
        String file = "Audioplayer_1611694006_ebbb282a5f_playlist.json";
        new Playlist.PlaylistFile(playlist("saved", "morning_1.ogg", "morning_2.ogg")).write(host.app, file);
        // Index 1 selects the second URI, morning_2.ogg.
        playThroughManager(file, "saved", 1);
        idle(0);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("morning_2.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
