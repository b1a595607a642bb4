/*
 * Replaces com.madpixels.dataloader.DataLoader (outside library, not served by any registry).
 * Written from the app's callers: preExecute runs on the main thread, doInBackground on a worker
 * thread, onProgressUpdate (asked by progressUpdate) and postExecute back on the main thread.
 */
package com.madpixels.dataloader;

import android.os.Handler;
import android.os.Looper;

public abstract class DataLoader {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void preExecute() {
    }

    public abstract void doInBackground();

    public void onProgressUpdate() {
    }

    public void postExecute() {
    }

    /** Called from doInBackground: runs onProgressUpdate on the main thread. */
    public void progressUpdate() {
        mMainHandler.post(this::onProgressUpdate);
    }

    public void execute() {
        if (Looper.myLooper() == Looper.getMainLooper())
            start();
        else
            mMainHandler.post(this::start);
    }

    public void load() {
        execute();
    }

    private void start() {
        preExecute();
        new Thread(() -> {
            doInBackground();
            mMainHandler.post(this::postExecute);
        }, "DataLoader").start();
    }
}
