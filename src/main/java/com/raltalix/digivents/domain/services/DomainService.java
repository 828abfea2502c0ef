/*
 * Subclasses choose the entity class and may override getQueryParams and getApiPath. The same
 * filter map is sent as query parameters online and passed to the database helper's find offline,
 * so a change to one side also affects the other. Both load overloads share the synchronous path;
 * the handler overload only moves it onto a new thread.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;
import android.net.Uri;

import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the domain services: load() fetches the entity list from the back end (filtered by
 * getQueryParams), replaces the local copy with it and returns it; offline it returns the local
 * copy that matches the same filter.
 */
public class DomainService<T> {
    private final Class<T> entityClass;
    private final Context context;

    public DomainService(Class<T> entityClass, Context context) {
        this.entityClass = entityClass;
        this.context = context;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public Digivents getDigiventsContext() {
        return (Digivents) context.getApplicationContext();
    }

    public ApplicationData_V2 getApplicationData() {
        return getDigiventsContext().getApplicationData();
    }

    /**
     * Default is no extra filter: nothing is added to the URL, and offline an empty map is passed
     * to find.
     */
    protected Map<String, Object> getQueryParams() {
        return new HashMap<>();
    }

    /**
     * The back end path of the entity list, under api/.
     */
    protected String getApiPath() {
        // For example, EvtUserProfileField gives api/EvtUserProfileField.
        return entityClass.getSimpleName();
    }

    /**
     * Does network I/O on the calling thread, which Android refuses on the main thread; the
     * handler overload runs it on a new thread instead.
     */
    public List<T> load() throws Exception {
        Map<String, Object> where = getQueryParams();
        if (IoUtils.isNetworkConnected(getApplicationContext())) {
            Uri.Builder url = Uri.parse(ApplicationData_V2.DIGIVENTS_API_URL + "api/" + getApiPath()).buildUpon()
                    .appendQueryParameter("idEvento", String.valueOf(getApplicationData().ID_EVENTO()))
                    .appendQueryParameter("lang", getApplicationData().LINGUA);
            // A user id of 0 is taken as no user, so an anonymous load omits idUser.
            if (getApplicationData().ID_USER() != 0)
                url.appendQueryParameter("idUser", String.valueOf(getApplicationData().ID_USER()));
            // Filter values go through String.valueOf, so a null value is sent as the text "null".
            for (Map.Entry<String, Object> e : where.entrySet())
                url.appendQueryParameter(e.getKey(), String.valueOf(e.getValue()));
            try {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", getDigiventsContext().getPrefHelper().authCookie());
                // Builds the List<T> type at runtime from entityClass, because the erased T cannot
                // be named in a TypeToken directly.
                List<T> list = Utility.GSON.fromJson(IoUtils.getJson(url.build().toString(), headers),
                        TypeToken.getParameterized(List.class, entityClass).getType());
                // The answer is stored before it is returned, so a later offline call finds this
                // data.
                getDigiventsContext().getDbHelper().replaceAll(entityClass, list);
                return list;
            } catch (IOException e) {
                // unreachable back end: the local copy below
            }
        }
        // Reached when offline or after an IOException. Any other exception, such as a refused
        // answer raised by IoUtils.result, propagates instead of falling back.
        return getDigiventsContext().getDbHelper().find(entityClass, where);
    }

    /**
     * Calls notifySuccess or notifyError from the new thread and then notifyComplete in every
     * case, so the handler decides which thread its work runs on.
     */
    public void load(final TaskCompleteHandler<List<T>> handler) {
        new Thread(() -> {
            try {
                handler.notifySuccess(load());
            } catch (Exception e) {
                handler.notifyError(e);
            } finally {
                handler.notifyComplete();
            }
        }).start();
    }
}
