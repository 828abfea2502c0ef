package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUserMinimal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event's users as the networking screens show them (api/EvtUserMinimal), kept in the local
 * database.
 */
public class EvtUserMinimalService extends DomainService<EvtUserMinimal> {
    public EvtUserMinimalService(Context context) {
        super(EvtUserMinimal.class, context);
    }

    public EvtUserMinimal findByIdInDb(long id) throws Exception {
        Map<String, Object> where = new HashMap<>();
        where.put("Id", id);
        return getDigiventsContext().getDbHelper().findFirst(EvtUserMinimal.class, where);
    }

    /**
     * The stored users, in a list the handler may change.
     */
    public void loadFromDb(final TaskCompleteHandler<List<EvtUserMinimal>> handler) {
        new Thread(() -> {
            try {
                handler.notifySuccess(new ArrayList<>(getDigiventsContext().getDbHelper().find(EvtUserMinimal.class, new HashMap<>())));
            } catch (Exception e) {
                handler.notifyError(e);
            } finally {
                handler.notifyComplete();
            }
        }).start();
    }
}
