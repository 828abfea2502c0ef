/*
 * A chat room as the hub returns it: key, members, and online and unread flags.
 */
package com.raltalix.digivents.data.digichat.dto;

import java.util.List;

public class Room {
    public String roomKey;
    public List<RoomUser> users;
    public boolean isOnline;
    public boolean hasNewMessages;
}
