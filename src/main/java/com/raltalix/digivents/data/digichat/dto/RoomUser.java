/*
 * A user as the live chat hub returns it: keys, names, company, role, tag, avatar, and chat and
 * online flags.
 */
package com.raltalix.digivents.data.digichat.dto;

public class RoomUser {
    public String userKey;
    public long idEvtUser;
    public String fullName;
    public String firstName;
    public String lastName;
    public String userName;
    public String company;
    public String role;
    public String tag;
    public String avatar;
    public boolean chat;
    public boolean isOnline;
}
