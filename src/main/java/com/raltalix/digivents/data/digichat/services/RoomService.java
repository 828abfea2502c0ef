package com.raltalix.digivents.data.digichat.services;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.data.digichat.dto.Page;
import com.raltalix.digivents.data.digichat.dto.Room;

import java.util.ArrayList;
import java.util.List;

/**
 * Live chat hub calls; the nested classes are the hub's answers.
 */
public class RoomService {
    static final int PAGE_SIZE = 50;

    private final Digivents context;

    public static class GetRoomsModel {
        public Page<Room> data;
    }

    public static class GetRoomModel {
        public Room data;
    }

    public RoomService(Digivents context) {
        this.context = context;
    }

    /**
     * Every page of the logged-in user's rooms, the most recent first.
     */
    public List<Room> getAll() {
        String userKey = context.getApplicationData().USER_FULL().getUserKey();
        List<Room> rooms = new ArrayList<>();
        for (int page = 0, pages = 1; page < pages; page++) {
            GetRoomsModel model = context.getDigiventsLiveServer().getRooms(userKey, page, PAGE_SIZE);
            rooms.addAll(model.data.list);
            pages = model.data.paginationMeta.totalPages;
        }
        return rooms;
    }

    public Room getOrCreateRoom(String eventCode, String userKeySource, String userKeyTarget) {
        return context.getDigiventsLiveServer().getOrCreateRoom(eventCode, userKeySource, userKeyTarget);
    }

    /**
     * The hub's key of the room of two users: the same whichever of them asks.
     */
    public static String getRoomKey(long idUser, long idOther) {
        return Math.min(idUser, idOther) + "_" + Math.max(idUser, idOther);
    }
}
