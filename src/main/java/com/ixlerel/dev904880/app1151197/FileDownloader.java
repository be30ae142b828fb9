/*
 * Background service that downloads HTTP resources to files and reports each stage by local
 * broadcast. Cancel requests are noted at once on the main thread in onStartCommand and put in the
 * shared cancelled set. The worker thread, in onHandleIntent, checks that set before connecting
 * and between chunks. Data goes into a .part file, which is renamed to the target only after the
 * whole body is read.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the extras of its request. CANCEL, acted
 * on in onStartCommand, stops the download of its FROM_URI whether it runs or waits.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev904880.app1151197.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    /**
     * Written on the main thread and read on the worker thread, hence the synchronized wrapper.
     * remove consumes an entry when the worker acts on it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as each intent arrives, before it is queued, so a cancel is recorded even in the
        // middle of a download. The cancel intent still goes to super and is later dropped by
        // onHandleIntent.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action, CANCEL included, is ignored here, so a download request must
        // carry none.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        final File file = new File(toPath);
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A URI whose connection is not HTTP throws ClassCastException, and a malformed one
            // throws MalformedURLException, an IOException. Both end in an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status but 200 ends in ERROR; for example, a 404 gives the message HTTP 404 for
            // the URI.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Prefix match on the lowercased type, so text/html; charset=UTF-8 is refused
                    // when text/html is listed.
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                    }
                }
            }
            broadcast(intent, "DOWNLOADING", null);
            final long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[16384];
                // Each read returns at most 16384 bytes, so a 40000-byte body yields at least
                // three PROGRESS broadcasts, the last with PROGRESS_BYTES 40000.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        part.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    broadcast(intent, "PROGRESS", progress);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException | ClassCastException e) {
            // Deletes any partial file; the exception's message goes out as ERROR_MESSAGE.
            part.delete();
            final Intent error = new Intent();
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            broadcast(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String event, Intent extras) {
        final Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which FROM_URI and TO_PATH an event
        // belongs to.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
