package com.raltalix.digivents.application;

import android.os.Handler;
import android.os.Looper;

/**
 * Outcome of a background task; success, failure and done run on the main thread, in the order
 * they are notified.
 */
public abstract class TaskCompleteHandler<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract void success(T result);

    protected abstract void failure(Exception e);

    protected void done() {
    }

    public void notifySuccess(final T result) {
        handler.post(() -> success(result));
    }

    public void notifyError(final Exception e) {
        handler.post(() -> failure(e));
    }

    public void notifyComplete() {
        handler.post(this::done);
    }
}
