/*
 * Runs a single delete off the main thread and passes the outcome to the callback from
 * onPostExecute.
 */
package com.mivorio.dev900778.app1067547;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A missing file counts as success: for a path that never existed delete() is false, but
        // exists() is false too.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
