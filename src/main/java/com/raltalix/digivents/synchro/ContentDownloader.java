package com.raltalix.digivents.synchro;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.services.DomainService;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.domain.services.MyAgendaService;

import java.util.List;

/**
 * Downloads the event's content from the back end into the application data.
 */
public class ContentDownloader {

    /**
     * Online, fetches and stores the current event's content; offline, the stored copy stays.
     * Returns whether content is available.
     */
    public static boolean downloadContent(Context context) throws Exception {
        ApplicationData_V2 data = ((Digivents) context.getApplicationContext()).getApplicationData();
        if (IoUtils.isNetworkConnected(context)) {
            String url = ApplicationData_V2.DIGIVENTS_API_URL + "api/events/" + data.ID_EVENTO() + "/content?lang=" + data.LINGUA;
            data.setContent(IoUtils.getJson(url, null).toString());
            new DomainService<>(EvtUserProfileField.class, context).load();
            if (data.LOGGED) {
                Digivents app = (Digivents) context.getApplicationContext();
                app.getService(EvtUserMinimalService.class).load();
                EvtUserBookmarkService.read(app, true);
            }
        }
        return data.hasContent();
    }

    /**
     * The logged-in user's agenda, fetched by MyAgendaService (kept in the local DB for offline use).
     */
    public static List<MyAgendaView> readMyAgendaView(Context context) throws Exception {
        return ((Digivents) context.getApplicationContext()).getService(MyAgendaService.class).load();
    }
}
