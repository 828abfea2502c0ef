package com.raltalix.digivents.data.digichat.services;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.data.digichat.dto.Page;
import com.raltalix.digivents.data.digichat.dto.RoomMessage;

/**
 * Live chat hub calls; the nested classes are the hub's answers.
 */
public class RoomMessageService {
    static final int PAGE_SIZE = 25;

    private final Digivents context;

    /**
     * data.list runs from the oldest to the newest message of the page.
     */
    public static class GetMessagesModel {
        public Page<RoomMessage> data;
    }

    public RoomMessageService(Digivents context) {
        this.context = context;
    }

    /**
     * Page 0 holds the newest messages; null when the hub cannot answer.
     */
    public GetMessagesModel getMessages(String roomKey, int page) {
        try {
            return context.getDigiventsLiveServer().getMessages(roomKey, page, PAGE_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The hub sends the message back to the room's members as newMessage.
     */
    public void sendMessage(String roomKey, String text) {
        context.getDigiventsLiveServer().sendMessage(roomKey, text);
    }
}
