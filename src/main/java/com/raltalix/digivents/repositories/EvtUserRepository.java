/*
 * setData or load fills the in-memory list, and save writes that list to the database. Every
 * method locks on the single instance.
 */
package com.raltalix.digivents.repositories;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.EvtUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The event's users as last downloaded, kept in the local database for offline use.
 */
public class EvtUserRepository {

    private static EvtUserRepository instance;
    private final Digivents app;
    private List<EvtUser> data = new ArrayList<>();

    private EvtUserRepository(Digivents app) {
        this.app = app;
    }

    /**
     * Replaces the singleton when called with a different application object, which drops the old
     * list.
     */
    public static synchronized EvtUserRepository instance(Digivents app) {
        if (instance == null || instance.app != app) instance = new EvtUserRepository(app);
        return instance;
    }

    /**
     * Copies the given list, so later changes by the caller do not reach it; null becomes an empty
     * list.
     */
    public synchronized void setData(List users) {
        data = users == null ? new ArrayList<>() : new ArrayList<EvtUser>(users);
    }

    public synchronized void save() throws Exception {
        app.getDbHelper().replaceAll(EvtUser.class, data);
    }

    /**
     * Replaces the list with the one the database helper returns, without copying it.
     */
    public synchronized void load() throws Exception {
        data = app.getDbHelper().find(EvtUser.class, new HashMap<>());
    }

    public synchronized void clear() {
        data = new ArrayList<>();
    }
}
