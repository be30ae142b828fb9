package com.ixlerel.dev904880.app1151197;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. The PlaylistManagers tell it of each playlist they load or
 * expand, so that the running service can take up a playlist it waits for.
 */
public class AudioService extends Service {

    private static AudioService instance;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Called on a manager's worker thread with a fresh playlist read from its file.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null && (service.playlist == null || loaded.id != null && loaded.id.equals(service.playlist.id))) {
            service.playlist = loaded;
        }
    }

    /**
     * Called on a manager's worker thread with the playlist that was expanded; the service lets go
     * of it, so that it takes up the expanded one when it is loaded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        final AudioService service = instance;
        if (service != null && service.playlist == expanded) {
            service.playlist = null;
        }
    }
}
