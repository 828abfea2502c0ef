/*
 * Subclasses implement done and may override error. The notify methods can be called from any
 * thread.
 */
package com.raltalix.digivents.synchro;

import android.os.Handler;
import android.os.Looper;

/**
 * Result of an asynchronous call, delivered on the main thread.
 */
public abstract class AsyncCallback<T> {
    /**
     * Bound to the main looper when the callback is constructed, so the callback may be created on
     * any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void done(T result);

    /**
     * Errors are ignored unless a subclass overrides this.
     */
    public void error(Exception e) {
    }

    public void notifyComplete(final T result) {
        handler.post(() -> done(result));
    }

    public void notifyError(final Exception e) {
        handler.post(() -> error(e));
    }
}
