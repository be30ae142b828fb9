/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and mirrors the service's state in the seek bar, time labels, title and
 * play/pause buttons. onCreate either builds the playlist straight from string-array resources or
 * asks the playlist manager service to load or expand a saved JSON copy; the result comes back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers three
 * local receivers, and onStop saves the playlist, unbinds and unregisters them, so each start/stop
 * pair registers once. Shuffle and repeat modes persist in shared preferences and are pushed to
 * both the activity's playlist and the service's copy. A per-track context menu offers track info
 * dialogs, sharing, cache actions and setting a track as ringtone, notification or alarm sound
 * after the needed permissions are granted.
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
 * Receives control-button clicks through View.OnClickListener, and row taps and context-menu
 * requests from TrackListAdapter through its two listener interfaces.
 */
public class Audioplayer_1611694681_b56d26d79d extends AndromoActivity
    implements
        View.OnClickListener,
        TrackListAdapter.TrackContextMenuListener,
        TrackListAdapter.TrackClickListener
{

    private static boolean sFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
        // The parent is judged reachable by the shared checker for the "material" key.
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Minus one means the app name resource id has not been looked up yet; onCreate fills it once
	 * and the share actions use it to build fallback text.
	 */
	int appNameId = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A running cache sync task; onStop cancels it and drops the reference so it cannot outlive
     * the screen's visible period.
     */
    private CacheSyncTask playlistRefreshTask;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection; while it is null, the download and delete actions fall back
     * to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * True when the track resources contain entries that must be expanded by the playlist manager;
     * it is kept in the instance bundle and decides whether onStop saves and onRestart reloads the
     * playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, track 0 is played as soon as both the service and a playlist are available;
     * onCreate clears it.
     */
    private boolean pendingAutoPlay;

	// media service
	private AudioService audioService;
	/**
	 * serviceBound and bindingInProgress together stop onStart from issuing a second bindService
	 * while one is outstanding; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

    /**
     * Only cleared here, when the cache service disconnects.
     */
    private CacheCallbacks serviceHandle;

    /**
     * Toolbar swatch colour last received; it tints the music controls background.
     */
    private int swatchColor;

    //UI elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no_track
     * string to decide whether a new title may overwrite it.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The activity's own playlist; it can be replaced by the service's copy on connect or by the
     * playlist manager's copy after a load or expand.
     */
    private Playlist playlist;

    /**
     * Null until the options menu exists with a refresh entry; showRefreshAction uses
     * startProgressWhenReady to defer the progress view until then.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh entry in the menu; startProgressWhenReady asks
     * onCreateOptionsMenu to start the refresh progress once the item exists. Both survive
     * recreation through the bundle.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * These flags gate which entries the track context menu offers and whether the share option
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * A single reused toast, so quick mode changes replace the visible text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Defaults used until applyToolbarColors derives the accent and secondary tints from the theme
     * or the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Created with the thread that constructs the activity, so runnables posted from lookup
	 * callbacks run on that thread's looper, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Flipped on every blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Default display rotation captured at creation; stays at minus one when no display is
     * returned.
     */
    private int lastRotation = -1;

    /**
     * The ringtone request group (ringtone, notification or alarm) and the track position, held
     * across the permission dialog, the system permission prompt and the write-settings screen;
     * minus one means nothing pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * PLAYLIST_FILE is the name the playlist manager loads from and saves to; PLAYLIST_ID is the
     * expander's file path that identifies this playlist.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1611694681_b56d26d79d_playlist.json";
    private static final String PLAYLIST_ID = "Audioplayer_1611694681_b56d26d79d/playlist_4";
    /**
     * Used to build the package URI for the write-settings screen.
     */
    private static final String PACKAGE_NAME = "com.ixlerel.dev904880.app1151197";

    /**
     * Reported as the activity type for analytics and lowered into the event name.
     */
    private static final String ACTIVITY_TYPE = "Audio";

    //on track loaded event to auto-start playback
    private int autoPlayTrackIndex = -1;

    /**
     * Shared-preferences file holding the shuffle and repeat modes; the list scroll position lives
     * in the activity's default preferences instead.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev904880.app1151197.AudioActivity";

	//constants
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Keys for the track info dialog state written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Preference keys whose values are the enum constant names of the playlist and repeat modes.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Context-menu group ids for per-track cache and playback actions, handled in
     * onContextItemSelected; the item id of each entry carries the track position.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_TRACK = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK = 19;

    /**
     * Context-menu group ids that also serve as permission request codes and as values of
     * pendingPermissionRequest, so a permission result maps back to the ringtone type asked for.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;

    /**
     * Vertical scroll of the track info dialog; saved on rotation, applied after the dialog lays
     * out, and reset to zero whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Group ids for the track info and share entries; they must stay distinct from the other group
     * ids because onContextItemSelected switches on the group alone.
     */
    private static final int TRACK_INFO_TRACK_INFORMATION = 6;
    private static final int TRACK_INFO_SHARE = 4;

    /**
     * Player type sent with every start and play intent to the audio service.
     */
    private static final int PLAYER_TYPE_STREAM = 0;


    /**
     * A colour of minus one means no swatch was extracted, so the controls background stays as
     * laid out; the text colour is still forwarded, and minus one there makes applyToolbarColors
     * use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
        // The colours above show both modes as off, so the active ones are shown again.
        updateModeIcons();
    }

    /**
     * Lower-cases the activity type and appends a suffix, for example "Audio" becomes
     * "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1611694681_b56d26d79d_activity_title);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the music_controls stub, the recycler view and the
        // content ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// Local broadcasts stay inside this app's process; this manager is used for every receiver
		// registration and unregistration here.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1611694681_b56d26d79d_activity_title);

		// The controls bar is a ViewStub; it is inflated once with the music_controls layout, and
		// hidden if inflation gives no view.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id declared in its own layout
			// instead of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View includedLayout = viewStub.inflate();
			if (includedLayout == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields so updateControls can toggle their
		// visibility without repeated lookups.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

    	ImageButton button;

    	button = (ImageButton) findViewById(R.id.prev);
    	if (button != null)
    		button.setOnClickListener(this);

    	button = (ImageButton) findViewById(R.id.next);
    	if (button != null)
    		button.setOnClickListener(this);

    	button = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (button != null)
    	    button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
    		button.setOnClickListener(this);

        boolean showTrackInfo = false;

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// which lets it skip relayout of the list container.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        // Setup manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the field keeps its value while the instance lives.
        if (appNameId == -1)
			appNameId = AppStrings.getAppNameId(this);

        // On recreation the track info dialog state is restored; a saved pendingItem means a
        // lookup was in progress, so the dialog flow is resumed as if showing info.
        if (bundle != null) {
        	//restore UI here
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            showTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString(LAST_BAD_7_HTML);
            pendingItem = bundle.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                showTrackInfo = true;
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            // These flags restore the refresh-action state so the refresh entry and its progress
            // reappear after rotation.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play index is read only on a fresh launch, not on recreation, so rotating the
        // screen does not restart the requested track.
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the playlist manager holds no current playlist, an expandable playlist is loaded
        // from the saved file asynchronously, while a plain one is built at once from the four
        // string arrays.
        if (!Audioplayer_1611694681_b56d26d79d_PlaylistManager.hasCurrentPlaylist(this)) {
            boolean foundAutoExpandTracks = Playlist.isExpandable(this,
                R.array.Audioplayer_1611694681_b56d26d79d_track_types,
                R.array.Audioplayer_1611694681_b56d26d79d_track_files);
            playlistIsExpandable = foundAutoExpandTracks;
            if (foundAutoExpandTracks) {
                needRefreshAction = true;
                // 24 × 3600 × 1000 = 86,400,000 ms, one day, sent as the maximum age of the saved
                // file; zero is sent instead while the track info dialog is shown or pending.
                long expireMillis = 24L * 3600L * 1000L;
                if (showingTrackInfo || showTrackInfo)
                    expireMillis = 0L;
                loadPlaylist(expireMillis);
            } else {
                // Builds the playlist synchronously from the file, title, description and type
                // arrays, tagging it with this class name and the persisted modes, then shows it
                // in the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.filePath = PLAYLIST_ID;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audioplayer_1611694681_b56d26d79d_track_files,
                        R.array.Audioplayer_1611694681_b56d26d79d_track_titles,
                        R.array.Audioplayer_1611694681_b56d26d79d_track_descriptions,
                        R.array.Audioplayer_1611694681_b56d26d79d_track_types
                        );
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playlistMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // The manager already has a playlist; this branch does not set the playlist field,
            // which is filled when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives. On a
            // fresh launch the expandable flag is recomputed; on recreation it came from the
            // bundle.
            if (bundle == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1611694681_b56d26d79d_track_types,
                    R.array.Audioplayer_1611694681_b56d26d79d_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion still running keeps the refresh progress visible.
            if (Audioplayer_1611694681_b56d26d79d_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		//Set the volume control stream type to STREAM_MUSIC.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a content ad into the container from the layout.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
        
        // Remember the default display's rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        
        // Applies theme colours now; a later swatch callback may replace them.
        applyToolbarColors(-1);
	}

    /**
     * With minus one the accent comes from the toolbar theme's text colour, otherwise from the
     * given colour; the secondary colour is derived from the theme using that accent. Play, pause,
     * previous, next, title and times take the accent, while shuffle and repeat take the secondary
     * tint, the look of an inactive mode, which is why callers refresh the mode icons afterwards.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == -1) {
            final int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr));
        } else {
            accentColor = textColor;
        }

        secondaryColor = accentColor;

        final int altThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (altThemeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, altThemeAttr), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(accentColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(accentColor);

    }

	@Override
	public void onStart()
	{
		super.onStart();

        // Re-read on every start so a preference change made while stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE starts the service if needed; the START action and stream
		// player type travel with the bind intent. Binding is skipped when already bound or a bind
		// is already in flight.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.ixlerel.dev904880.app1151197.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null; onStop unregisters and nulls them,
		// so a start/stop cycle registers exactly once.
		if (audioServiceReceiver == null) {
			//Set up a receiver to receive playback state changes from the service.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev904880.app1151197.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev904880.app1151197.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev904880.app1151197.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev904880.app1151197.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

        // Results of setting a ringtone from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            //Set up a receiver to receive results of ringtones set from the service.
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlerel.dev904880.app1151197.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager
        // service.
        if (playlistManagerReceiver == null) {
            //Set up a receiver to receive playlist changes from the playlist manager.
            IntentFilter playlistManagerFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

		//Update the UI from the service.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

            // Only expandable playlists are refreshed on return: an expanded playlist is expanded
            // again, and a saved one is reloaded if the file is at most 86,400,000 ms (one day)
            // old.
            if (playlistIsExpandable) {
                AdHelper.reload();
                PlaylistStatus playlistStatus = Audioplayer_1611694681_b56d26d79d_PlaylistManager.readStatus(this);
                if (playlistStatus == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onPause()
	{
		super.onPause();

        // Remembers the first fully visible row so the list reopens at the same place.
        saveListPosition();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it when the activity
		// is being recreated for a configuration change.
		isRetainingConfig = false;
	}

    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onStop()
	{
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // file operations on the same playlist do not overlap.
        if (playlistIsExpandable) {
            if (!Audioplayer_1611694681_b56d26d79d_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (playlistRefreshTask != null) {
            playlistRefreshTask.cancel(true);
            playlistRefreshTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again; audioService itself is kept
        // until onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // All three receivers are unregistered so no broadcast reaches a stopped screen; their
        // fields are nulled so onStart recreates them.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views forces fresh lookups the next time the UI is updated.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
        // The blink of a paused track starts again when the service reconnects.
        showTitleBlink();
	}

	@Override
	public void onDestroy() {

		// Cancels any running track info lookup and drops the pending item before the activity
		// goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	private boolean isRetainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		isRetainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The pending item is only written when a lookup is running; onCreate treats its presence
		// as a request to resume the info flow.
		if (pendingItem != null)
			bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
		bundle.putString(LAST_BAD_7_HTML, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog so rotation keeps the reader's place in a
		// long description.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Connection to the audio service: on connect it takes the service instance, refreshes the UI,
	 * restarts the blink if this playlist is paused, reconciles playlists and runs any pending
	 * auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// called when we establish connection to service
		// get service instance and update UI
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; its get() may yield null, so later
			// uses check audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

            // An empty service is given this playlist; if the service already plays the same
            // playlist, the service's copy, which carries the live current index and state,
            // replaces the activity's and the adapter is pointed at it. A service playing another
            // playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {

                        //service didn't have a good playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                    } else {

                        if (playlist.isSameAs(servicePlaylist)) {

                            //the activity's playlist was updated

                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit index wins over the generic auto-play flag; for example a launch
                    // with AutoPlayTrack 3 plays track 3 and clears the index so a later reconnect
                    // does not restart it.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }

                }
            }

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the last service instance stays referenced.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service; on connect it selects the cache data file and merges
	 * the metadata file named by METADATA_LOADER.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// called when we establish connection to the cache service
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile(METADATA_LOADER);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceHandle = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with live playback,
     * returning true when the list should be redrawn. The activity field must be assigned before
     * execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audioplayer_1611694681_b56d26d79d activity;

        @Override
        protected Boolean doInBackground(Object... not_used) {

            boolean refreshList = false;

            // Nothing is done, and false returned, when there is no playlist or no cache service.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                //update cache states with current status
                if (activity.audioService == null) {

                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        if (activity.audioCacheService.containsEntry(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // A kept entry whose file is gone, or with caching disabled, loses its
                            // keep flag; a downloaded entry that is not yet kept becomes kept if
                            // its file exists, otherwise it drops back to state NONE.
                            if (cacheItem.keep) {
                                boolean isCached = cacheEnabled
                                    && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!isCached) {
                                    //uncache item
                                    activity.audioCacheService.setKeepFlag(fromUri, false);
                                    refreshList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cacheEnabled
                                    && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (isCached) {
                                    activity.audioCacheService.setKeepFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                refreshList = true;
                            }
                        }
                    }

                } else {

                    // When another playlist is playing, an empty item stands in as the current
                    // track so no row of this playlist matches it.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying ?  activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        boolean isCurrent = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.containsEntry(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.keep) {
                                boolean isCached = cacheEnabled
                                        && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!isCached) {
                                    //uncache item
                                    activity.audioCacheService.setKeepFlag(fromUri, false);
                                    refreshList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cacheEnabled
                                        && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (isCached) {
                                    activity.audioCacheService.setKeepFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                refreshList = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued entries are downloaded, except live
                            // streams and items that report they are not downloadable.
                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                                if (! isPlaylistPlaying || ! isCurrent) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                        }

                        // The current track's cache state mirrors the service: streaming or
                        // playing while audio runs, paused while paused.
                        if (isPlaylistPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                refreshList = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                refreshList = true;
                            }
                        }
                    }
                }
            }

            return refreshList;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean refreshList) {
            // The adapter is redrawn only when the pass finished uncancelled and changed
            // something.
            if (!isCancelled()) {
                if (refreshList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        // responds to broadcasts from the set ringtone service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev904880.app1151197.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev904880.app1151197.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results to the activity, the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // responds to broadcasts from the playlist manager service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // playlist with the previous one: true when the service has no playlist or plays
                // the same one.
                boolean playlistUpdated = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The modes are captured before replacement so the user's shuffle and repeat
                // choices override whatever the loaded file carried.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getPlaylistMode();
                Playlist updatedPlaylist = Audioplayer_1611694681_b56d26d79d_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {

                    //update the current playlist with the latest
                    playlist = updatedPlaylist;
                    //ensure that we have the same repeat and playlist modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    //save the expanded playlist to our internal playlist backup
                    savePlaylist();

                    if (playlistUpdated) {
                        //update the currently playing playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A paused track of this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //no data file, so expand
                expandPlaylist();
            } else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no save is triggered here, and the refresh
                // progress is hidden afterwards.
                boolean playlistUpdated = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getPlaylistMode();
                Playlist updatedPlaylist = Audioplayer_1611694681_b56d26d79d_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {

                    //update the current playlist with the latest
                    playlist = updatedPlaylist;
                    //ensure that we have the same repeat and playlist modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    if (playlistUpdated) {
                        //update the currently playing playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; an unknown name makes
                // valueOf throw. Only an expansion error hides the refresh progress.
                String statusValue = intent.getStringExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // hands the given playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service's
        // playlist differs from the activity's field but is not the same playlist as the new one,
        // it returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    //mark the current track of the service's playlist
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || (!AudioItem.isSameItem(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem()))) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            playingIndex = newPlaylist.indexOf(playingTrack);
                            if (playingIndex == -1)
                                playingIndex = newPlaylist.indexOfUri(playingTrack.uri);
                        } else {
                            playingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playingIndex))
                        newPlaylist.setCurrentIndex(playingIndex);

                }

                // The playback state is copied whenever the service holds a playlist, so rows show
                // the right playing or paused state.
                newPlaylist.state = audioService.getPlaybackState();
            }

            //update service playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Starts a background expansion of the resource tracks and shows the refresh progress; the
     * result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        final String filename = PLAYLIST_FILE;

        Intent intent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1611694681_b56d26d79d_PlaylistManager.class);

        // A playlist with this screen's id, source, modes and owner, built without tracks, is set
        // as the manager's current playlist before the expand intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.filePath = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1611694681_b56d26d79d_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives the resource ids of the four track arrays, the file name, and a
        // request to save once expanded.
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611694681_b56d26d79d_track_files);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611694681_b56d26d79d_track_titles);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611694681_b56d26d79d_track_descriptions);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611694681_b56d26d79d_track_types);

        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();

    }

    /**
     * Creates the adapter on first use, passing this activity as context, click listener and
     * context-menu listener; afterwards it only swaps the playlist. Then it restores the scroll
     * position and runs any pending auto-play once the service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this,
                    this,
                    this, playlist,
                    R.layout.audio_list_row_audioplayer_1611694681_b56d26d79d));
		} else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
		}

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                //check on the autoplay track index option
                if (autoPlayTrackIndex >= 0) {

                    // An explicit index plays only if the service is stopped, or paused on a
                    // different playlist, so a paused track of this playlist is not replaced. The
                    // index is cleared either way.
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!isPlayingThisPlaylist))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;

                } else {

                    // Without a pending auto-play there is nothing more to do; with one, track 0
                    // is played under the same stopped-or-paused-elsewhere rule.
                    if (!pendingAutoPlay)
                        return;

                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!isPlayingThisPlaylist))) {
                        playTrack(0);
                    }

                }
                pendingAutoPlay = false;
            }
        }

    }

    @Override
    public final void onItemClick(int index) {
        // A negative position, such as a row no longer bound, is ignored.
        if (index < 0)
            return;
        playTrack(index);
        //track play event
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the activity's playlist, then, if the adapter returns an item and
     * the service is known, hands the playlist to the service from position 0 without auto-resume
     * and sends a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? listAdapter.getItem(index) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev904880.app1151197.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // When not bound, the same play intent is used to bind so the UI is updated from
            // onServiceConnected; when bound, the UI is updated at once.
            if (!serviceBound) {

                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Private preferences file named by PREFS_NAME; it has no parameter, which separates it from
     * the activity's own getPreferences(int).
     */
    private SharedPreferences getPreferences() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, updates the icon, and
     * persists the enum name. A toast appears only for a non-empty message, so the menu path,
     * which passes null, stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before the method
                // returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when switching to shuffle, and to
     * the service's copy. The service's copy is shuffled only when its order differs from the
     * activity's, so a copy that already shares the order just produced is not reshuffled.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {

        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ?  audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean doShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (doShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    /**
     * The stored value wins; it is null only when getPreferences returns null, and then the
     * playlist's mode, the service's mode, or OFF is used in that order.
     */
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

    /**
     * Same fallback chain as the repeat mode, ending at SEQUENTIAL.
     */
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // The missing-key default is OFF; a stored string that is not a constant name makes
            // valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode loadPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Reads the activity's default preferences file, not PREFS_NAME; with no saved index it
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Minus one means no row is fully visible, for example with an empty list, so 0 is
            // stored instead.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1)
                firstIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    // The playlist's state name and current index are recorded with the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if a refresh started before the
        // menu existed, its progress view is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes the menu setup with false as its last
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // check the menu items that match the current modes

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry matching the current mode: SEQUENTIAL checks the off item, any
        // other mode the on item.
        MenuItem playlistModeMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenu != null) {
            SubMenu subMenu = playlistModeMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem modeMenu = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem modeMenu;
                // The repeat entry defaults to off and switches to single or all for ONE_TRACK and
                // ALL_TRACKS.
                int idToCheck = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeMenu = subMenu.findItem(idToCheck);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // The shuffle entries leave isHandled false, so the base class also sees the
            // selection.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        null);
                break;
            // Repeat entries act only when a playlist exists; otherwise the selection passes to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    isHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            // The scroll position is saved before expanding so the refreshed list can reopen at
            // the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                //track refresh event
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            // Builds share text from what is playing: the listening_to string around the
            // now-playing text plus the track URI when shareable, for example now playing S with
            // URI u gives listening_to(S) followed by a space and u. Without a service track it
            // describes the playlist's current item, and with nothing at all it names the app.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))
                            ) {
                        title = getString(R.string.listening_to,
                                audioTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (title.length() > 0)
                            title = title + " ";
                        title = title + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppStrings.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                isHandled = true;
                break;
            }
            default:
                break;
        }
        if (!isHandled)
            isHandled = super.onOptionsItemSelected(item);
        return isHandled;
    }

    /**
     * True only when the service is known, a playlist exists, and the service plays that same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id carries the track position, which
     * onContextItemSelected reads back. An invalid position leaves the menu empty, and the
     * ringtone entry appears only on devices with a phone radio.
     */
    @Override
    //called when the context menu for a track is about to show.
    public final void showContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);

            if (item != null) {
                // add menu items
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_TRACK_INFORMATION, pos, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled) {
                if (canSetRingtone()) {
                    menu.add(CONTEXT_MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(TRACK_INFO_SHARE, pos, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		//Called when the user selects a menu item.

        final int id = item.getItemId();
        // Items without an id are passed to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
		switch (groupId) {
		// Each of the three sound groups first needs permission to write system settings; with it
		// the storage permission flow starts, without it the user is sent to the settings screen,
		// and the pending request is resumed from onActivityResult.
		case CONTEXT_MENU_RINGTONE:
			if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(CONTEXT_MENU_RINGTONE, id);
                } else {
                    requestWriteSettings(CONTEXT_MENU_RINGTONE, id);
				}
			}
			break;

		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                } else {
                    requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, id);
				}
			}
			break;

		case CONTEXT_MENU_ALARM_SOUND:
			if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND, id);
                } else {
                    requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, id);
				}
			}
			break;

		case TRACK_INFO_SHARE:
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						String title = describeTrack(selectedItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to,
									AppStrings.getAppName(this, appNameId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;

		// Stores the item and shows the progress dialog; onPrepareDialog starts the lookup for
		// pendingItem.
		case TRACK_INFO_TRACK_INFORMATION:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {

					pendingItem = selectedItem;

					showDialog(DIALOG_PROGRESS_ID);
				}
			}
			break;

		// Downloads a track and plays it afterwards: a pending intent that starts the player at
		// this index, with a pending intent to reload the playlist file, is handed to the cache
		// service to fire when the download completes. Each pending intent gets its own request
		// code from RequestCodes so PendingIntent does not reuse one for the other.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(id);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = cacheItem.title;
                    Intent startPlayer = new Intent("com.ixlerel.dev904880.app1151197.audio.action.PLAY", null, this, AudioService.class);
                    startPlayer.putExtra("com.ixlerel.dev904880.app1151197.extra.TRACK_INDEX", id);
                    startPlayer.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    if (currentPlaylist != null)
                        startPlayer.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYLIST_ID", currentPlaylist.id);
                    startPlayer.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1611694681_b56d26d79d_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        startPlayer.putExtra("com.ixlerel.dev904880.app1151197.extra.TITLE", title);
                    Intent loadPlaylistIntent = Audioplayer_1611694681_b56d26d79d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    startPlayer.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadPlaylistIntent,
                                    0
                                    ));
                    PendingIntent pendingStartPlayer = PendingIntent.getService(this, requestCode, startPlayer, 0);
                    if (pendingStartPlayer != null) {
                        // A bound cache service queues the download directly; otherwise
                        // AudioCacheService is started with the download action, the URI,
                        // auto-play enabled and the player intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(cacheItem.uri, false, true, pendingStartPlayer);
                        } else {
                            Intent service = new Intent("com.ixlerel.dev904880.app1151197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", cacheItem.uri);
                            service.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", true);
                            service.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY_INTENT", pendingStartPlayer);
                            startService(service);
                        }

                        //event for track download & play
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                        ).show();
                    }
				}
			}
			break;

		case CONTEXT_MENU_DOWNLOAD_TRACK:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(id);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(cacheItem.uri);
                    } else {
                        Intent service = new Intent("com.ixlerel.dev904880.app1151197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        service.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", cacheItem.uri);
                        service.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", false);
                        startService(service);
                    }
				}
			}
			break;

		case CONTEXT_MENU_CANCEL_TRACK:
			if (playlist != null && audioCacheService != null) {
				AudioItem cacheItem = playlist.getItem(id);
				if (cacheItem != null) {
					audioCacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;

		case CONTEXT_MENU_PLAY_TRACK:
            playTrack(id);
            //track play event
            getEventName();
            getActivityTitleForAnalytics();
			break;

		case CONTEXT_MENU_RESUME_TRACK:
            playTrack(id);
            //track play event
            getEventName();
            getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the selected row is the current track of the playlist the
		// service is playing.
		case CONTEXT_MENU_PAUSE_TRACK:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
			break;

		case CONTEXT_MENU_STOP_TRACK:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
			break;

		// For the current track of the playing playlist, playback seeks to 0 and the cached
		// progress is reset; for any other track only the cached progress is reset, which needs
		// the cache service. The list is redrawn when a position was reset.
		case CONTEXT_MENU_RESET_TRACK:
            if (audioService != null && playlist != null) {
                boolean positionReset = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getTrackUri(id), 0);
                    positionReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getTrackUri(id), 0);
                    positionReset = true;
                }
                if (positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
			break;

		// A bound cache service deletes the cached file directly; otherwise AudioCacheService is
		// started with the delete action.
		case CONTEXT_MENU_DELETE_TRACK:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(id);
				if (cacheItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(cacheItem.uri);
                    } else {
                        Intent service = new Intent("com.ixlerel.dev904880.app1151197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        service.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", cacheItem.uri);
                        startService(service);
                    }
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group reports the selection as consumed.
		return true;
    }

    /**
     * Records the request first so it can be resumed after any prompt. Without storage permission
     * a rationale dialog is shown when the system suggests it, otherwise permission is requested
     * directly with the request type as request code; with permission the ringtone is set at once
     * and the pending request cleared.
     */
    private void requestRingtonePermission(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending request type, which
                                        // onRequestPermissionsResult maps to a ringtone type.
                                        ActivityCompat.requestPermissions(Audioplayer_1611694681_b56d26d79d.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Maps the group to the RingtoneManager type: ringtone, notification or alarm.
            switch (requestType) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                               DialogInterface.OnClickListener clickListener,
                                               DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant sets the ringtone type matching the request code for the remembered track;
        // unrelated codes go to the base class.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package; request code 50 ties the return to onActivityResult.
     */
    private void requestWriteSettings(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below Android M the permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

	/**
	 * Texts shown by the track info dialog; an empty or null value hides that section with its
	 * heading and divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
	 * and saved across rotation.
	 */
	boolean showingTrackInfo;

	/**
	 * URI of the last live stream whose lookup gave no result, so the stream is not queried again;
	 * volatile so a write from the loader callback is visible to reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the task and pending item at once, then posts the UI steps to the handler: close the
	 * progress dialog, fill the fields, reset scroll, mark and show the info dialog.
	 */
	void startTrackInfo(
           final AudioItem item,
           final AudioLoadResult loadResult
           ) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {

                    removeDialog(DIALOG_PROGRESS_ID);

                    setTrackInfo(item, loadResult);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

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
		// Resetting the offset makes the next showing start at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Forgets the running lookup and closes the progress dialog.
	 */
	void hideTrackInfoProgress() {
		trackInfoTask = null;
		pendingItem = null;
		removeDialog(DIALOG_PROGRESS_ID);
	}

	/**
	 * With a non-empty result the title gets the song title appended: a track titled T with song
	 * title S gives T, two line ends, then S. The stream section lists online or offline status,
	 * current and unique listeners, peak, maximum and bitrate on separate lines. Without a result
	 * only the item title is used and the stream section is emptied, which hides it.
	 */
	private void setTrackInfo(AudioItem item, AudioLoadResult loadResult) {
        if (loadResult != null
            && loadResult != AudioLoadResult.empty()) {

            String lineEnd = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
                trackInfoTitle =
                        item.title
                        + lineEnd
                        + lineEnd
                        + loadResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                    getString(loadResult.status != 0 ?
                            R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineEnd
                    + getString(R.string.metadata_current_listeners,
                    loadResult.currentListeners,
                    loadResult.uniqueListeners)
                    + lineEnd
                    + getString(R.string.metadata_peak_listeners,
                    loadResult.peakListeners)
                    + lineEnd
                    + getString(R.string.metadata_max_listeners,
                    loadResult.maxListeners)
                    + lineEnd
                    + getString(R.string.metadata_bitrate,
                    loadResult.bitrate);

        } else {

            trackInfoTitle = item.title;
            trackInfoShoutcast = "";

        }

        // Artist, album and year are cleared on this path; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

	/**
	 * False for a null URI; otherwise true unless the URI is the stream last recorded as having no
	 * result.
	 */
	private boolean isNewTrackInfo(String trackUrl) {
		if (trackUrl == null)
			return false;
		return ! trackUrl.equals(lastBadHtml);
	}

	/**
	 * The track whose info is being fetched; non-null while the progress dialog is up, and saved
	 * across rotation so the flow can resume.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancelable trackInfoTask;

    /**
     * Managed-dialog factory. The info dialog's inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. Cancelling the
     * indeterminate progress dialog cancels the lookup, forgets the item and removes the dialog.
     */
    @SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            })
			.create();
			break;

		case DIALOG_PROGRESS_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						
						removeDialog(DIALOG_PROGRESS_ID);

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

	/**
	 * Root view of the last created track info dialog.
	 */
	private View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing, so the info dialog is refilled from the fields each time and
		// the progress dialog starts a fresh lookup.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:

            // Each section is filled only when showingTrackInfo is set; a missing title shows the
            // track_has_no_title text.
            if (showingTrackInfo && (trackInfoView != null)) {
                final View layout = trackInfoView;

                View tempView;

                TextView titleText = (TextView) layout.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream and description each show their heading, divider and
                // text only when the field is non-empty; otherwise all three are hidden.
                tempView = layout.findViewById(R.id.artist_heading);
                final View artistHeadingView = tempView;
                tempView = layout.findViewById(R.id.artist_line);
                final View artistHeadingLine = tempView;
                TextView artistText = (TextView) layout.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistHeadingLine != null)
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistHeadingLine != null)
                        artistHeadingLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                tempView = layout.findViewById(R.id.album_heading);
                final View albumHeadingView = tempView;
                tempView = layout.findViewById(R.id.album_line);
                final View albumHeadingLine = tempView;
                TextView albumText = (TextView) layout.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumHeadingLine != null)
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumHeadingLine != null)
                        albumHeadingLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                tempView = layout.findViewById(R.id.year_heading);
                final View yearHeadingView = tempView;
                tempView = layout.findViewById(R.id.year_line);
                final View yearHeadingLine = tempView;
                TextView yearText = (TextView) layout.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearHeadingLine != null)
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearHeadingLine != null)
                        yearHeadingLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                tempView = layout.findViewById(R.id.shoutcast_heading);
                final View shoutcastHeadingView = tempView;
                tempView = layout.findViewById(R.id.shoutcast_line);
                final View shoutcastHeadingLine = tempView;
                TextView shoutcastText = (TextView) layout.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastHeadingLine != null)
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastHeadingLine != null)
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                tempView = layout.findViewById(R.id.description_heading);
                final View descriptionHeadingView = tempView;
                tempView = layout.findViewById(R.id.description_line);
                final View descriptionHeadingLine = tempView;
                TextView descriptionText = (TextView) layout.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionHeadingLine != null)
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionHeadingLine != null)
                        descriptionHeadingLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

            }
			break;

		case DIALOG_PROGRESS_ID:
			// Live streams are queried through AudioLoader unless the URI is the last one without
			// a result, in which case the dialog opens straight away with an empty result.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {

					if (isNewTrackInfo(item.uri)) {

						pendingItem = item;

						// A null or empty result records the URI as a stream without a status page
						// before the dialog is shown.
						AudioLoader task = new AudioLoader(new AudioLoader.AudioLoadListener() {
                            @Override
                            public void onAudioLoaded(AudioLoadResult result) {
                                // remember streams without a status page, so they are not queried again
                                if (result == null || result == AudioLoadResult.empty())
                                    lastBadHtml = item.uri;
                                startTrackInfo(item, result);
                            }
						});

						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						startTrackInfo(item, AudioLoadResult.empty());
					}

				} else {

					pendingItem = item;

					// Shared by the asset and HTTP lookups; it runs off the dialog flow, so it
					// clears the task state and posts the dialog work to the handler.
					LoadListener callback = new LoadListener() {

                        @Override
                        public void onTrackInfoLoaded(final TrackInfo trackInfo) {
                            // Without track info the title is null and falls back to the item
                            // title, while album, artist and year become empty and hide their
                            // sections.
                            final String title = trackInfo != null ? trackInfo.title : null, album = trackInfo != null ? trackInfo.album : "",
                                    artist = trackInfo != null ? trackInfo.artist : "", year = trackInfo != null ? trackInfo.year : "";
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_PROGRESS_ID);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                    };

					// Asset tracks are read through a file descriptor; the path is prefixed with
					// the playlist folder when set, for example folder "music" and URI "a.mp3"
					// give "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);

						trackInfoTask = task;

                        try
                        {
                            String fsAssetPath = item.uri;
                            String baseRawPath = playlist.folder;
                            if (baseRawPath != null
                                    && !"".equals(baseRawPath)) {
                                fsAssetPath = baseRawPath + "/" + item.uri;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(fsAssetPath);
                            task.execute(assetFd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_PROGRESS_ID);

                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }

                        }
                    } else {
						// Other tracks are looked up over HTTP by their URI.
						HttpInfoTask task = new HttpInfoTask(callback);

						trackInfoTask = task;

						task.execute(item.uri);
					}

				}
			} else {

				// With no pending item there is nothing to fetch; the progress dialog is removed
				// in a posted runnable, after the current show call returns.
				if (handler != null ) {
					handler.post(new Runnable() {
						@Override
						public void run() {
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
					});
				}

			}

			break;

		default:
			break;

		}

	}

	@Override
	public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    )
	{

        // Code 50 is the return from the write-settings screen: with the permission now granted,
        // the pending ringtone request continues into the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * A device without a telephony manager is assumed able to set ringtones; otherwise
     * PHONE_TYPE_NONE, a device with no phone radio, means it cannot.
     */
    private boolean canSetRingtone() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            return true;
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live track, and
     * for the ringtone type a phone radio, showing a toast and stopping at the first failure.
     * Otherwise SetRingtoneService is started with the item, playlist folder and ringtone type;
     * the result comes back to SetRingtoneReceiver.
     */
    private void setRingtone(final int id, final int ringtoneType) {
        
        if (isStorageMounted()) {

			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;

				if (selectedItem != null) {
					
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)
									),
								Toast.LENGTH_LONG
								).show();
						return;
					}
					
					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// are set without one.
					if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev904880.app1151197.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.ixlerel.dev904880.app1151197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev904880.app1151197.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);

				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
						).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(
					this, 
					getString(
							R.string.unable_to_set_no_external_storage, 
							getRingtoneTypeName(ringtoneType)
					), 
					Toast.LENGTH_LONG
			).show();
        }

    }

	/**
	 * Gives the readable name used in the error toasts; any type other than the three
	 * RingtoneManager types throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String type;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

	/**
	 * True only when external storage is mounted read-write.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Appends whichever of album, artist and year exist in parentheses after the title,
	 * comma-separated: title T, album A, no artist, year Y gives "T (A, Y)". A shareable URI
	 * follows after a space. Without a title the URI alone is used. A non-empty result is wrapped
	 * in the listening_to string.
	 */
	private String describeTrack(AudioItem trackToDescribe) {
        String title = "";
        if (trackToDescribe != null) {
            String trackTitle = trackToDescribe.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = trackToDescribe.album;
                String artistName = trackToDescribe.artist;
                String releaseYear = trackToDescribe.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = releaseYear != null && releaseYear.length() > 0;
                boolean hasInfo = hasAlbum || hasArtist || hasYear;
                if (hasInfo) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + albumTitle;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artistName;
                            if (hasYear) {
                                trackTitle = trackTitle + ", " + releaseYear;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle = trackTitle + ", " + releaseYear;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle = trackTitle + artistName;
                            if (hasYear) {
                                trackTitle = trackTitle + ", " + releaseYear;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle = trackTitle + releaseYear;
                            }
                        }
                    }
                    trackTitle = trackTitle + ")";
                }
                if (trackToDescribe.hasShareableUri()) {
                    title = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + trackToDescribe.uri;
                } else {
                    title = trackTitle;
                }

            } else {
                String uri = trackToDescribe.uri;
                if (uri != null && uri.length() > 0)
                    title = trackToDescribe.uri;
            }
        }
        // Empty when there is nothing to describe, so the caller shares the app name instead.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

	@Override
	public void onClick(View v)
	{
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service from position 0 and plays its
            // current index, or index 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startIntent.putExtra(
                            "com.ixlerel.dev904880.app1151197.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    startIntent.putExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(startIntent);

                    //track play event
                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaybackTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * Expands the refresh item's action view to show progress; before the menu exists it only sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view if present and cancels any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. Live state is shown
     * only when the service plays this playlist; otherwise everything resets to zero and the
     * no-track title.
     */
    private void updatePlayerUi() {

		//init seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if ((audioService != null) && (isPlayingThisPlaylist())) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					// The maximum is the track duration, so seek bar progress and the service
					// position share the same units.
					seekBar.setMax(audioService.getDuration());

					// update track title
					if (titleView == null
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						// The title is set from the service only when none is shown yet or it
						// still reads no_track, so a title set by a broadcast is not overwritten.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// update current position
					int pos = audioService.getCurrentPosition();
					// A position of minus one means none is known, so the bar and label show zero.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					//update total time
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}

					// While playing, the progress updater is scheduled to run in 1000 ms.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

                updateControls(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControls(false);

                //reset current and total time
                setCurrentTime("0:00");
                setTotalTime("0:00");

                //update track title
                setTrackTitle(getString(R.string.no_track));
                // Stops any blink and leaves the current time visible.
                showTitleBlink();

                // Rows are redrawn so no track of this playlist still looks active.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }

		}

	}

    /**
     * Asks the playlist manager to load the saved file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long expireMillis) {
        Intent intent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1611694681_b56d26d79d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
        startService(intent);
    }

    /**
     * The activity's playlist is set as the manager's current playlist before the SAVE intent
     * naming the file is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694681_b56d26d79d.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1611694681_b56d26d79d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audioplayer_1611694681_b56d26d79d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while audio plays and the service is
     * playing this playlist.
     */
    private void updateControls(boolean audioIsPlaying) {
        boolean playing = audioIsPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shuffle on keeps the icon and takes the accent tint; sequential and any other mode use the
     * shuffle icon with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
			}
		}
	}

	/**
	 * OFF uses the repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with the
	 * accent, and ALL_TRACKS the repeat icon with the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
			case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
			case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
			default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
			}
		}
	}

    /**
     * Empty or null text shows nothing; otherwise the single toast's text is replaced and shown
     * again.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * The label is looked up lazily and ignored if the layout lacks it; setCurrentTime follows the
     * same pattern.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Records the text as statusText even when the title view is missing, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Each tick flips the current-time label between visible and invisible, making a paused
     * position blink; nothing happens before the label has been looked up.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {

				//update the display
				if (titleBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				titleBlinkOn = !titleBlinkOn;

			}
		}
	});

    /**
     * Stops the blink and leaves the time visible; does nothing until the current-time view has
     * been looked up.
     */
    private void showTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Resets the bar, finding it first if onStop dropped it, and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False with no cache service or an empty name; otherwise true when the cache file path exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String cacheFile) {
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(audioCacheService.getCacheFilePath(cacheFile)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	/**
	 * Ignores every broadcast unless the service is playing this playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		// responds to broadcasts from the playback service.
		@Override
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlerel.dev904880.app1151197.broadcast.STATE_CHANGED".equals(action)) {

                String ps = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev904880.app1151197.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                // The state extra must hold a PlaybackState constant name; a missing or unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(ps)) {
                    // Preparing shows the pause button, stops the blink and resets the time to
                    // zero while the track loads.
                    case Preparing:
                        //update track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updateControls(true);

                        showTitleBlink();

                        if (seekBar != null) {
                            //reset progress
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and shows play; a title other than no_track is
                    // blanked.
                    case Stopped:

                        resetProgress();

                        updateControls(false);

                        showTitleBlink();

                        //clear track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    // Playing refreshes the full UI, which also schedules the progress updater.
                    case Playing: {
                            updatePlayerUi();

                            updateControls(true);

                            showTitleBlink();

                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused markers
                // match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.ixlerel.dev904880.app1151197.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev904880.app1151197.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev904880.app1151197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a title other than no_track is blanked
                // instead of showing the new text.
                if (msg == null || msg.length() == 0)
                    msg = getString(R.string.no_track);
                else if ((audioService != null) && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        msg = "";
                }
                setTrackTitle(msg);
            } else if ("com.ixlerel.dev904880.app1151197.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev904880.app1151197.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without one the title is kept.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }

		}

	}

	/**
	 * Updates the bar and time from the service position, then reschedules itself in 1000 ms only
	 * while audio plays, so the loop ends when playback pauses or stops, or when onStop has
	 * dropped the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int pos = audioService.getCurrentPosition();
			if (pos != -1) {

				seekBar.setProgress(pos);

				//update display
				setCurrentTime(TimeFormatter.format(pos));

			} else {

				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			if (isPlaying) {
				seekBar.postDelayed(this, 1000);
			}

		}

	};

    /**
     * Name of the metadata file that the cache service connection merges into the current cache
     * file.
     */
    private static final String METADATA_LOADER = "Audioplayer_1611694681_b56d26d79d_cache.dat";

}
