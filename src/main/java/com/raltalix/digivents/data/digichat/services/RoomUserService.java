package com.raltalix.digivents.data.digichat.services;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.data.digichat.dto.Page;
import com.raltalix.digivents.data.digichat.dto.RoomUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Live chat hub calls; the nested classes are the hub's answers.
 */
public class RoomUserService {
    static final int PAGE_SIZE = 50;

    private final Digivents context;

    public static class GetRoomUsersModel {
        public Page<RoomUser> data;
    }

    public RoomUserService(Digivents context) {
        this.context = context;
    }

    /**
     * The event's users matching searchText: every page when allPages, else the first one.
     */
    public List<RoomUser> load(String eventCode, String searchText, boolean allPages) {
        List<RoomUser> users = new ArrayList<>();
        for (int page = 0, pages = 1; page < pages; page++) {
            GetRoomUsersModel model = context.getDigiventsLiveServer().getUsers(eventCode, searchText, page, PAGE_SIZE);
            users.addAll(model.data.list);
            if (allPages) pages = model.data.paginationMeta.totalPages;
        }
        return users;
    }
}
