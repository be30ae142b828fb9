/*
 * Runs an Android screen that lists audio tracks and controls playback through a bound
 * AudioService, with a seek bar and play, pause, previous, next, shuffle and repeat controls. The
 * playlist is either built at once from resource arrays or, when those arrays call for expansion,
 * obtained from a playlist manager service that loads, expands and saves it as JSON and answers
 * through local broadcasts handled in PlaylistManagerReceiver. onStart binds the audio service and
 * registers three local receivers, and onStop saves the expandable playlist, unbinds and
 * unregisters them, so broadcast-driven UI updates arrive only between those two calls. Shuffle
 * and repeat choices are stored in shared preferences and pushed both to the local playlist and to
 * the service's copy. Context-menu actions share a track, fetch and show its info in managed
 * dialogs, set it as a system sound after a write-settings and storage permission chain, or drive
 * the audio cache.
 */
package com.ixlerel.dev904880.app1151197;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the music control buttons and receives row taps and
 * context-menu requests from TrackListAdapter. Most view, service and playlist references are
 * nullable and are looked up or replaced at different lifecycle points, so nearly every method
 * checks them before use.
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration", "ForLoopReplaceableByForEach"})
public class Audioplayer_1611694469_b1c41c3d07 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackContextMenuListener, TrackListAdapter.TrackClickListener {
    private static boolean firstLaunch = true;

    // Each receiver is created and registered in onStart only while its field is null, and
    // unregistered and set back to null in onStop, so a non-null field means the receiver is
    // currently registered with broadcastManager.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    // -1 means the app name string id has not been looked up yet; onCreate resolves it once, and
    // it feeds the fallback share text built from the app name.
    int appNameId = -1;
    // Hold the sound action waiting on permissions (1 ringtone, 2 notification, 3 alarm, as mapped
    // in requestStoragePermission) and the track position it applies to. They survive the
    // rationale dialog, the system settings screen and the runtime permission prompt, and -1 in
    // both means nothing is pending.
    private int permissionRequestCode = -1;
    private int permissionRequestValue = -1;
    // Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
    // instance state, reapplied in onCreate, and compared with the no_track string to decide
    // whether a newer now-playing text may replace it.
    private String statusText;

    // Initialize parentChecker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Reachability comes from the single static checker shared by every instance, asked with this
    // activity and the fixed key "material".
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1611694469_b1c41c3d07_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // The audio_main layout must provide the recycler view, because onCreate calls setHasFixedSize
    // on it without a null check; the music controls, seek bar and ad container are all looked up
    // with null checks.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Replaced from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // These starting values last only until onCreate calls applyColorTheme(-1);
    // onToolbarSwatchReady may replace them again with swatch colours.
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    // Found lazily and cached; updatePlayButtons keeps exactly one of the two visible when both
    // exist.
    private ImageButton playButton, pauseButton;
    // Looked up lazily by the setters below. trackTitleText is set back to null in onStop and
    // playTrack, which makes updateServiceState treat the title as missing and rewrite it from the
    // service.
    private TextView totalTimeText, currentTimeText, trackTitleText;
    private SeekBar seekBar;
    private AudioService audioService;
    // serviceBound turns true only in onServiceConnected. bindingPending stops onStart from
    // calling bindService again while an earlier bind is still waiting for its connection; onStop
    // clears both after unbinding.
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    // Feature switches for the context-menu entries (ringtone, notification, alarm, share) and for
    // the share item in the options menu; all start true and nothing in this class changes them.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    // Phase of the paused-time blink: each blinkTimer tick applies the current phase to the time
    // view and then flips it.
    private boolean timerVisible = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    // Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
    // asset error path use it to touch dialogs and fields from callbacks.
    private final Handler mainHandler = new Handler();
    private View trackInfoView;
    // Vertical scroll of the track info dialog, captured in onSaveInstanceState while the dialog
    // is showing and restored by a posted scrollTo in onPrepareDialog; showTrackInfo and
    // refreshTrackInfoViews reset it to the top.
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    // Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
    // start the fetch, cleared when the result is shown or the fetch is cancelled, and parcelled
    // into instance state so a recreated activity counts the fetch as pending.
    AudioItem pendingItem;
    // The running info fetch; cancelled and dropped in onDestroy or when the progress dialog is
    // cancelled, and set to null by showTrackInfo once a result arrives.
    Cancelable trackInfoTask;
    // Being volatile, a write from any thread is visible to the next read on the main thread. It
    // is kept in instance state under the key LastBad7Html.
    volatile String lastBadHtml;
    private int autoPlayTrackIndex = -1;
    // True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
    // decides whether onRestart reloads or re-expands and whether onStop saves, and it is kept
    // across recreation.
    private boolean playlistExpandable;
    // When true, the first track is started and the flag cleared once both the playlist and the
    // audio service are available, in either onServiceConnected or refreshAdapter.
    private boolean playlistPending;
    private CacheSyncTask cacheSyncTask;
    // True while the track info dialog (id 2) should be on screen; cleared by its OK button or
    // cancel. It is saved so that a recreated onCreate asks for a playlist load with max age 0 and
    // onPrepareDialog refills the views.
    boolean showingTrackInfo;
    // True from onRetainCustomNonConfigurationInstance until the next onPause.
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayout;
    private int displayRotation = -1;
    // The refresh menu item, or null before the options menu exists or when the item was removed;
    // showRefreshAction and hideRefreshAction expand and collapse its action view.
    private MenuItem refreshItem;
    // Remembers a refresh-progress request made while refreshItem was null, so onCreateOptionsMenu
    // can show it once the item exists.
    private boolean startProgressWhenReady;
    // Whether the refresh item stays in the options menu; it is set for expandable playlists and
    // survives recreation.
    private boolean needRefreshAction;
    // The playlist shown by the list. It may be swapped for the service's own instance when both
    // describe the same list, or for the list the playlist manager delivers, so references taken
    // earlier can go stale.
    private Playlist playlist;
    // Cleared when the cache service disconnects.
    private CacheCallbacks serviceHandle;
    private int swatchColor;

