/*
 * Runs MediaMetadataRetriever over one asset descriptor on a background thread. The TrackInfo is
 * delivered to the LoadListener on the main thread, or onCancelled is called when the task was
 * cancelled.
 */
package com.ixlerel.dev904880.app1151197;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track off the main thread.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancelable {

    private final LoadListener listener;

    AssetInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it on every path.
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackInfo.from(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failed read still yields a default TrackInfo, so the listener always gets a value.
            return new TrackInfo();
        } finally {
            try {
                // Frees the retriever's native resources on both the success path and the error
                // path.
                retriever.release();
            } catch (IOException ignored) {
                // nothing to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }

    @Override
    protected void onCancelled(TrackInfo trackInfo) {
        listener.onCancelled();
    }
}
