/*
 * Each start first promotes the service to the foreground with a low-importance notification on
 * the audio_cache channel. IntentService then queues the intent for its worker thread. There,
 * onHandleIntent looks up the registered map, saves it with a cancel flag that onDestroy can trip,
 * and broadcasts the outcome. Leaving the foreground in onDestroy removes the notification once
 * the queue is empty.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to that index file,
 * as a foreground service, and reports SAVED, CANCELLED or ERROR with the file's name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev904880.app1151197.";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread sets and
     * clears it.
     */
    private volatile CancelFlag cancelTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API level O on, and the channel must exist before
        // startForeground posts into it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (cancelTask != null) {
            cancelTask.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
        // Runs on the main thread for every start, before the intent is queued. It reuses one
        // notification id, so several queued saves share one notification.
        startForeground(R.id.audio_cache_save_notification, notification);
        // The superclass call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(fileName);
        // ERROR is the default: a file name with no registered map and a failed save both end
        // here.
        String event = "ERROR";
        if (map != null) {
            cancelTask = new SimpleCancelFlag();
            try {
                map.save(this, fileName, cancelTask);
                // A save cancelled before writing returns normally, so the flag tells CANCELLED
                // apart from SAVED.
                event = cancelTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelTask = null;
        }
        final Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's broadcast, only the file name is passed on, not the request's other
        // extras.
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
}
