// Stand-in for the GoApp push notifications SDK (not the SDK): result callback, run on the main thread.
package com.goapp.pushnotifications.callbacks;

public abstract class AsyncCallback<T> {
    public abstract void done(T result);
}
