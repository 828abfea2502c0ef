// Stand-in for the GoApp push notifications SDK (not the SDK): the device's push registration data.
package com.goapp.pushnotifications;

public class PushParams {
    private long userId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
