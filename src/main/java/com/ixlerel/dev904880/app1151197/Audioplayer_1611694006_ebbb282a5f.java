/*
 * Shows one audio playlist as a scrolling list with a control bar (seek bar, play/pause,
 * previous/next, shuffle and repeat), and drives a bound playback service that does the actual
 * playing. The playlist is either built at once from parallel resource arrays, or loaded and
 * expanded by a separate playlist manager service that reports back through local broadcasts.
 * Those broadcast handlers replace the shared `playlist` field and hand it to the player service.
 * The screen binds to the service and registers its receivers in onStart, and releases them in
 * onStop. Long-pressing a track opens a context menu for track info, ringtone setting, sharing and
 * cache downloads, with permission requests in between.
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
 * Acts as its own click listener for the control bar buttons and as the track list adapter's click
 * and context-menu callback, so every user action arrives at a method of this class.
 */
public class Audioplayer_1611694006_ebbb282a5f extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackContextMenuListener, TrackListAdapter.TrackClickListener {
    /**
     * Context-menu action codes. Each is passed as the group id of a menu entry, while the entry's
     * item id carries the track position, so onContextItemSelected can recover both. The ringtone,
     * notification and alarm codes also serve as permission request codes.
     */
    static final int CONTEXT_MENU_RINGTONE = 1;
    static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_ALARM_SOUND = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_INFO = 6;
    static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_MENU_DOWNLOAD = 12;
    static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    static final int CONTEXT_MENU_PLAY = 14;
    static final int CONTEXT_MENU_STREAM = 15;
    static final int CONTEXT_MENU_PAUSE = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_RESET_POSITION = 18;
    static final int CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * Ids for the managed dialogs opened with showDialog. They have their own namespace, so
     * sharing the value 2 with a context-menu code does not clash.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;
    /**
     * Resolved once in onCreate. It is used only to build the fallback share text that names the
     * app.
     */
    int appNameId = -1;

    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable hands
     * it the activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1611694006_ebbb282a5f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Also feeds getEventName, which lowercases this string to build the event name.
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // onCreate dereferences the recycler view from this layout without a null check, so the
        // layout must contain R.id.recycler as well as the music control stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Context-menu action waiting on a permission or on the system settings screen. -1 means
     * nothing is pending. The callbacks that end each flow reset both fields.
     */
    private int permissionRequestCode = -1;
    /**
     * Track position that goes with the pending action, kept here because the permission result
     * and the settings result arrive in later callbacks that carry no position.
     */
    private int permissionRequestArg = -1;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated taps replace the shown text instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Starting colour only. applyToolbarColors overwrites it from the toolbar theme or from the
     * swatch text colour before the controls are tinted.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background colour for the control bar, taken from the toolbar swatch when one is reported.
     */
    private int toolbarSwatch;

    /**
     * Background pass that brings the cache service's entries for this playlist in line with the
     * files on disk and with the player's current state. The `activity` field must be set before
     * execute, because doInBackground dereferences it at once. The boolean result tells
     * onPostExecute whether any entry changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1611694006_ebbb282a5f activity;

        @Override
        protected Boolean doInBackground(Void... v) {
            // Set whenever an entry's state or keep flag is written, so the list is redrawn only
            // when something visible may have changed.
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With no player service bound, only keep flags and downloaded state are checked.
                // No entry can be marked playing because there is no player to ask.
                if (activity.audioService == null) {
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.audioCacheService.containsEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A kept entry stays kept only while caching is on and its file
                            // exists. For example, turning caching off clears the keep flag of
                            // every kept entry on the next pass.
                            if (cacheItem.keep) {
                                boolean valid = cacheEnabled && activity.isCached(cacheItem.fileName);
                                if (!valid) {
                                    activity.audioCacheService.setKeepFlag(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = cacheEnabled && activity.isCached(cacheItem.fileName);
                                if (valid) {
                                    activity.audioCacheService.setKeepFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // The service's current item is meaningful only when it is playing this same
                    // playlist. Otherwise the empty item is used, so isCurrent is false for every
                    // track.
                    final boolean isPlaylistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = AudioItem.empty();

                    if (isPlaylistSame) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.keep) {
                                boolean valid = cacheEnabled && activity.isCached(cacheItem.fileName);
                                if (!valid) {
                                    activity.audioCacheService.setKeepFlag(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = cacheEnabled && activity.isCached(cacheItem.fileName);
                                if (valid) {
                                    activity.audioCacheService.setKeepFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are only pushed to download when auto download is enabled,
                            // and only for cacheable items that are not live streams.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrent || !isPlaylistSame) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // This runs whether or not the track had a cache entry. The current track
                        // is marked STREAMING or PLAYING while the service plays, or PAUSED while
                        // it is paused. A stopped service leaves the state as it was.
                        if (isCurrent && isPlaylistSame) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // Runs on the UI thread. A cancelled task, or one that changed nothing, does not
            // redraw. Otherwise the whole adapter is notified because any row's cache state may
            // have changed.
            if (!isCancelled() && dirty && activity.rowList != null) {
                final RecyclerView.Adapter a = activity.rowList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private boolean retainingConfig;
    /**
     * All three receivers are registered through this in-process manager, so only broadcasts sent
     * through the local manager in this app reach them.
     */
    private LocalBroadcastManager localBroadcast;

