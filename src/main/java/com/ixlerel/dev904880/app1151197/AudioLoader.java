/*
 * Builds the status page address from the stream's url and fetches it with 15-second timeouts. The
 * page's tags are stripped and the text split into seven fields: six parsed numbers and an
 * HTML-decoded title. Each failure stores an ERROR_ code in the task and returns the shared empty
 * result. onPostExecute, on the main thread, passes the code to onError first and the result to
 * onAudioLoaded second. Each instance runs only once, as AsyncTask requires, and keeps the url and
 * code in fields.
 */
package com.ixlerel.dev904880.app1151197;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's status off the main thread: reads the stream server's Shoutcast status
 * page, 7.html, whose body is "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". A lookup that fails reports its error, then the empty result.
 */
public class AudioLoader extends AsyncTask<String, Void, AudioLoadResult> implements Cancelable {

    /**
     * The server could not be reached.
     */
    static final int ERROR_UNREACHABLE = -1;
    /**
     * The server has no status page.
     */
    static final int ERROR_NO_STATUS_PAGE = -2;
    /**
     * The status page says something else than the status.
     */
    static final int ERROR_GARBLED_PAGE = -3;

    interface AudioLoadListener {
        void onAudioLoaded(AudioLoadResult result);

        /**
         * Told before the empty result, with the stream's address and an ERROR_ code.
         */
        default void onError(String url, int errorCode) {
        }
    }

    private final AudioLoadListener listener;
    private String url;
    private int errorCode;

    AudioLoader(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioLoadResult doInBackground(String... urls) {
        // Only the first url is used; it is kept for onError.
        url = urls[0];
        final String page;
        try {
            final URL stream = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer browsers with the page, other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request; any status other than 200 counts as no status
                // page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_STATUS_PAGE;
                    return AudioLoadResult.empty();
                }
                try (InputStream in = connection.getInputStream()) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[4096];
                    // isCancelled is checked between reads, so a cancelled task stops reading
                    // early.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                    page = bytes.toString(StandardCharsets.UTF_8.name());
                }
            } finally {
                // disconnect runs on every way out of the request, the early return included.
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            errorCode = ERROR_UNREACHABLE;
            return AudioLoadResult.empty();
        }
        // Example: <html><body>12,1,40,100,9,128,Artist - Song</body></html> becomes
        // 12,1,40,100,9,128,Artist - Song. The limit of 7 keeps commas inside the title, so A, B
        // stays one field.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            final AudioLoadResult result = new AudioLoadResult();
            // Fewer than seven fields throws ArrayIndexOutOfBoundsException, and a non-numeric
            // field throws NumberFormatException; both give ERROR_GARBLED_PAGE.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            // fromHtml decodes entities such as &amp; in the title.
            result.songTitle = Html.fromHtml(fields[6].trim()).toString();
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = ERROR_GARBLED_PAGE;
            return AudioLoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(AudioLoadResult result) {
        // errorCode stays 0 after a good parse, and none of the ERROR_ codes is 0.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onAudioLoaded(result);
    }
}
