/*
 * AsyncTask, usable as a Cancelable, that reads a track's metadata with MediaMetadataRetriever on
 * a background thread and hands the resulting TrackInfo to a LoadListener on the main thread.
 */
package com.ixlerel.dev904880.app1151197;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at an http address off the main thread.
 */
public class HttpInfoTask extends AsyncTask<String, Void, TrackInfo> implements Cancelable {

    private final LoadListener listener;

    HttpInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Only RuntimeException is caught: the trace is printed, and the lookup still
            // completes through onPostExecute.
            return new TrackInfo();
        } finally {
            try {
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

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the listener
     * hears onCancelled and gets no tags.
     */
    @Override
    protected void onCancelled(TrackInfo trackInfo) {
        listener.onCancelled();
    }
}
