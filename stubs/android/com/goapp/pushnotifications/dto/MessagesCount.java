// Stand-in for the GoApp push notifications SDK (not the SDK): pending message counts.
package com.goapp.pushnotifications.dto;

public class MessagesCount {
    public long chats;
    public long messages;
}
