/*
 * All of the service's state lives on the main thread. onStartCommand, the MediaPlayer callbacks
 * and the position ticker run there, and the static hooks from the playlist managers post onto the
 * same handler. play releases any old player, builds a new one for the item's uri and prepares it
 * asynchronously. onPrepared starts it, onCompletion asks the playlist for the next track, and
 * every error ends in stop. setState is the one place that broadcasts the state, runs or cancels
 * the one-second position ticker and moves the service into and out of the foreground.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. The screens bind to it and drive it with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports its state, title, position and errors
 * as local broadcasts and shows a media notification with its controls while a track is on. The
 * PlaylistManagers tell it of each playlist they load or expand, so that it can take up a
 * playlist it waits for.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev904880.app1151197.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * Set in onCreate and cleared in onDestroy, so the static playlist hooks reach the running
     * service or do nothing. Volatile because those hooks are called from worker threads.
     */
    private static volatile AudioService instance;

    /**
     * The playlist index that PLAY starts at when its intent names no track.
     */
    int startPosition;

    /**
     * Bound to the main looper, so posts from worker threads run in turn with the MediaPlayer
     * callbacks and start intents.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * When true, takeUp starts playing as soon as the awaited playlist arrives; PLAY with a load
     * intent sets it.
     */
    private boolean autoResume;
    /**
     * The id of a playlist PLAY asked its manager to load, and the track to play once it is here.
     */
    private String awaitedPlaylistId;
    /**
     * -1 means no track was named, so the loaded playlist's own current index is played.
     */
    private int awaitedTrackIndex = -1;

    /**
     * Reschedules itself every second only while Playing. Each state change removes it first, so
     * at most one run is pending.
     */
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent matches no action and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final int trackIndex = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            final PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            final String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Example: the held playlist has id A and PLAY names B with a load intent, so the load
            // is sent and playback waits for B. With no playlist and no id, the service waits for
            // whatever playlist arrives first.
            if (loadIntent != null && (playlist == null || playlistId != null && !playlistId.equals(playlist.id))) {
                // The playlist is not held: its manager loads it, and onPlaylistLoaded plays it.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = trackIndex;
                autoResume = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent is only reported as an error.
                    broadcastError(e.getMessage());
                }
            } else if (state == PlaybackState.Paused && (trackIndex < 0
                    || playlist != null && AudioItem.isSameItem(currentItem, playlist.getItem(trackIndex)))) {
                // Play of the paused track resumes it where it was.
                resume();
            } else if (trackIndex >= 0) {
                // A named track other than the paused one starts from the beginning with a new
                // player.
                play(trackIndex);
            } else if (state == PlaybackState.Stopped && playlist != null) {
                // PLAY without a track while stopped starts at startPosition; while Playing or
                // Preparing it does nothing.
                play(startPosition);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                final int next = playlist.next(Playlist.PlaybackTrigger.MANUAL);
                // A negative index means there is no next track, and the current track keeps
                // playing.
                if (next >= 0) {
                    play(next);
                }
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                final int previous = playlist.previous();
                if (previous >= 0) {
                    play(previous);
                }
            }
        }
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    AudioItem getCurrentItem() {
        // Never null: with no track the caller gets an empty item.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is being played or prepared, or is paused.
     */
    boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /**
     * True when the current track comes over the network rather than from the app.
     */
    boolean isStreaming() {
        // Matches both http and https prefixes.
        return currentItem != null && currentItem.uri != null && currentItem.uri.startsWith("http");
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    int getDuration() {
        // Preparing is excluded because MediaPlayer cannot report duration or position before it
        // is prepared; callers get 0 instead.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : 0;
    }

    int getCurrentPosition() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : 0;
    }

    void seekTo(int position) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            // The new position is broadcast at once instead of waiting for the next tick.
            broadcastPosition(position);
        }
    }

    private void play(int index) {
        // An out-of-range index is ignored and the current track keeps playing. Otherwise the old
        // player is released first, which also stops the ticker.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Untitled tracks show a string resource instead of an empty title.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.track_has_no_title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            final String uri = currentItem.uri;
            // The inverse of AudioItem.isAsset: addresses and absolute paths go to the player
            // directly, and anything else opens as an asset.
            if (uri.contains("://") || uri.startsWith("/")) {
                player.setDataSource(uri);
            } else {
                final String folder = playlist.folder;
                // Example: folder music with uri a.mp3 opens the asset music/a.mp3, and an empty
                // folder opens a.mp3. The descriptor may be closed once setDataSource has
                // returned.
                try (AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + uri : uri)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            }
            // Preparing is announced before prepareAsync, so receivers and the notification show
            // the new track while it loads.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
            // Asynchronous so network streams do not block the main thread; onPrepared continues
            // from here.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message; toString then gives at least the class name.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that play has since replaced is ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        final int next = playlist != null ? playlist.next(Playlist.PlaybackTrigger.AUTOMATIC) : -1;
        // When there is no next track, or no playlist, playback stops.
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // The error is broadcast before stop, so receivers learn the reason before they see the
        // Stopped state.
        broadcastError(message);
        stop();
    }

    private void pause() {
        // Only a Playing track pauses; a request during Preparing is dropped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Tells receivers the position is back at 0.
        broadcastPosition(0);
    }

    private void releasePlayer() {
        // The ticker is removed first so it cannot run between the release and the next state
        // change.
        handler.removeCallbacks(positionTask);
        if (player != null) {
            player.release();
            // Nulled so getDuration, getCurrentPosition and seekTo see no player.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
        // Removing before posting keeps a single ticker even when Playing is set twice in a row.
        handler.removeCallbacks(positionTask);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTask);
        }
        if (newState == PlaybackState.Stopped) {
            // true also removes the notification. Every other state keeps the service in the
            // foreground with a rebuilt notification, so its buttons follow the state.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * The media notification: the title, with previous, play or pause, next and stop.
     */
    private Notification buildNotification() {
        // Preparing counts as playing here, so its notification offers Pause and is ongoing.
        final boolean playing = state != PlaybackState.Paused;
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
                .setOngoing(playing)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, "Previous", control(getPreviousAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", control(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, "Next", control(getNextAction()))
                .addAction(android.R.drawable.ic_delete, "Stop", control(getStopAction()))
                .build();
    }

    private PendingIntent control(String action) {
        // The action's hashCode serves as the request code, giving each control button its own
        // PendingIntent.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every intent category must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to match.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called on a manager's worker thread with a fresh playlist read from its file. A service that
     * waits for this playlist takes it up and, with auto-resume, plays the awaited track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local so that onDestroy clearing instance cannot null it between the
        // check and the use.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Hands the playlist to the main thread, where all other service state is changed.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeUp(loaded);
                }
            });
        }
    }

    private void takeUp(Playlist loaded) {
        // With an awaited id, only that playlist is taken; with none, a playlist is taken only
        // while none is held. Example: while awaiting B, a loaded A is ignored.
        if (awaitedPlaylistId != null ? awaitedPlaylistId.equals(loaded.id) : playlist == null) {
            playlist = loaded;
            awaitedPlaylistId = null;
            if (autoResume) {
                // A named track wins over the playlist's own current index.
                play(awaitedTrackIndex >= 0 ? awaitedTrackIndex : loaded.currentIndex);
            }
            awaitedTrackIndex = -1;
        }
    }

    /**
     * Called on a manager's worker thread with the playlist that was expanded; the service lets go
     * of it, so that it takes up the expanded one when it is loaded.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the very object that was expanded is dropped, and only while stopped,
                    // so a playing track is never cut off. With playlist null, the next
                    // onPlaylistLoaded is taken up.
                    if (service.playlist == expanded && service.isStopped()) {
                        service.playlist = null;
                    }
                }
            });
        }
    }
}
