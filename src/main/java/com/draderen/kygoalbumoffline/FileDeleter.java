/*
 * Each call to execute starts its own thread, which deletes the path and posts the result to the
 * main looper, so the callback always runs on the main thread.
 */
package com.draderen.kygoalbumoffline;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on the main thread.
 */
final class FileDeleter {

    interface DeleteCallback {
        void onDeleted(boolean isDeleted);
    }

    private final DeleteCallback callback;

    FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File.delete returns false rather than throwing when the file is missing or
                // cannot be removed.
                final boolean deleted = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleted(deleted);
                    }
                });
            }
        }, "FileDeleter").start();
    }
}
