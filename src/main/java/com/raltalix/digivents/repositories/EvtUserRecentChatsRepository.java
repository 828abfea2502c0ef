package com.raltalix.digivents.repositories;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.EvtUserMinimal;

import java.util.ArrayList;
import java.util.List;

/**
 * The users the logged-in user chatted with, most recent first, as EvtUserRecentChatsService
 * last loaded them.
 */
public class EvtUserRecentChatsRepository {
    private static EvtUserRecentChatsRepository instance;
    private final Digivents context;
    private final List<EvtUserMinimal> data = new ArrayList<>();

    private EvtUserRecentChatsRepository(Digivents context) {
        this.context = context;
    }

    public static synchronized EvtUserRecentChatsRepository instance(Digivents context) {
        if (instance == null || instance.context != context) instance = new EvtUserRecentChatsRepository(context);
        return instance;
    }

    public synchronized void setData(List<EvtUserMinimal> users) {
        data.clear();
        data.addAll(users);
    }

    public synchronized boolean isEmpty() {
        return data.isEmpty();
    }

    public synchronized int getSize() {
        return data.size();
    }

    /**
     * A copy: the screens sort and filter the list they get in place.
     */
    public synchronized List<EvtUserMinimal> getData() {
        return new ArrayList<>(data);
    }
}
