package com.raltalix.digivents.data.bookmarks;

/**
 * What a bookmark points at: an object of the event or another attendee's profile.
 */
public enum EvtUserBookmarkType {
    Oggetto, ViewProfile
}
