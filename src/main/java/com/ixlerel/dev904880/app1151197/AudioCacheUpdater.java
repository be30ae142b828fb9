/*
 * Records one audio cache entry as downloaded, as an IntentService. A SET_DOWNLOADED intent needs
 * three non-empty string extras: the cache file name, the entry key and the path. The worker
 * thread loads the cache map from that file, sets the key's path, flag and DOWNLOADED state, and
 * saves the map back. Each outcome goes out as a local broadcast (SAVED, CANCELLED or ERROR) that
 * carries the request's extras. The shared cancelTask field links the main thread, where CANCEL
 * and onDestroy cancel it, to the worker, which installs a fresh flag for each load or save step.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * The same id names the channel created in onCreate and the channel the notification in
     * onStartCommand is posted to.
     */
    private static String channelId = "audio_cache";
    private static int saveNotificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the flag of the load or save step now running, or null between steps; it is cancelled
     * from the main thread by onStartCommand and onDestroy.
     */
    private CancelFlag cancelTask;

    /**
     * Set only when startForeground was called (O and later), so onDestroy and the end of
     * onHandleIntent call stopForeground only when needed.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from O on, and below O no notification is built either,
        // so no channel is created there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Secret lockscreen visibility, no badge, no lights and no vibration keep the saving
            // notification quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            manager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Reached after stopSelf from a CANCEL too. Cancelling tells any load or save still running to
        // stop.
        if (cancelTask != null) {
            cancelTask.cancel();
            cancelTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The notification is posted for every non-null intent, CANCEL included, before the
            // action is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground(saveNotificationId, notification);
            }

            String action = intent.getAction();

            // onStartCommand runs on the main thread while onHandleIntent works on the worker
            // thread. Cancelling cancelTask here is what interrupts a running load or save.
            if (action != null && action.equals("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.action.CANCEL")) {
                if (cancelTask != null)
                    cancelTask.cancel();

                // Without a start id, stopSelf ends the service at once, after which onDestroy
                // cancels the flag again and clears it.
                stopForeground(true);
                isForeground = false;

                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, so CANCEL intents also reach the
        // worker, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The label lets the cancel and failure paths jump with break straight to the final
        // stopForeground, skipping the save.
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.AUDIO_CACHE_FILENAME");

                // The three extras are checked in order; the first missing or empty one sends
                // ERROR, and nothing is loaded or saved.
                if (fileName == null || fileName.length() <= 0) {
                    sendErrorBroadcast(intent);
                } else {
                    String key = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.KEY");

                    if (key == null || key.length() <= 0) {
                        sendErrorBroadcast(intent);

                    } else {
                        String path = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.PATH");

                        if (path == null || path.length() <= 0) {
                            sendErrorBroadcast(intent);

                        } else {
                            AudioCacheMap map = new AudioCacheMap();

                            // A fresh control per step, so a CANCEL only cancels the step now in
                            // progress. The step keeps its own reference, as onDestroy clears the
                            // field on the main thread.
                            final CancelFlag loadTask = new SimpleCancelFlag();
                            cancelTask = loadTask;
                            try {
                                // Load the existing entries from the cache file.
                                map.load(this, fileName, loadTask);

                                // A load cancelled mid-way sends CANCELLED and skips the save, so
                                // a partly loaded map is never written back.
                                if (loadTask.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    cancelTask = null;
                                    break handleIntent;
                                } else {
                                    // Cleared so a later CANCEL does not cancel a finished load.
                                    cancelTask = null;
                                }

                            } catch (FileNotFoundException ex) {
                                // No cache file yet, so continue
                            } catch (IOException ioex) {
                                // Any other read failure also skips the save, so an unreadable
                                // file is not overwritten with a map holding only this entry.
                                ioex.printStackTrace();
                                sendErrorBroadcast(intent);
                                cancelTask = null;
                                break handleIntent;
                            }

                            // Store the path and mark the entry as downloaded
                            map.setFileName(key, path);
                            map.setDownloaded(key, true);
                            map.setState(key, CacheItem.CacheState.DOWNLOADED);

                            if (fileName == null || fileName.length() <= 0) {
                                sendErrorBroadcast(intent);
                            } else {
                                final CancelFlag saveTask = new SimpleCancelFlag();
                                cancelTask = saveTask;

                                try {
                                    // Write the map back to the cache file
                                    map.save(this, fileName, saveTask);

                                    // A save cancelled mid-way sends CANCELLED instead of SAVED.
                                    if (saveTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                    } else {
                                        cancelTask = null;

                                        // All of the request's extras are copied, so a receiver
                                        // can match SAVED to the key and path it asked for.
                                        Intent saveBroadcast = new Intent();
                                        saveBroadcast.setAction("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.broadcast.SAVED");
                                        saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                        if (intent != null) {
                                            saveBroadcast.putExtras(intent.getExtras());
                                        }

                                        broadcastManager.sendBroadcast(saveBroadcast);
                                    }

                                } catch (IOException ioex) {
                                    ioex.printStackTrace();
                                    sendErrorBroadcast(intent);
                                }
                            }
                        }
                    }
                }

            } else if ("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

        // Each intent ends by leaving the foreground and removing the notification, whether it
        // succeeded, failed or was cancelled.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Tells local receivers a load or save was cancelled, passing on the request's extras.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used both for missing extras and for read or write failures; extras are copied only when the
     * request has any.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
