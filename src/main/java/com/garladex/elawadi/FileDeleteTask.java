/*
 * Deletes each path in turn on a background thread, then hands one combined result to the callback
 * on the main thread.
 */
package com.garladex.elawadi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. A file that is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // One failed delete makes the whole result false, but the loop still tries every
            // remaining path.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is dropped.
        if (callback != null) {
            callback.onFinished(success);
        }
    }
}
