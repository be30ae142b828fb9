/*
 * Handles one request at a time on the IntentService worker thread. It builds an AudioCacheMap of
 * the default size and loads the named index into it. Only a load that ran to the end is handed to
 * AudioCacheService. The outcome goes out as a local broadcast whose action ends in the event
 * name, and onDestroy can stop a load in progress through the shared cancel flag.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a new AudioCacheMap, registers it under the file's name with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev904880.app1151197.";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread sets and
     * clears it.
     */
    private volatile CancelFlag cancelTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelTask != null) {
            cancelTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String event;
        if (fileName == null || fileName.length() == 0) {
            event = "ERROR";
        } else {
            // A fresh map for each request, so a cancelled or failed load never leaves half an
            // index registered.
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cancelTask = new SimpleCancelFlag();
            try {
                map.load(this, fileName, cancelTask);
                if (cancelTask.isCancelled()) {
                    event = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(fileName, map);
                    event = "LOADED";
                }
            } catch (FileNotFoundException e) {
                event = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                event = "ERROR";
            }
            // Cleared so a later onDestroy finds no finished load to cancel.
            cancelTask = null;
        }
        final Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras, the file name included, lets receivers match the
        // broadcast to their own request.
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
