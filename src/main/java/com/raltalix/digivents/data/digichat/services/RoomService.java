package com.raltalix.digivents.data.digichat.services;

/**
 * Live chat hub calls; the nested classes are the hub's answers.
 */
public class RoomService {
    public static class GetRoomsModel {
    }

    public static class GetRoomModel {
    }

}
