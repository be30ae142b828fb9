/*
 * AsyncTask that deletes files on a background thread and passes one combined outcome to a
 * callback on the main thread.
 */
package com.ixlerel.dev904880.app1151197;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            final File file = new File(path);
            // A path counts as done if it was deleted or is already absent. The AND means one file
            // left in place makes the whole result false, and an empty path list gives true.
            result &= file.delete() || !file.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleteResult(result);
        }
    }
}
