package com.raltalix.digivents.synchro;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.services.DomainService;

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
        }
        return data.hasContent();
    }
}
