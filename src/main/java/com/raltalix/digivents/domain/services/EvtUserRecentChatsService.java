/*
 * Both overloads share one path. The static load fetches and decodes the list, and the callback
 * overload runs it on a new thread and reports through AsyncCallback, which posts to the main
 * thread.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.repositories.EvtUserRecentChatsRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.List;

/**
 * Loads the users the logged-in user chatted with (api/EvtUserRecentChats) into
 * EvtUserRecentChatsRepository; offline the repository keeps what it had.
 */
public class EvtUserRecentChatsService {

    public static void load(Context context) throws Exception {
        Digivents app = (Digivents) context.getApplicationContext();
        // Offline, this returns without touching the repository, yet the callback overload still
        // reports true.
        if (!IoUtils.isNetworkConnected(app)) return;
        // A null query means only idEvento and idUser are sent, together with the auth cookie.
        List<EvtUserMinimal> users = Utility.GSON.fromJson(NetworkingApi.get(app, "EvtUserRecentChats", null),
                new TypeToken<List<EvtUserMinimal>>() {}.getType());
        EvtUserRecentChatsRepository.instance(app).setData(users);
    }

    /**
     * Reports true after every load that does not throw, the offline no-op included. Any exception
     * goes to notifyError, and done is not called.
     */
    public static void load(final Context context, final AsyncCallback<Boolean> callback) {
        new Thread(() -> {
            try {
                load(context);
                callback.notifyComplete(true);
            } catch (Exception e) {
                callback.notifyError(e);
            }
        }).start();
    }
}
