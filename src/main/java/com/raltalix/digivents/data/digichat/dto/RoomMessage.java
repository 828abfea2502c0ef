/*
 * A chat message from the hub: room key, sender, UTC date text and body text.
 */
package com.raltalix.digivents.data.digichat.dto;

public class RoomMessage {
    public String roomKey;
    public RoomUser sender;
    public String dateUtc;
    public MessageData data;

    public static class MessageData {
        public String text;
    }
}
