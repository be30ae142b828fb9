/*
 * Sets a track as the default ringtone, notification or alarm sound on a worker thread.
 * onHandleIntent opens the track with openTrack, copies it into the public folder for the
 * requested type, and registers it in the MediaStore, using RELATIVE_PATH and a content stream on
 * Q and later, or a direct file plus the DATA column on older releases. It then makes the new
 * entry the default for that type. Every outcome, success or failure, ends in exactly one local
 * broadcast carrying CATEGORY_DEFAULT, so receivers need that category in their filter.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type: copies it (an asset under the
 * playlist's folder, a file, or an http address) to the external storage folder for that type,
 * adds it to the MediaStore and sets it with RingtoneManager. Broadcasts RINGTONE_SET with the new
 * entry's URI, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the intent's extras and the result actions RINGTONE_SET and ERROR.
     */
    private static final String PREFIX = "com.ixlerel.dev904880.app1151197.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and in that case no broadcast is sent.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any value that is neither TYPE_NOTIFICATION nor TYPE_ALARM is stored and flagged as a
        // ringtone, but it is still passed unchanged to setActualDefaultRingtoneUri.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Opening the track happens inside the try, so a missing item or an unreachable address
        // ends in the ERROR broadcast, and the input stream is closed on every path.
        try (InputStream in = openTrack(item, folder)) {
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The last path segment becomes the file and display name; for example,
            // "audio/rain.ogg" gives "rain.ogg". A URI with no slash is used whole.
            final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type comes from the name's extension; it is null when the extension is not
            // known.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri entry;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // If the insert returns null, nothing is copied, and the null check after this
                // branch turns that into the ERROR broadcast.
                if (entry != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(entry)) {
                        copy(in, out);
                    }
                }
            } else {
                final File sounds = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder cannot be made, the
                // FileOutputStream below throws and the ERROR broadcast is sent.
                sounds.mkdirs();
                final File file = new File(sounds, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // On these releases the MediaStore row points at the file already written, so the
                // copy has to finish before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                entry = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (entry == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            // This runs only after the entry exists and its bytes are written, so the default
            // never points at an empty entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
            result.setAction(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "AUDIO_ITEM", item);
            result.putExtra(PREFIX + "RINGTONE_URI", entry.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(PREFIX + "ERROR");
            result.putExtra("com.ixlerel.dev904880.app1151197.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Sent on every path except a null intent; the action is RINGTONE_SET or ERROR, depending
        // on which branch set it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's bytes: an asset under the playlist's folder, a file, or an http address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Throwing IOException here routes a missing track into the same ERROR broadcast as a
        // failed copy.
        if (item == null || item.uri == null) {
            throw new IOException("No track to set");
        }
        final Uri uri = Uri.parse(item.uri);
        // The checks run in order: a file: URI, then a bare absolute path, then http or https, and
        // anything else is treated as an asset.
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return new URL(item.uri).openStream();
        }
        // Assets are looked up relative to the playlist folder; for example, folder "tracks" and
        // uri "rain.ogg" open "tracks/rain.ogg". A null or empty folder uses the uri alone.
        return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[16384];
        // The loop stops at end of stream (-1); it also stops on a read of 0 bytes, which a
        // blocking InputStream returns only for an empty buffer.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