    // A primary of -1 means the swatch has none, so the controls bar keeps its colour and
    // swatchColor keeps its last value; the accent is handed on to applyColorTheme either way.
    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchAccent) {
        if (swatchPrimary != -1) {
            swatchColor = swatchPrimary;

            // Change Background of the Music Controls layout instead of Toolbar.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(swatchAccent);
        // The colours above show both modes as off, so the active ones are shown again.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Decides the accent and secondary colours and tints the controls. A swatch accent other than
    // -1 is used as is; otherwise the toolbar theme's text colour is taken when
    // R.attr.toolbar_theme resolves to a non-zero style, and the previous accent stays when it
    // does not. Accent goes to play, pause, previous, next, the title and both times; secondary
    // goes to shuffle and repeat, whose tints updateShuffleIndicator and updateRepeatIndicator may
    // change afterwards.
    private void applyColorTheme(int swatchAccent) {
        // -1 means: take the accent color from the toolbar theme
        if (swatchAccent == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            accentColor = swatchAccent;
        }

        // Set secondaryColor same as accentColor as the fallback value,
        // then derive it from the toolbar theme if there is one.
        secondaryColor = accentColor;
        // The theme lookup runs again here because the accent may have come from the swatch, yet
        // the secondary colour still follows the toolbar theme, with the accent passed along to
        // getSecondaryTextColor.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
        }

        // Apply accentColor to Music Controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Every lookup is null-checked because the controls may not exist in the current layout,
        // and this method also runs from onToolbarSwatchReady.
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply secondaryColor to the Shuffle and Repeat ImageButtons
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    // Builds the analytics key from the activity type: "Audio" lower-cased gives "audio", so the
    // result is "audio_event".
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    // Receives the bound AudioService. On connect it refreshes the controls, adopts or supplies
    // the playlist so activity and service agree, then handles any pending auto-play; on
    // disconnect only serviceBound is cleared.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read through the binder's serviceReference and may come back
            // null, which the steps below check before use.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist sync, so the controls show the service state as it stood
            // when the connection was made; the play paths below refresh them again.
            updateServiceState();
            if (audioService != null) {
                // A paused service playing this playlist restarts the time blink that a Paused
                // broadcast would start, since broadcasts sent while the receivers were
                // unregistered are not seen.
                if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Keep the playlist in sync with the service.
            if (playlist != null && audioService != null) {
                // Three cases: the service already holds the same list, so its instance is
                // adopted; it holds a different non-empty list, which is left alone; or it holds
                // nothing, so this list is handed over.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Use the AudioService's playlist instance so that the states will match...
                        playlist = audioServicePlaylist;
                        // Resets the service's start position and turns auto-resume off, the same
                        // reset playTrack applies before playing.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Refresh the adapter after setting the new playlist
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Playlist is empty, let's just plug it in the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto play a particular track from the intent or start playing the first track when playlist was pending
                if (autoPlayTrackIndex >= 0) {
                    // Auto-play a specific track
                    playTrack(autoPlayTrackIndex);

                    // Mark as used
                    autoPlayTrackIndex = -1;
                    // playlistPending is cleared as well, so a later refreshAdapter does not start
                    // track 0 on top of the requested track.
                    playlistPending = false;
                } else if (playlistPending) {
                    // Start playing from the first track
                    playTrack(0);
                    playlistPending = false;
                }
            }
            // The indicators are redrawn once the service is known, so they show the stored modes
            // after the playlist swap above.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService still points at the last instance until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    // Receives the cache service. Its current file is set to the shared audio_cache.dat before
    // this screen's own cache file is merged in, and a disconnect clears both cacheBound and
    // serviceHandle.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Audioplayer_1611694469_b1c41c3d07_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    // Blinks the current-time view while playback of this playlist is paused. Starting with
    // timerVisible false, the first tick hides the view and flips the flag, the next shows it, and
    // so on; resetProgressTimer stops the timer and leaves the view visible.
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (timerVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                timerVisible = !timerVisible;
            }
        }
    });

    // Moves the seek bar and time text once a second while the service plays. It reposts itself
    // through the seek bar, and onStop setting seekBar to null makes the next run do nothing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar gets -1, which SeekBar clamps
                    // to its minimum, and the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing means a pause or stop lets the chain lapse;
                    // updateServiceState starts it again when a Playing broadcast arrives.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Builds the screen and the playlist but does not touch the audio service, which onStart
    // binds. State saved by onSaveInstanceState is read back here, the auto-play index is taken
    // from the launching intent only on a first start, and the playlist is either built at once or
    // requested from the playlist manager.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio, ringtone and playlist services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1611694469_b1c41c3d07_activity_title);

        // Inflate the ViewStub for music controls if present
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub gets its layout here; setInflatedId(View.NO_ID) lets the inflated root
        // keep the id from its own layout, and a null result from inflate leaves the stub hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Attach the click listeners for the music controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size; the
        // layout manager created next is also used to save and restore the scroll position.
        trackList.setHasFixedSize(true);
        listLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayout);

        // -1 marks an unresolved id, so the lookup happens once per instance.
        if (appNameId == -1) {
            appNameId = AppStrings.getAppNameId(this);
        }
        // True while track info is being shown or fetched
        boolean trackInfoPending;
        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // LastBad7Html.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a fetch was under way when the old instance went
            // away, so it counts as pending even if the dialog flag was false.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once; the title view lookup happens inside
            // setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Look for an automatic action from the intent
        Intent intent = getIntent();
        // Read only when not recreating, so a rotation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track is to be auto-played. A value of 0 or more is played once the
            // playlist and service are both ready, on the first start only, not on recreation.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so nothing queued by a previous instance starts playback.
        playlistPending = false;
        // When the playlist manager is idle, the list is either requested from it (expandable
        // tracks) or built here; when it is already loading or expanding, its broadcast delivers
        // the list instead.
        if (!Audioplayer_1611694469_b1c41c3d07_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1611694469_b1c41c3d07_track_types, R.array.Audioplayer_1611694469_b1c41c3d07_track_files);
            // 24 * 3600000L is 86,400,000 ms, one day. A max age of 0 is passed instead while
            // track info is showing or being fetched.
            if (playlistExpandable) {
                needRefreshAction = true;
                // expire after 24 hours
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 24 * 3600000L : 0L);
            } else {
                // Non-expandable tracks are read from the four resource arrays and built
                // synchronously, with the stored shuffle and repeat modes and this class name as
                // owner, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.filePath = "Audioplayer_1611694469_b1c41c3d07/playlist_3";
                Playlist.PlaylistExpander playlistExpander = expander.addTracks(this, R.array.Audioplayer_1611694469_b1c41c3d07_track_files, R.array.Audioplayer_1611694469_b1c41c3d07_track_titles, R.array.Audioplayer_1611694469_b1c41c3d07_track_descriptions, R.array.Audioplayer_1611694469_b1c41c3d07_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.playlistMode = getPlaylistMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName(); // Audioplayer_1611694469_b1c41c3d07
                playlist = playlistExpander.build();
                // refresh adapter
                refreshAdapter();
            }
        } else {
            // On a first start the expandable flag is worked out here; after recreation it was
            // already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1611694469_b1c41c3d07_track_types, R.array.Audioplayer_1611694469_b1c41c3d07_track_files);
            }
            // Shows the refresh progress again when an expansion started earlier is still running.
            if (Audioplayer_1611694469_b1c41c3d07_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // use the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation at creation time, or -1 when no default display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default colors
        applyColorTheme(-1);
    }

    // Reads the player type, binds the audio service unless it is bound or a bind is pending, and
    // registers the three local receivers. updateServiceState runs last, so the controls reflect
    // whatever service reference is already held even before the new connection arrives.
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the Audio Service
        if (!serviceBound && !bindingPending) {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind twice.
            bindingPending = true;
            // The bind intent carries the START action and a PLAYER_TYPE of 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent bindIntent = new Intent("com.ixlerel.dev904880.app1151197.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // BroadcastReceiver for audio service
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process, so these
            // actions come from the app's own services.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev904880.app1151197.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev904880.app1151197.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev904880.app1151197.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev904880.app1151197.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev904880.app1151197.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // BroadcastReceiver for ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev904880.app1151197.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev904880.app1151197.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // BroadcastReceiver for Playlist Manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If no service reference is held yet, this shows the no-track state until
        // onServiceConnected calls it again.
        updateServiceState();
    }

    // Runs when a stopped activity comes back, and only for expandable playlists: an EXPANDED
    // status triggers a fresh expansion, a SAVED status asks for a load with the one-day max age,
    // and any other status does nothing.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1611694469_b1c41c3d07_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Re-load playlist only if it's been at least 24 hours since the last time
                requestPlaylistLoad(24 * 3600000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Back button press handler
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Saves the first fully visible row so that refreshAdapter can scroll back to it.
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Tears down what onStart set up: the expandable playlist is saved unless the manager is
    // already saving or expanding, the cache sync task is cancelled, the service is unbound and
    // the three receivers unregistered. Views tied to the layout are dropped and the refresh
    // progress is hidden, which also discards a progress request waiting for the menu.
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1611694469_b1c41c3d07_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the Audio Service
        if (serviceBound) {
            // Unbinding happens only for a completed connection; bindingPending is cleared here as
            // well so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // Unregister BroadcastReceivers for AudioService
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister BroadcastReceivers for ringtone service
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister BroadcastReceivers for Playlist Manager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These belong to the current layout, so set them to null.
        trackTitleText = null;
        // Without a seek bar, the progress updater and the position broadcast do nothing until
        // updateServiceState finds it again.
        seekBar = null;
        hideRefreshAction();
        // The blink of a paused track starts again when the service reconnects.
        resetProgressTimer();
    }

    // Cancels any info fetch still running and drops the service reference; this is the only place
    // audioService is cleared.
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Marks that the instance is being retained across a configuration change; onPause clears the
    // mark.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Writes every key onCreate reads back. The scroll offset is taken from the live scroll view
    // only while the info dialog is showing; otherwise no offset is written and onCreate falls
    // back to 0.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Starts a background expansion of the playlist. A playlist with the same file path, modes and
    // owner, with no tracks added here, is handed to the manager through its static
    // setLoadedPlaylist, and the intent carries the four array resource ids and the JSON file name
    // instead of the tracks. SAVE_AFTER_EXPANDING asks the manager to save the result, and the
    // refresh progress stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
    // expansion error.
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1611694469_b1c41c3d07_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.filePath = "Audioplayer_1611694469_b1c41c3d07/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName(); // Audioplayer_1611694469_b1c41c3d07

        Playlist expandingPlaylist = expander.build();
        Audioplayer_1611694469_b1c41c3d07_PlaylistManager.setLoadedPlaylist(expandingPlaylist);
        expandIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611694469_b1c41c3d07_track_files);
        expandIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611694469_b1c41c3d07_track_titles);
        expandIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611694469_b1c41c3d07_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611694469_b1c41c3d07_track_types);
        expandIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", "Audioplayer_1611694469_b1c41c3d07_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    // Puts the current playlist into the list, creating the adapter on the first call and swapping
    // its playlist afterwards, then scrolls to the saved row. With both playlist and service
    // present it handles auto-play: the requested index plays when the service is stopped, or
    // paused on another playlist. For example, index 2 with the service paused on this same list
    // plays nothing, yet the index is still cleared.
    @SuppressWarnings({"unchecked", "RedundantCast"})
    private void refreshAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1611694469_b1c41c3d07));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto play a particular track from the intent or start playing the first track when playlist was pending
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on a different
                // playlist); a service that is playing is not interrupted here.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!playlistPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playlistPending = false;
        }
    }

    // Adds the track's actions under group ids that onContextItemSelected switches on, with the
    // track position as the item id so the handler can recover it. The info entry (group 6)
    // appears only when the item exists.
    @SuppressWarnings({"unused", "ConstantConditions"})
    @Override
    public final void showContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only where hasCellularRadio reports phone hardware.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
    // straight to playTrack.
    @SuppressWarnings({"unused", "ConstantConditions"})
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    // Moves the playlist's current index first, even when nothing plays afterwards. The item is
    // checked through the adapter, and only with an item and a service reference is the playlist
    // pushed to the service and a play intent with TRACK_INDEX started; the title view is dropped
    // so the next refresh rewrites it.
    private void playTrack(int position) {
        // Update the current index.. The actual item will be requested from the playlist later.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        Intent playIntent = null;
        // trackList is assumed non-null; it is assigned in onCreate.
        RecyclerView.Adapter trackAdapter = trackList.getAdapter();
        AudioItem item = null;
        if (trackAdapter != null) {
            item = ((TrackListAdapter) trackAdapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitleText = null;
            if (!serviceBound) {
                // Not bound yet: bind now, playback state is picked up in onServiceConnected.
                bindingPending = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    // Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position uses the
    // separate per-activity preferences from getPreferences instead.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev904880.app1151197.AudioActivity", MODE_PRIVATE);
    }

    // Applies a repeat mode to the service, the local playlist and the indicator, then stores its
    // enum name for loadRepeatMode; commit writes synchronously. A null or empty message, as the
    // options menu passes, shows no toast.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Both the local playlist and the service's playlist get the mode, since the service may hold
    // its own instance; the local one is shuffled when SHUFFLE is chosen, then the indicator is
    // redrawn and the enum name stored.
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist clonePlaylist;
        if (audioService != null) {
            clonePlaylist = audioService.getPlaylist();
        } else {
            clonePlaylist = null;
        }
        if (clonePlaylist != null) {
            clonePlaylist.playlistMode = playlistMode;
            // The service's list is shuffled only when there is no local playlist or hasSameOrder
            // reports a different order, so a list that already matches the freshly shuffled local
            // one is not shuffled again.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist == null || !clonePlaylist.hasSameOrder(this.playlist))) {
                clonePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // The stored preference wins; the playlist's mode, then the service's, then OFF are used only
    // when no preferences object is available.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = loadPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getPlaylistMode();
                } else {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    // Reads the stored name, defaulting to OFF. valueOf throws IllegalArgumentException for a name
    // that is not a RepeatMode constant, so the stored string must come from name(), as in
    // setRepeatMode.
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String prefsRepeatMode = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(prefsRepeatMode);
        }
        return repeatMode;
    }

    // Same scheme as loadRepeatMode, with SEQUENTIAL as the default and the names written by
    // setPlaylistMode.
    private Playlist.PlaylistMode loadPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.PlaylistMode.SEQUENTIAL.name();
            String prefsPlaylistMode = prefs.getString("PLAYLIST_MODE", defaultValue);
            playlistMode = Playlist.PlaylistMode.valueOf(prefsPlaylistMode);
        }
        return playlistMode;
    }

    // getPreferences(0) opens this activity's own private preferences; without a saved index the
    // list scrolls to row 0.
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayout != null) {
                listLayout.scrollToPosition(listIndex);
            }
        }
    }

    // Stores the first fully visible row plus the playlist's state name and current index.
    private void saveListPosition() {
        if (listLayout != null) {
            int firstVisibleIndex = listLayout.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Shows share as an always-visible action when enabled or removes it, and keeps the refresh
    // item only when needRefreshAction is set. A progress request made before the menu existed is
    // shown now that refreshItem is known.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem sharePlaying = menu.findItem(R.id.share);
            if (sharePlaying != null) {
                sharePlaying.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharePlaying != null) {
                    sharePlaying.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharePlaying.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Checks the submenu entry that matches the current mode each time the menu opens, so the
    // radio state follows changes made through the control buttons.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu subShuffle = shuffleParent.getSubMenu();
            if (subShuffle != null) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // Anything other than SEQUENTIAL counts as shuffle on.
                int shuffleItemId = (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subShuffle.findItem(shuffleItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu subRepeat = repeatParent.getSubMenu();
            if (subRepeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // OFF and any unlisted mode keep the repeat_mode_off default.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subRepeat.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // handled stays false for the shuffle cases and, when there is no playlist, for the repeat
    // cases, so those also reach the base class.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text from the service: with now-playing text "Song A" and a shareable
                // current item, the result is listening_to filled with "Song A", a space, then the
                // item's uri. A now-playing text equal to no_track is skipped.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    // The now playing text does not contain the url, add it when the item allows it.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // Nothing to describe falls back to listening_to with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle changes from the menu show no toast, since the message argument is null.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // Repeat changes need a playlist; without one nothing is set.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the expansion replaces the playlist, so
            // refreshAdapter scrolls back to the same row afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            default:
                break;
        }
        return handled ||
                super.onOptionsItemSelected(item);
    }

    // True only when both the service and the playlist are known and the playlist isSameAs the one
    // the service holds; many service-driven UI updates are gated on it.
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            playing = playlist.isSameAs(audioPlaylist);
        }
        return playing;
    }

    // Dispatches context-menu choices by group id, with the item id carrying the track position
    // set in showContextMenu. Group 6 opens the info flow, 1 to 3 set system sounds through the
    // permission chain, 4 shares, and 11 to 19 drive downloads, cache entries and playback of that
    // track; unknown groups go to the base class.
    @SuppressWarnings({"ConstantConditions", "UnusedDeclaration"})
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int originalPosition = item.getItemId();
        // -1 marks an item without a track position; the base class handles it.
        if (originalPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Group ID of the track info action
        final int TRACK_INFO_ACTION_GROUPID = 6;

        // The info flow stores the item and shows dialog 3, the progress dialog; onPrepareDialog
        // then starts the fetch for pendingItem.
        if (groupId == TRACK_INFO_ACTION_GROUPID) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(originalPosition);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent actionIntent = null;
        switch (groupId) {
            // Sound actions first make sure the app can write system settings; only then is
            // storage permission requested, and the sound set once both are granted. The code 1, 2
            // or 3 travels with the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, originalPosition);
                    } else {
                        requestWriteSettingsPermission(1, originalPosition);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, originalPosition);
                    } else {
                        requestWriteSettingsPermission(2, originalPosition);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, originalPosition);
                    } else {
                        requestWriteSettingsPermission(3, originalPosition);
                    }
                }
                break;
            // Sharing builds its text from describeTrack, falling back to the app name, and shows
            // a toast when the playlist or the item is missing.
            case 4:
                if (shareEnabled) {
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(originalPosition);
                        if (selectedItem != null) {
                            shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
                            }
                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;
            // Download then play. A play intent for AudioService, carrying the track index,
            // playlist id, the manager's action prefix, the title and a pending load intent for
            // the playlist, is wrapped in a PendingIntent and passed with the download request.
            // Live streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(originalPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(), because
                        // PendingIntents with equal intents and the same request code would be
                        // shared.
                        final int cacheRequestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Play intent that the cache service fires once the download is ready
                        Intent intent = new Intent("com.ixlerel.dev904880.app1151197.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.TRACK_INDEX", originalPosition);
                        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1611694469_b1c41c3d07_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlerel.dev904880.app1151197.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1611694469_b1c41c3d07_PlaylistManager.createLoadIntent(this, "Audioplayer_1611694469_b1c41c3d07_playlist.json");
                        // A second PendingIntent wraps the manager's load intent for this playlist
                        // file and travels inside the play intent as PLAYLIST_LOAD_INTENT.
                        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pending = PendingIntent.getService(this, cacheRequestCode, intent, 0);
                        if (pending != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise the service is started with a DOWNLOAD intent that carries
                            // the same pending play intent and AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev904880.app1151197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same two paths as above, with AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(originalPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev904880.app1151197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the choice does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(originalPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(originalPosition);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(originalPosition);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the chosen track is the current one of the
            // playlist the service is playing, so other rows cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean stop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(originalPosition);
                    if (stop) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean stop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(originalPosition);
                    if (stop) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewind resets the track to 0. For the track the service is on, it also seeks the
            // player; for any other track only the cache's stored progress is reset, and only when
            // the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewind = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(originalPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(originalPosition), 0);
                        }
                        rewind = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(originalPosition), 0);
                            rewind = true;
                        }
                    }
                    // The list is redrawn only when something was reset, so the rows show the
                    // cleared progress.
                    if (rewind) {
                        RecyclerView.Adapter trackAdapter = trackList.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting the cached file uses the bound service when present, else starts it with a
            // DELETE intent for the item's uri.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(originalPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev904880.app1151197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Records the sound code and track position, then either acts at once when storage permission
    // is already granted or asks for it. The sound code doubles as the runtime permission request
    // code, so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
    private void requestStoragePermission(final int permissionRequestCode, int permissionRequestValue) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRequestValue = permissionRequestValue;

        int permissionWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not granted: explain first when Android suggests a rationale, else request directly; the
        // result comes later in onRequestPermissionsResult.
        if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            // Did we already denied the request?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explanation needed
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK in the rationale dialog starts the real request;
                                        // cancel or dismiss clears the pending action.
                                        ActivityCompat.requestPermissions(Audioplayer_1611694469_b1c41c3d07.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audioplayer_1611694469_b1c41c3d07.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audioplayer_1611694469_b1c41c3d07.this.permissionRequestCode = -1;
                                        Audioplayer_1611694469_b1c41c3d07.this.permissionRequestValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1611694469_b1c41c3d07.this.permissionRequestCode = -1;
                                Audioplayer_1611694469_b1c41c3d07.this.permissionRequestValue = -1;
                            }
                        }
                );
            } else {
                // Explanation not needed, so let's just request
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission exists already
            switch (permissionRequestCode) {
                // Already granted: code 1 sets a ringtone, 2 a notification sound and 3 an alarm
                // sound for the stored position.
                case 1:
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear the flags
            this.permissionRequestCode = -1;
            this.permissionRequestValue = -1;
        }
    }

    // One listener serves both buttons and tells them apart by which; the cancel listener covers a
    // back press or other cancellation.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Only codes 1 to 3 are this class's; others go to the base class. The pending action is
    // cleared afterwards in every case, granted or not.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the flags
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    // Asks the user to allow writing system settings. OK opens the system screen for this package
    // with request code 50, answered in onActivityResult; cancel or dismiss clears the pending
    // action.
    private void requestWriteSettingsPermission(final int permissionRequestCode, int permissionRequestValue) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRequestValue = permissionRequestValue;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev904880.app1151197"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audioplayer_1611694469_b1c41c3d07.this.permissionRequestCode = -1;
                                Audioplayer_1611694469_b1c41c3d07.this.permissionRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1611694469_b1c41c3d07.this.permissionRequestCode = -1;
                        Audioplayer_1611694469_b1c41c3d07.this.permissionRequestValue = -1;
                    }
                }
        );
    }

    // Below VERSION_CODES.M there is no write-settings grant to check, so the answer is true
    // there.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Fills the info fields from a finished fetch and shows dialog 2. The task and pending item
    // are cleared at once; the rest runs through mainHandler so that fetch callbacks arriving off
    // the main thread still update dialogs there. Artist, album and year are emptied, so those
    // sections are hidden.
    void showTrackInfo(final AudioItem item, final AudioLoadResult loadResult) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // An empty result, as passed on errors, leaves only the item's title and
                    // description.
                    if (loadResult != null && loadResult != AudioLoadResult.empty()) {
                        String line = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0) {
                            // With title "News" and song title "Live now", the title becomes News,
                            // two line separators, then Live now.
                            trackInfoTitle = item.title + line + line + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The five lines are status, current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        String status = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + line
                                + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + line
                                + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + line
                                + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + line
                                + getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog fills the info views from these fields each time the dialog
                    // is shown.
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Clears the info shown in the track info dialog.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * The dialog's views are filled from the fields when it is shown, from the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // removeDialog discards the managed progress dialog, so the next showDialog(3) builds it anew.
    void hideTrackInfoProgress() {
        removeDialog(3);
    }

    // True for a non-null uri other than the last failed one; a null uri gives false.
    private boolean isNewTrackInfo(String url) {
        return (url != null && (!url.equals(lastBadHtml)));
    }

    // Builds managed dialogs the first time an id is shown: 2 is the track info dialog, 3 the
    // indeterminate progress shown while info is fetched.
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running fetch and clears the pending item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Runs each time a managed dialog is shown. For id 2 it copies the stored fields into the info
    // view, hiding any section whose text is empty. For id 3 it starts the fetch for pendingItem,
    // so every showDialog(3) begins a new fetch.
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are written into the view only while showingTrackInfo is true.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, stream and description each follow the same rule:
                        // heading, divider and text are shown for a non-empty value and gone
                        // otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistDivider != null) {
                                artistDivider.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistDivider != null) {
                                artistDivider.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumDivider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumDivider != null) {
                                albumDivider.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumDivider != null) {
                                albumDivider.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearDivider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearDivider != null) {
                                yearDivider.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearDivider != null) {
                                yearDivider.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutCastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutCastHeading != null) {
                                shoutCastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutCastDivider != null) {
                                shoutCastDivider.setVisibility(View.VISIBLE);
                            }
                            if (shoutCastText != null) {
                                shoutCastText.setText(trackInfoShoutcast);
                                shoutCastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutCastHeading != null) {
                                shoutCastHeading.setVisibility(View.GONE);
                            }
                            if (shoutCastDivider != null) {
                                shoutCastDivider.setVisibility(View.GONE);
                            }
                            if (shoutCastText != null) {
                                shoutCastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; scrolling at once could be limited by the old
                                    // content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // The fetch method depends on the item: live streams use AudioLoader, assets are
                // read through an asset file descriptor, and everything else uses HttpInfoTask;
                // each path stores the running task in trackInfoTask.
                AudioItem item = pendingItem;
                if (item != null) {
                    final AudioItem theItem = item;
                    // A stream whose last fetch failed is not fetched again; the plain item info
                    // is shown instead.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            // Fetch the stream's metadata
                            pendingItem = item;
                            AudioLoader.AudioLoadListener streamInfoListener = new AudioLoader.AudioLoadListener() {
                                @Override
                                public void onAudioLoaded(AudioLoadResult loadResult) {
                                    showTrackInfo(theItem, loadResult);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Stores the URI of the stream whose metadata fetch failed.
                                    // isNewTrackInfo then returns false for that same URI, so
                                    // asking again shows the plain item info instead of retrying
                                    // the fetch.
                                    lastBadHtml = theItem.uri;
                                    showTrackInfo(theItem, AudioLoadResult.empty());
                                }
                            };
                            // The loader reports back through the listener above, which passes the
                            // result, or an empty one on error, on to showTrackInfo.
                            AudioLoader shoutcastInfoTask = new AudioLoader(streamInfoListener);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(item.uri);
                            return;
                        }
                        // Do not even try, just show the item info
                        showTrackInfo(item, AudioLoadResult.empty());
                        return;
                    }

                    // Non-stream items go through TrackInfoLoadListener, which receives this
                    // activity and the item.
                    pendingItem = item;
                    LoadListener audioLoaderListener = new TrackInfoLoadListener(this, theItem);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(audioLoaderListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String assetFolder = playlist.folder;
                            // Asset path example: folder "music" and uri "a.mp3" give
                            // "music/a.mp3"; a null or empty folder gives "a.mp3".
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and shows the
                            // plain item info instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(theItem, AudioLoadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    HttpInfoTask httpInfoTask = new HttpInfoTask(audioLoaderListener);
                    trackInfoTask = httpInfoTask;
                    httpInfoTask.execute(item.uri);
                    return;
                }
                // No pending item: the progress dialog is removed without starting any fetch.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    // Request code 50 is the return from the write-settings screen. If writing is now allowed and
    // an action is still pending, the chain continues to the storage permission; otherwise the
    // pending action is dropped.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is only used for the ACTION_MANAGE_WRITE_SETTINGS access
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestValue != -1) {
                    // OK, now request for permission
                    requestStoragePermission(permissionRequestCode, permissionRequestValue);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // True when the phone type is anything other than PHONE_TYPE_NONE; a missing TelephonyManager
    // is treated as having a radio.
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Validates before handing off: storage must be mounted, a playlist must exist, the position
    // must be valid, the item must not be a live stream, and a ringtone also needs a phone radio.
    // Each failure shows its own toast; success starts SetRingtoneService with the item, the
    // playlist folder and the sound type.
    private void setAsSound(int originalPosition, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(originalPosition)) {
                    selectedItem = playlist.getItem(originalPosition);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev904880.app1151197.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.ixlerel.dev904880.app1151197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev904880.app1151197.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    // Only the three RingtoneManager types used in this class have names; any other value throws.
    private String getRingtoneTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    // External storage counts only in the MEDIA_MOUNTED state, so a read-only mount fails this
    // test.
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    // Builds share text: the title, then album, artist and year in brackets in that order, then
    // the shareable uri, all wrapped in listening_to. Title "Intro" with artist "Band" only gives
    // Intro (Band); adding album "Live" gives Intro (Live, Band).
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String trackTitle, trackArtist, trackYear, trackAlbum;

            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                description = trackTitle;
                trackAlbum = audioItem.album;
                trackArtist = audioItem.artist;
                trackYear = audioItem.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // The bracket is added only when at least one of album, artist or year is present;
                // commas separate whichever ones exist.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += trackAlbum;
                        if (hasArtist) {
                            description += ", " + trackArtist;
                        }
                        if (hasYear) {
                            description += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        description += trackArtist;
                        if (hasYear) {
                            description += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        description += trackYear;
                    }
                    description += ")";
                }

                // The uri is appended only when the item says it may be shared.
                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // Without a title, only the URI is used. If that is empty too, the description
                // stays empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // Empty when there is nothing to describe, so the caller shares the app name instead.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    // Play hands the playlist to the service and starts its current index, previous and next go
    // through the service only when it is playing this playlist, and shuffle and repeat change
    // modes with a toast.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is requested.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // If the service plays another list, only the local index moves and the list is
                // redrawn, so no playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.PlaybackTrigger.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Expands the refresh item's action view; before the menu exists the request is stored in
    // startProgressWhenReady and shown by onCreateOptionsMenu.
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Collapses the action view if the item exists and drops any stored request either way.
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Brings the seek bar, times, title and play buttons in line with the service. If no service
    // is known or it plays another playlist, everything resets to the no-track state; otherwise
    // the bar range, position and times come from the service, the updater starts when playing,
    // and a seek listener is installed.
    private void updateServiceState() {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService == null || !isPlayingThisPlaylist()) {
                // NOT service bound or NOT playing the same playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressTimer();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // this will erase currently playing marker
                }
            } else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached, no title is recorded, or
                    // the no_track text is showing, so a status or error text already on screen is
                    // kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater, which stops reposting once
                    // playback is no longer running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Update seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here...
                    }

                    // Only user drags count. They seek the service when it plays this playlist,
                    // and the time text follows the thumb either way; the playlist check repeats
                    // here because the service may switch playlists after the listener was
                    // installed.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here...
                    }
                });

                // Update pause / play buttons
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    // Asks the playlist manager to load the saved JSON, passing the max age in milliseconds;
    // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.action.LOAD", null, this, Audioplayer_1611694469_b1c41c3d07_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", "Audioplayer_1611694469_b1c41c3d07_playlist.json");
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // The intent carries only the file name, so the playlist to save is handed over first through
    // the manager's static setLoadedPlaylist.
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.action.SAVE", null, this, Audioplayer_1611694469_b1c41c3d07_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", "Audioplayer_1611694469_b1c41c3d07_playlist.json");
        Audioplayer_1611694469_b1c41c3d07_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Shows pause only when playing and the service's list is this one; for example, a service
    // playing another list leaves play visible even with isPlaying true.
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Shuffle on tints the current icon with the accent; anything else restores the shuffle
    // drawable and the secondary tint.
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Repeat-one uses its own icon; all-tracks and off share the repeat icon and differ in tint,
    // accent for all and secondary for off.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // One Toast is created and reused, its text replaced each time, so quick taps update the same
    // toast.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // The view is looked up on first use and cached.
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    // statusText is updated even when no title view exists, so the text is still saved and
    // restored.
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    // Stops the blink and forces the time visible, but only once the time view has been found.
    private void resetProgressTimer() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();

                // Make sure it will be shown
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    // True when the bound cache service maps the path to a file that exists on disk; it touches
    // the file system, and CacheSyncTask calls it from its background thread.
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track and state.
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // When the service's list is not isEqualTo the local one, two things can happen: if it is
        // not even isSameAs the loaded list, the method returns without touching the service;
        // otherwise the playing index is carried over, using the service's own index if it still
        // points at its current item, else that item's position in the loaded list, found by item
        // and then by uri. For example, a current item that moved from index 3 to 5 is found at 5.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int playingIndex = serviceList.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingIndex = loadedPlaylist.indexOf(audioItem);
                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Always use the audio service's state
                loadedPlaylist.state = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist, in which case the loaded one is
            // simply handed over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Reconciles cache entries with files on disk and with playback, in the background. For each
    // playlist item with a cache entry: a kept entry whose file is gone loses its keep flag; a
    // DOWNLOADED entry is kept when its file exists and reset to NONE when not; QUEUED entries
    // download when auto-download is on; PLAYING or STREAMING entries that are not the service's
    // current item become STOPPED. The result tells onPostExecute whether to redraw.
    @SuppressWarnings("ForLoopReplaceableByForEach")
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audioplayer_1611694469_b1c41c3d07 player;

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread; it skips the redraw after cancellation or
            // when the list is gone.
            if (!isCancelled() && result && player.trackList != null) {
                RecyclerView.Adapter adapter = player.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean modified = false;
            // Without a bound cache service nothing is checked and false is returned.
            if (player.playlist != null && player.cacheService != null) {
                boolean cache_enabled = CacheSettings.isCacheEnabled();
                boolean download_allowed = CacheSettings.isAutoDownloadEnabled();
                if (player.audioService != null) {
                    boolean pl_match = player.playlist.isSameAs(player.audioService.getPlaylist());
                    // When the service is on another list, pl_match is false and the current item
                    // becomes AudioItem.empty(), so every PLAYING or STREAMING entry is stopped.
                    AudioItem currentItem = pl_match ? player.audioService.getCurrentItem() : AudioItem.empty();
                    int items_count = player.playlist.size();

                    for (int i = 0; i < items_count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemMatch = item.isSameAs(currentItem);
                            if (player.cacheService.containsEntry(uri)) {
                                // Clear stale cached files...
                                CacheItem cacheItem = player.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    // With caching disabled fileExists is false, so keep flags are
                                    // cleared even for files that exist.
                                    boolean fileExists = cache_enabled && player.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        player.cacheService.setKeepFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cache_enabled && player.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        player.cacheService.setKeepFlag(uri, true);
                                    } else {
                                        player.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is
                                // enabled, and never for live streams or non-downloadable items.
                                if (download_allowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        player.cacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!pl_match || !itemMatch)) {
                                    player.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING from the
                            // service's flags, or PAUSED; a stopped service leaves its entry as it
                            // is.
                            if (pl_match && itemMatch) {
                                if (player.audioService.isPlaying()) {
                                    if (player.audioService.isStreaming()) {
                                        player.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        player.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (player.audioService.isPaused()) {
                                    player.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service reference only the disk checks run; playback states are
                    // left untouched.
                    int items_count = player.playlist.size();
                    for (int i = 0; i < items_count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (player.cacheService.containsEntry(uri)) {
                                // Clear stale cached files...
                                CacheItem cacheItem = player.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    boolean fileExists = cache_enabled && player.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        player.cacheService.setKeepFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cache_enabled && player.isCachedFileAvailable(cacheItem.fileName);
                                        if (fileExists) {
                                            player.cacheService.setKeepFlag(uri, true);
                                        } else {
                                            player.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (player.playlist != null) {
                AudioCacheService service = player.cacheService;
            }
            return modified;
        }
    }

    // Updates the controls from audio service broadcasts, ignoring every action while the service
    // is not playing this playlist. STATE_CHANGED also redraws the list so the playing marker
    // moves.
    @SuppressWarnings("ConstantConditions")
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Always return if not this playlist...
            if (isPlayingThisPlaylist()) {
                if ("com.ixlerel.dev904880.app1151197.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.STATE");
                    intent.getIntExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a state name that is not a PlaybackState constant, so
                    // sender and this enum must agree.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the pause button at once, stops any blink and resets the
                        // bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            resetProgressTimer();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateServiceState();
                            updatePlayButtons(true);
                            resetProgressTimer();
                            break;

                        // Paused shows play and starts blinking the time; resetProgressTimer stops
                        // it again on Playing, Preparing or Stopped.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped resets the bar and time and blanks the title unless it already
                        // shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);

                            resetProgressTimer();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // this will alter currently playing marker
                    }
                    return;
                }

                // The seek position extra defaults to 0 when missing.
                if ("com.ixlerel.dev904880.app1151197.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixlerel.dev904880.app1151197.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    return;
                }

                // Empty text becomes no_track. A non-empty text arriving while the service is
                // stopped blanks the title, unless the title shows no_track.
                if ("com.ixlerel.dev904880.app1151197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                    return;
                }

                if ("com.ixlerel.dev904880.app1151197.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }

                // Error messages replace the title; a missing message leaves it as it is.
                if ("com.ixlerel.dev904880.app1151197.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                    return;
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev904880.app1151197.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.ixlerel.dev904880.app1151197.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    // Applies playlist manager results. A loaded or expanded list replaces the local one, keeps
    // the user's modes, is synced with the service, shown and pushed to a running service; a
    // failed load starts an expansion instead; an expansion error hides the progress.
    @SuppressWarnings("ConstantConditions")
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, so isSameAs
                // compares against the list this activity had before the load. A service with no
                // playlist also counts as running.
                boolean serviceIsRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Keep the repeat and shuffle modes the user has chosen.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // The list comes from the manager's static slot, not from the intent; a null slot
                // leaves everything unchanged.
                Playlist expandedPlaylist = Audioplayer_1611694469_b1c41c3d07_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved again right away.
                    savePlaylist();

                    // Pushed again even after syncWithServicePlaylist when the service had no
                    // playlist or the same one before the load.
                    if (serviceIsRunning) {
                        // Make sure the audio service syncs up
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }

            // No saved list to load, so it is built by expansion, with saving requested.
            if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same handling as PLAYLIST_LOADED, without saving and without the service state
            // refresh, and the refresh progress is hidden whether or not a list was delivered.
            if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Keep the repeat and shuffle modes the user has chosen.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audioplayer_1611694469_b1c41c3d07_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsRunning) {
                        // Make sure the audio service syncs up
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }

            if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name unknown to PlaylistStatus; only
                    // ERROR_EXPANDING changes the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