    //UI
    protected RecyclerView rowList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog to fill the sections.
     * onSaveInstanceState also reads it to capture the scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open. It is saved with the instance state, and the
     * dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The track info dialog's text fields. onPrepareDialog shows each one in its section, and
     * hides the section when the field is null or empty. They are saved and restored with the
     * instance state.
     */
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress. It is parcelled into the saved state, so a recreated
     * screen knows a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    Cancelable trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup came back empty. isNewTrackInfo returns
     * false for it, so the same stream is not fetched again. It is volatile so that writes are
     * visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * True only for expandable playlists. onCreateOptionsMenu keeps the refresh item only when
     * this is set.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and the playlist are both ready. onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * These flags gate the matching context-menu entries and their handlers. They are all true
     * here.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Mirrors the title text currently shown. Several handlers compare it with the "no track"
     * string to decide whether to blank the title, and it is saved with the instance state.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it from lookup callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private Playlist playlist;
    private CacheCallbacks serviceHandle;
    private PlaylistCacheTask playlistCacheTask;

    //Playback
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent. -1 means none. It is consumed once a playlist
     * and a service are both available.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Once the player service connects, this reconciles the two playlists, resumes the
     * paused-blink, starts any requested auto-play and redraws the mode icons.
     */
    final private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            // The service is reached through a reference held by the binder, and the reference can
            // be empty. That is why the code below checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // If the service is paused on this playlist, the time display blinks, just as it does
            // after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both hold the same playlist, the screen adopts the service's instance,
                    // so current index, order and state follow what is actually playing, and the
                    // adapter is switched to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        //Same playlist. Use the service's instance
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final TrackListAdapter adapter = (TrackListAdapter) rowList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play waits until this point so the playlist has been reconciled first. A
                // track requested by the intent takes priority over the pending request for track
                // 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn after connecting because, when no saved preference exists, the modes can
            // fall back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service connection and opens its data files.
     */
    final private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, and then this screen's own cache file is
            // merged into it, so entries from both are present.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audioplayer_1611694006_ebbb282a5f_cache.dat");
        }

        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, which makes a paused
     * position blink. stopBlink leaves the label visible.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, updating the seek bar and the elapsed time.
     * A position of -1 shows "0:00". When playback is no longer running the ticker does not
     * reschedule itself, so the polling stops.
     */
    private Runnable seekTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekTicker, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered, since onStart uses it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1611694006_ebbb282a5f_activity_title);

        // The control bar is a stub inflated from a separate layout. Passing NO_ID keeps the
        // inflated root's own id instead of giving it the stub's id. If inflation returns nothing,
        // the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills,
        // so each is looked up only if still null. All the control buttons route to onClick, which
        // dispatches by view id.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        rowList = (RecyclerView)findViewById(R.id.recycler);
        rowList.setHasFixedSize(true);        
        layoutManager = new LinearLayoutManager(this);
        rowList.setLayoutManager(layoutManager);
        // -1 marks the app name id as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppStrings.getAppNameId(this);
        }

        boolean needShowInfo = false;
        // Restores the track info fields and the refresh state. needShowInfo becomes true if the
        // dialog was open or a lookup was running. That forces the playlist below to reload at
        // once instead of reusing a cached file.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState exactly, or the
            // failed-stream marker is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needShowInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            needShowInfo = needShowInfo || showingTrackInfo;
        }

        Intent intent = getIntent();
        // A recreated screen reads no launch extras, so a requested track is not started a second
        // time.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. Any other value is played once the player service
            // connects. A recreated screen has played it already and reads it no more.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Three paths. If the manager is idle and the playlist is expandable, the cached file is
        // loaded. If the manager is idle and the playlist is not expandable, the playlist is built
        // directly from resources. If the manager is already loading, only the flags are set and
        // the spinner is shown.
        if (!Audioplayer_1611694006_ebbb282a5f_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1611694006_ebbb282a5f_track_types, R.array.Audioplayer_1611694006_ebbb282a5f_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Maximum age of the cached playlist file. 86,400,000 ms = 24 × 60 × 60 × 1000,
                // which is one day. Zero forces a fresh load when the info dialog has to come
                // back.
                long maxAge = (needShowInfo ? 0L : 86400000L);
                loadPlaylistFile(maxAge);
            } else {
                // The four resource arrays are parallel: file, title, description and type at the
                // same index describe one track.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.filePath = "Audioplayer_1611694006_ebbb282a5f/playlist_1";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Audioplayer_1611694006_ebbb282a5f_track_files, R.array.Audioplayer_1611694006_ebbb282a5f_track_titles, R.array.Audioplayer_1611694006_ebbb282a5f_track_descriptions, R.array.Audioplayer_1611694006_ebbb282a5f_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                // Saved shuffle and repeat modes are applied before build, so the new playlist
                // starts in the user's last mode.
                withResources.playlistMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A recreated screen already restored these flags from the bundle. Only a fresh start
            // recomputes them from the resources.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1611694006_ebbb282a5f_track_types, R.array.Audioplayer_1611694006_ebbb282a5f_track_files);
            }
            // An expansion in progress will send PLAYLIST_EXPANDED, which stops this spinner.
            if (Audioplayer_1611694006_ebbb282a5f_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 asks for the colours to come from the toolbar theme, because no swatch is known yet.
        applyToolbarColors(-1);
    }

    /**
     * A textColor of -1 means the primary colour is read from the toolbar theme's text colour. The
     * accent colour is then derived from the theme's secondary text colour. Play, pause, previous,
     * next and the time and title texts get the primary colour. Shuffle and repeat get the accent
     * colour, which is also their look when off.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, styleResId));
            }
        } else {
            primaryColor = textColor;
        }

        // If the theme has no toolbar style, the accent colour stays equal to the primary colour.
        accentColor = primaryColor;

        int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, styleResId), primaryColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleBgColor, int textColor) {
        // A title background of -1 means no swatch colour, so the control bar keeps its existing
        // background and only the text colours change.
        if (titleBgColor != -1) {
            toolbarSwatch = titleBgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(textColor);
        // The colours above show both modes as off, so the active ones are shown again.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static String getEventName() {
        // Lowercases the activity type, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already in flight, or one already completed, is not
        // repeated. BIND_AUTO_CREATE starts the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.ixlerel.dev904880.app1151197.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", 0);
            bindService(
                    playerIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // each one and sets it back to null, so every start/stop cycle registers and unregisters
        // once.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.broadcast.STATE_CHANGED");
            iFilter.addAction("com.ixlerel.dev904880.app1151197.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.ixlerel.dev904880.app1151197.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.ixlerel.dev904880.app1151197.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.ixlerel.dev904880.app1151197.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter rFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.SetRingtoneService.RINGTONE_SET");
            rFilter.addAction("com.ixlerel.dev904880.app1151197.SetRingtoneService.ERROR");
            rFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, rFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter pFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pFilter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pFilter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pFilter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pFilter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.broadcast.ERROR");
            pFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, pFilter);
            }
        }
        // Called before the service connects. With audioService still null this shows the disabled
        // "no track" state, and onServiceConnected calls it again afterwards.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expandable playlist is re-read according to the
        // manager's status. EXPANDED triggers a fresh expansion, and SAVED reloads the file if it
        // is under a day old.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audioplayer_1611694006_ebbb282a5f_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved here, and restoreListScroll reads it back when the adapter
        // is next filled.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved here only while the manager is not already saving or expanding,
        // which would otherwise overlap with another write of the same file.
        if (playlistExpandable && !Audioplayer_1611694006_ebbb282a5f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Only the player connection is unbound here. Both flags are cleared so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes refreshPlaybackUi and setTrackTitle look the views up again. The
        // null title view also lets the next refresh replace the title with the service's
        // now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
        // The blink of a paused track starts again when the service reconnects.
        stopBlink();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not show a dialog on a destroyed
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is captured only while
     * the info dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager is given an empty playlist that carries only metadata (file path, source, modes
     * and owning class) and the ids of the four resource arrays. It expands the tracks, saves the
     * file, and replies with PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1611694006_ebbb282a5f_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.filePath = "Audioplayer_1611694006_ebbb282a5f/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The playlist is handed over through a static setter before the service starts, so it is
        // in place when the EXPAND action runs.
        Audioplayer_1611694006_ebbb282a5f_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611694006_ebbb282a5f_track_files);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611694006_ebbb282a5f_track_titles);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611694006_ebbb282a5f_track_descriptions);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611694006_ebbb282a5f_track_types);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", "Audioplayer_1611694006_ebbb282a5f_playlist.json");
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    //Playlist

    private void refreshPlaylistAdapter() {
        if (rowList == null) {
            return;
        }
        final RecyclerView.Adapter a = rowList.getAdapter();
        if (a == null) {
            rowList.setAdapter(
                    new TrackListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1611694006_ebbb282a5f));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) rowList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean inSameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !inSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean inSameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !inSameList)) {
                    playTrack(0);
                }
            } else {
                // With no request pending there is nothing to start or clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist's current index is set even if the service is missing. Playback starts only
     * when both the adapter item and the service exist: the service gets the playlist with start
     * position 0 and auto-resume off, and then a play action for the index. The screen binds if it
     * is not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final TrackListAdapter adapter = (TrackListAdapter) rowList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.TRACK_INDEX", position);
            startService(playIntent);
            // A null title view lets refreshPlaybackUi show the new track's now-playing text
            // instead of keeping the old title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences preferences() {
        // A named preferences file, separate from getPreferences, that holds the shuffle and
        // repeat modes under the keys read by getSavedRepeatMode and getSavedShuffleMode.
        return getSharedPreferences("com.ixlerel.dev904880.app1151197.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, this playlist and the icon. It
     * then stores the mode with a synchronous commit and shows the message if one is given.
     * Callers pass null to skip the toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = preferences();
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

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, and shuffles when the
     * mode is SHUFFLE. It then redraws the icon, stores the mode and shows the optional message.
     * Turning shuffle off only changes the mode field; no reordering is done here.
     */
    private void applyShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports an order
                // different from this screen's playlist, which was already shuffled just above.
                boolean notSame = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (notSame) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = preferences();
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

    /**
     * The stored preference wins. Because the read falls back to OFF when nothing is stored, the
     * playlist and service fallbacks below apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode saved = getSavedRepeatMode();
        if (saved == null) {
            if (playlist != null) {
                saved = playlist.repeatMode;
            } else if (audioService != null) {
                saved = audioService.getRepeatMode();
            } else {
                saved = Playlist.RepeatMode.OFF;
            }
        }
        return saved;
    }

    /**
     * Same order as getRepeatMode: stored preference, then this playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode saved = getSavedShuffleMode();
        if (saved == null) {
            if (playlist != null) {
                saved = playlist.playlistMode;
            } else if (audioService != null) {
                saved = audioService.getPlaylistMode();
            } else {
                saved = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return saved;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode saved = null;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant, for
            // example after a mode is renamed.
            saved = Playlist.RepeatMode.valueOf(modeName);
        }
        return saved;
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode saved = null;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            saved = Playlist.PlaylistMode.valueOf(modeName);
        }
        return saved;
    }

    private void restoreListScroll() {
        // Uses the activity's private preferences, not the file from preferences(). The key must
        // match the one saveListState writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, which is returned for an empty or
            // unlaid list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either forced onto the toolbar with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If a spinner was requested before
        // the menu existed, it starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes. Any shuffle mode other than
        // SEQUENTIAL checks "on". Any repeat mode other than the two named below checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                MenuItem modeItem = sub.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first because expansion replaces the list contents.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text is built in order: the service's now-playing text (the "no track"
                // placeholder is skipped) plus a shareable URI; otherwise this playlist's current
                // item; otherwise the app name. For example, now-playing "Song" and URI u give the
                // listening-to text for "Song", a space, then u.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String output;
                if (text.length() == 0) {
                    String appName = AppStrings.getAppName(this, appNameId);
                    output = getString(R.string.listening_to, appName);
                } else {
                    output = text;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, output);
                startActivity(sendIntent);
                break;
        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            // handled is false, so after the mode is applied the selection also reaches the
            // superclass handler.
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_all:
            // Repeat changes need a playlist. Without one the selection is passed to the
            // superclass.
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            break;
        default:
            handled = false;
            break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Context Menu

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing. Otherwise the result is the playlist's isSameAs check
        // against the service's playlist.
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean result = playlist.isSameAs(servicePlaylist);
            return result;
        }
        return false;
    }

    @Override
    public final void showContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position, so no menu entries appear for it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio, as reported by
        // hasTelephony.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track position that showContextMenu stored. An id of -1 is not a
        // track entry and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_INFO:
                // This stores the track and opens the progress dialog. The lookup itself starts in
                // onPrepareDialog when that dialog is prepared.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                // Two-step permission chain. System write-settings access comes first, through the
                // settings screen and onActivityResult. Storage permission comes next, and
                // setRingtoneFor runs once both are granted.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (showShareOption) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {

                            String output;
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                String appName = AppStrings.getAppName(this, appNameId);
                                output = getString(R.string.listening_to, appName);
                            } else {
                                output = text;
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, output);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_STREAM:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE: {
                boolean isPlaying = false;
                if (audioService != null && playlist != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing. Otherwise they do nothing.
                    isPlaying = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);
                }
                if (isPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                boolean isPlaying = false;
                if (audioService != null && playlist != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaying = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);
                }
                if (isPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Only downloadable, non-live items qualify. A play intent for the track is wrapped in
            // a PendingIntent, together with another PendingIntent that reloads the playlist file,
            // so the cache service can start playback when the download finishes.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Separate request codes keep the two PendingIntents distinct, because
                        // getService can hand back an existing PendingIntent when the request code
                        // and intent match.
                        int requestCode = RequestCodes.next();
                        final Playlist thePlaylist = playlist;
                        final String trackTitle = item.title;
                        Intent playIntent = new Intent("com.ixlerel.dev904880.app1151197.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1611694006_ebbb282a5f_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audioplayer_1611694006_ebbb282a5f_PlaylistManager.createLoadIntent(this, "Audioplayer_1611694006_ebbb282a5f_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise an
                            // explicit DOWNLOAD intent with autoplay starts the service, which
                            // runs the same request.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, autoPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev904880.app1151197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY_INTENT", autoPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev904880.app1151197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // For the track that is playing now, playback also seeks to 0. For any other
                    // track only the stored progress is reset, and only when the cache service is
                    // bound. The list is redrawn only if a reset happened.
                    if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        //restart track
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter a = rowList.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_CACHE: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // As with downloads, a direct call is used when bound, and an explicit
                        // DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev904880.app1151197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the pending action first, because the rationale dialog and the system permission
     * prompt both return in later callbacks. When permission is already granted the action runs at
     * once and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int option) {
        permissionRequestCode = requestCode;
        permissionRequestArg = option;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read instead of the argument because this
                                        // listener runs after the dialog is answered. The result
                                        // arrives in onRequestPermissionsResult with this code.
                                        ActivityCompat.requestPermissions(Audioplayer_1611694006_ebbb282a5f.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtoneFor(option, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtoneFor(option, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtoneFor(option, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart with its which argument.
     * Dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the context-menu codes, so each maps directly to a ringtone type.
        // An empty grantResults array, as for an interrupted request, counts as denied. The
        // pending fields are cleared in every case, including codes passed to the superclass.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Request code that marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Opens the system screen where the user grants this package permission to modify system
     * settings. onActivityResult continues the chain when the user returns.
     */
    private void requestWriteSettings(int requestCode, int option) {
        permissionRequestCode = requestCode;
        permissionRequestArg = option;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                myIntent.setData(Uri.parse("package:com.ixlerel.dev904880.app1151197"));
                                startActivityForResult(myIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (M) onward, changing system settings needs an explicit user grant.
        // Earlier versions grant it with the install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        } else {
            return true;
        }
    }

    //Dialogs

    void showTrackInfoDialog(final AudioItem item, final AudioLoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    // The empty result is compared by identity with the shared empty instance that
                    // the loader reports.
                    if (result == null || result == AudioLoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String br = System.getProperty("line.separator");
                        final int n = result.getSongTitle().length();
                        if (n > 0) {
                            trackInfoTitle = item.title + br + br + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the "online" text. The listener counts and
                        // bitrate are formatted into their own lines with the platform line
                        // separator.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + br
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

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

    /**
     * Hides the progress of the lookup.
     */
    void hideTrackInfoProgress() {
        removeDialog(DLG_GETTING_TRACK_INFO);
    }

    /**
     * False for a null URI or for the stream recorded as the last failure. For example, after one
     * empty lookup of stream X, asking again for X shows the dialog without fetching.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog, and
        // onPrepareDialog refreshes them on each show. Both the OK and cancel listeners clear
        // showingTrackInfo, so a closed dialog is not restored after recreation.
        Dialog dialog;
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }
        };

        switch (id) {
            case DLG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;

            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, so its callback never opens the
                // info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section's heading, underline and text are shown only when the
        // matching field is non-empty, and hidden otherwise. For the progress dialog, this is
        // where the info lookup actually starts.
        super.onPrepareDialog(id, dialog);
        TextView tv;
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the "track has no title" text instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out. Scrolling
                        // before layout could leave the saved offset unapplied.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Live streams get a metadata lookup unless the same stream failed last time. An
                // empty result records the URI so the next request skips the fetch.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackInfoItem = item;
                        AudioLoader.AudioLoadListener callbacks = new AudioLoader.AudioLoadListener() {
                            @Override
                            public void onAudioLoaded(AudioLoadResult result) {
                                if (result == null || result == AudioLoadResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfoDialog(item, result);
                            }
                        };
                        AudioLoader task = new AudioLoader(callbacks);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, AudioLoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    LoadListener callbacks = new LoadListener() {
                        @Override
                        public void onTrackInfoLoaded(final TrackInfo result) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        // The track title and description share the title field,
                                        // separated by a blank line. The description field is
                                        // cleared so that section is hidden.
                                        trackInfoTitle = result.title + "\n\n" + result.description;
                                        trackInfoArtist = result.artist;
                                        trackInfoAlbum = result.album;
                                        trackInfoYear = result.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled tracks are read from a file descriptor in the app's assets, with the
                    // playlist folder prefixed. For example, folder "music" and URI "a.mp3" open
                    // "music/a.mp3". Other tracks are looked up from their URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is just
                // removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the chain continues to the storage permission only
        // if access is now granted and a pending action is still recorded. Otherwise the pending
        // action is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                        requestStoragePermission(permissionRequestCode, permissionRequestArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Ringtone

    private boolean hasTelephony() {
        final TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneManager == null) {
            return true;
        }
        int phoneType = telephoneManager.getPhoneType();
        boolean voice = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        return voice;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for ringtones. Each failure shows a toast naming the sound type. The
     * actual setting is done by SetRingtoneService, which is given the item, its folder and the
     * type.
     */
    private void setRingtoneFor(int position, int type) {
        final boolean mounted = isStorageMounted();
        if (!mounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                boolean hasTelephony = hasTelephony();
                if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev904880.app1151197.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev904880.app1151197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev904880.app1151197.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    // Builds the share text: title with any artist, album and year in parentheses, followed by the uri
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses, separated by commas. For example, title "Song",
                // artist "A", no album and year "1999" give "Song (A, 1999)", and only a year
                // gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A shareable URI is appended after a space. Without a title the URI alone is
                // used, and with neither the text stays empty.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Empty when there is nothing to describe, so the caller shares the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    //UI events

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Play starts the playlist's current index, or 0 when there is no
        // playlist. Previous and next go to the service only when it plays this playlist;
        // otherwise they just move this playlist's cursor and redraw the list.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter a = rowList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.PlaybackTrigger.MANUAL);
                final RecyclerView.Adapter a = rowList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and a toast
            // names the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists the
     * request is only recorded, and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call. When the service is absent or plays another playlist,
     * the bar is disabled and reset to "no track". Otherwise the bar, times and title follow the
     * service, the ticker starts if playing, and a new seek listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                final RecyclerView.Adapter a = rowList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached title view or the current
                    // text is missing or the "no track" placeholder, so a message already shown is
                    // kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    // Only drags by the user seek, and only on this screen's playlist. Changes
                    // made by code update nothing here.
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no file younger
     * than the given age exists. That second reply triggers an expansion.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.action.LOAD", null, this, Audioplayer_1611694006_ebbb282a5f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", "Audioplayer_1611694006_ebbb282a5f_playlist.json");
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.action.SAVE", null, this, Audioplayer_1611694006_ebbb282a5f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", "Audioplayer_1611694006_ebbb282a5f_playlist.json");
        // The playlist is handed over through the static setter before the SAVE action starts, so
        // the service saves this instance.
        Audioplayer_1611694006_ebbb282a5f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while the service plays this playlist. In every other case play is
        // shown, so exactly one of the two buttons is visible whenever both exist.
        boolean playingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View references are looked up lazily and cached. onStop clears the seek bar and title view
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * On is drawn in the primary colour and off in the accent colour. The shuffle case keeps
     * whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        final ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one uses its own drawable. Repeat-all uses the plain repeat drawable in the primary
     * colour, and the later filter call replaces the earlier one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored. The toast is created once and then only given new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Both time setters look the view up on first use and do nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state and later
        // comparisons still see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns early when the time label has not been looked up yet. Otherwise it stops the
     * blinking and leaves the label visible.
     */
    private void stopBlink() {
        if (blinkTask == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        blinkTask.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * True only if the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it.
     */
    private boolean isCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist loaded) {
        // If the service plays an unrelated playlist, nothing is handed over. If its playlist
        // differs from this screen's but is the same list as the loaded one, the service's current
        // track is located in the loaded copy, first by its index, then by the item, then by the
        // URI. The playback state is then copied over.
        if (audioService != null && loaded != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                loaded.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    //Broadcast receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this screen's playlist. After any state
     * change the list is redrawn, so row states match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev904880.app1151197.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked, unless it is already the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter a = rowList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev904880.app1151197.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev904880.app1151197.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev904880.app1151197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. While the service is stopped, new
                // text is blanked unless the placeholder is already showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev904880.app1151197.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlerel.dev904880.app1151197.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev904880.app1151197.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces this screen's playlist
     * and keeps the saved modes. A missing file starts an expansion. Only an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true if the service has no playlist
                // or already holds this screen's old playlist, so it can be given the new one
                // below.
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist pList = Audioplayer_1611694006_ebbb282a5f_PlaylistManager.getCurrentPlaylist();
                if (pList != null) {
                    playlist = pList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again right away. The expanded branch skips
                    // this because the expansion was requested with save-after-expanding.
                    savePlaylistFile();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist pList = Audioplayer_1611694006_ebbb282a5f_PlaylistManager.getCurrentPlaylist();
                if (pList != null) {
                    playlist = pList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws if the status names no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body, so the base class's handling is not run when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
