/*
 * Runs one shared set of Robolectric tests against each of five player screens, each parameter row
 * giving the screen's class name, its expected action-bar title, the title of its first track and
 * its exact row count. setUp fixes every media duration, starts a LocalServer and an AppHost, then
 * opens the screen and waits for the list; tearDown stops the server. Each test then clicks views
 * or chooses menu and context items, calls host.pump() after each action, and checks the
 * AudioService, dialogs, toasts or started intents. The helpers keep the needed order: open before
 * acting, pump after acting, lay out the list before reading its children.
 */
package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The screens as a listener uses them: opened from the launcher, with AudioService bound and the
 * local server up, as the system and the network do their part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The "{0}" pattern names each run after the screen's class name, so a failure report shows
     * which screen failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Columns: simple class name appended to P, expected title, title of row 0, and the exact
        // item count that awaitRows waits for.
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1611694006_ebbb282a5f", "Morning Sessions", "Sunrise", 3},
                {"Audioplayer_1611694469_b1c41c3d07", "Live Radio", "Station Ident", 2},
                {"Audioplayer_1611694681_b56d26d79d", "Podcasts", "Welcome", 3},
                {"Audioplayer_1611676494_814b0daafb", "Evening Tracks", "Dusk", 3},
                {"Audioplayer_1611694257_824f5a42a5", "Mixed Bag", "First Mix", 3}});
    }

    /**
     * Package prefix, joined to the screen name for Class.forName and to the broadcast and extra
     * keys built below.
     */
    private static final String P = "com.ixlerel.dev904880.app1151197.";
    private final String screen;
    private final String title;
    private final String firstTrack;
    private final int rows;
    /**
     * Made fresh in setUp, so no test sees another test's started intents or service state.
     */
    private AppHost host;
    private LocalServer server;
    /**
     * Replaced by open(), and read again after recreate, so it always points at the screen
     * instance under test.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;

    public ScreenTest(String screen, String title, String firstTrack, int rows) {
        this.screen = screen;
        this.title = title;
        this.firstTrack = firstTrack;
        this.rows = rows;
    }

    @Before
    public void setUp() throws Exception {
        // MediaInfo(61000, 0) gives every source a 61000 ms duration and no preparation delay,
        // which is why time_total reads "1:01" once a track plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        server = new LocalServer(null);
        // Hands AppHost the player's STATE_CHANGED action; the prefix keeps it in the app's
        // package.
        host = new AppHost(P + "broadcast.STATE_CHANGED");
        // Runs before open(), because setup() creates and resumes the screen straight away.
        host.serveBindings();
        open();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so each parameter run starts with its server
        // stopped.
        server.stop();
    }

    private void open() throws Exception {
        open(new Intent());
    }

    /** Opens the screen as the launcher does, with the extras of the given intent. */
    @SuppressWarnings("unchecked")
    private void open(Intent extras) throws Exception {
        // The cast is unchecked; a name that is not an AndromoActivity only fails when
        // controller.get() is assigned to activity.
        Class<? extends AndromoActivity> cls = (Class<? extends AndromoActivity>) Class.forName(P + screen);
        // The intent targets the class explicitly and carries the caller's extras; setup() drives
        // the activity through create, start and resume.
        controller = Robolectric.buildActivity(cls, new Intent(host.app, cls).putExtras(extras)).setup();
        activity = controller.get();
        // open() returns only once the list is full, so every test begins with all rows present.
        awaitRows();
    }

    /** Runs the system until the list holds the screen's tracks. */
    private RecyclerView awaitRows() throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Polls every 10 ms for at most 20 s, pumping the host each round; if time runs out, the
        // asserts below report the actual count.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.pump();
            // Requires exact equality: a list that holds more rows than expected keeps polling
            // until the timeout.
            if (list.getAdapter() != null && list.getAdapter().getItemCount() == rows) {
                break;
            }
        }
        assertNotNull(list.getAdapter());
        assertEquals(rows, list.getAdapter().getItemCount());
        // A RecyclerView creates no child views until it is measured and laid out; this 480x1600
        // pass is what lets getChildAt(0) return the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void idle() {
        host.pump();
    }

    /**
     * The menu item's id carries the row position and its group id carries the action, which is
     * how the screen's onContextItemSelected is driven here.
     */
    private void contextAction(int action, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        activity.onContextItemSelected(item);
        idle();
    }

    @Test
    public void opensWithTitleTracksAndControls() throws Exception {
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = awaitRows();
        assertEquals(firstTrack, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Before any tap, the now-playing title reads "no track".
        assertEquals("no track", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveThePlayer() throws Exception {
        // The service is fetched once, and the same instance is checked after each control.
        AudioService service = host.service(AudioService.class);
        awaitRows().getChildAt(0).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(firstTrack, text(R.id.track_title));
        // The 61000 ms duration set in setUp is 61 s, shown as minutes:seconds, so "1:01".
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Next moves the playlist index from 0 to 1, and prev brings it back to 0.
        activity.findViewById(R.id.next).performClick();
        idle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        activity.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void playAfterPauseResumesWhereItWas() throws Exception {
        AudioService service = host.service(AudioService.class);
        awaitRows().getChildAt(0).performClick();
        idle();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Simulates a user drag to 45750 ms (fromUser true); the pause and play that follow must
        // resume within 1000 ms of it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45750, true);
        activity.findViewById(R.id.pause).performClick();
        idle();
        activity.findViewById(R.id.play).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(45750, service.getCurrentPosition(), 1000);
    }

    @Test
    public void thePausedTimeBlinksUntilTheScreenStops() throws Exception {
        awaitRows().getChildAt(0).performClick();
        idle();
        activity.findViewById(R.id.pause).performClick();
        idle();
        View time = activity.findViewById(R.id.time_current);
        // Two samples taken 500 ms apart must include both VISIBLE and INVISIBLE while playback is
        // paused.
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), visibilitiesOverASecond(time));

        // Once the screen is paused and stopped, both samples must be VISIBLE, so the blinking
        // ends with the screen.
        controller.pause().stop();
        assertEquals(Set.of(View.VISIBLE), visibilitiesOverASecond(time));
    }

    private static Set<Integer> visibilitiesOverASecond(View view) {
        Set<Integer> shown = new HashSet<>();
        // The update clause runs after each idleFor, so the set records the visibility after 500
        // ms and again after 1000 ms of main-looper time.
        for (int i = 0; i < 2; i++, shown.add(view.getVisibility())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return shown;
    }

    @Test
    public void theTrackToAutoPlayPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // The first instance is destroyed, so the reopened screen is built with AutoPlayTrack set
        // to 1.
        controller.pause().stop().destroy();
        open(new Intent().putExtra("AutoPlayTrack", 1));
        idle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // After a seek to 30000 ms, the position must stay within 1000 ms of 30000 through
        // recreate, so track 1 is not restarted from the beginning.
        service.seekTo(30000);

        // recreate() reuses the same intent, AutoPlayTrack extra included; the test checks that
        // the recreated screen does not act on it again.
        controller.recreate();
        activity = controller.get();
        awaitRows();
        idle();
        assertEquals(30000, service.getCurrentPosition(), 1000);
    }

    @Test
    public void shuffleAndRepeatStayAcrossOpenings() throws Exception {
        // Shuffle goes on, and repeat goes to repeating one track; the menu then sets repeat to
        // all before the screen is destroyed.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        controller.pause().stop().destroy();

        // In the new instance, clicking repeat moves it from all to off and clicking shuffle turns
        // it off, which shows that both settings were kept.
        open();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    /** The host's part: the source the retriever reads for the first track, an http one or an asset. */
    private DataSource firstTrackSource() throws Exception {
        // Every asset file descriptor maps to the key "asset", so metadata added for that key
        // reaches an asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        String uri = ((TrackListAdapter) awaitRows().getAdapter()).getItem(0).uri;
        // An http track is keyed by its uri with empty headers; any other track uses the shared
        // asset key.
        return uri.startsWith("http") ? DataSource.toDataSource(uri, new HashMap<String, String>()) : DataSource.toDataSource("asset");
    }

    private Dialog awaitTrackInfo() throws Exception {
        // Every screen is driven with the info constant of the first screen's class; a progress
        // dialog must appear first.
        contextAction(Audioplayer_1611694006_ebbb282a5f.CONTEXT_MENU_INFO, 0);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = null;
        // Polls for up to 20 s for the latest dialog to be a showing dialog that is not a progress
        // dialog.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && info == null; Thread.sleep(10)) {
            idle();
            if (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()) {
                info = ShadowDialog.getLatestDialog();
            }
        }
        assertNotNull(info);
        return info;
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        DataSource source = firstTrackSource();
        // The tags are registered on the track's source before the info is requested, so the
        // retriever finds them.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, firstTrack);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Early Birds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog info = awaitTrackInfo();
        // The title is checked with contains, not equals.
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains(firstTrack));
        assertEquals("The Early Birds", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Mornings", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoOfUnreadableTagsShowsNone() throws Exception {
        // The retriever throws for this source, and the artist and year fields must then be empty
        // strings.
        ShadowMediaMetadataRetriever.addException(firstTrackSource(), new IllegalArgumentException("unreadable"));
        Dialog info = awaitTrackInfo();
        assertEquals("", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        // Nothing has been played in this test, yet the shared text must begin with the first
        // track's title.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + firstTrack));

        contextAction(Audioplayer_1611694006_ebbb282a5f.CONTEXT_MENU_SHARE, 0);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The message argument shows the actual text when the check fails.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + firstTrack));
    }

    @Test
    public void ringtoneAsksForPermissionsThenSetsTheTrack() throws Exception {
        // Clears any start recorded during setUp, so the empty check below sees only this action.
        host.started.clear();
        // Storage is reported mounted, so only the missing permission can hold back the ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextAction(Audioplayer_1611694006_ebbb282a5f.CONTEXT_MENU_ALARM_SOUND, 0);
        // Without storage access, the screen asks for it and sets nothing yet.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(host.started.isEmpty());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeds the grant back under the request's own code, as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent set = host.started.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(firstTrack, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // The -1 default makes a missing type extra fail the check.
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void anActionOnARowWithNoTrackSaysSo() throws Exception {
        // Position rows + 5 is past the last row, so there is no track to act on.
        contextAction(Audioplayer_1611694006_ebbb282a5f.CONTEXT_MENU_SHARE, rows + 5);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // No share intent may be started for the empty row.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
