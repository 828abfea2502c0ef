/*
 * Keeps a server-chosen background media file on disk for the current user and event, and stores a
 * server timestamp in preferences. The gateway returns a timestamp and URL. From these a local
 * file name and folder are derived. The file is downloaded again when the timestamp is newer, the
 * stored path differs, or the file is missing. The new timestamp and path are then saved and the
 * server is told the download finished. Every gateway call passes the event id and the stored
 * user's password. The asynchronous variants run on new threads.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.gateways.MediolanumGateway;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;

import org.json.JSONObject;

public class MediolanumWowButtonService extends DomainService {

    public MediolanumWowButtonService( Context context )
    {
        // Passes null as the model class, since this service handles no model type.
        super(null, context);
    }

    /**
     * Returns a new instance on every call, not a shared one.
     */
    public static MediolanumWowButtonService instance( Context context )
    {
        return new MediolanumWowButtonService(context);
    }

    /**
     * Unlike the synchronous method, this reports offline as an error. Otherwise the callback gets
     * true even when nothing was downloaded.
     */
    public void checkForMediaDownloadAsync( final AsyncCallback<Boolean> callback )
    {
        new Thread(new Runnable() {
            @Override
            public void run() { try {

                if (!IoUtils.isNetworkConnected(getApplicationContext())) {
                    throw new Exception(getApplicationContext().getString(R.string.download_error));
                }

                checkForMediaDownload();
                callback.notifyComplete(true);

            } catch (Exception e) {
                callback.notifyError(e);
            }
            }
        }).start();
    }

    public void checkForMediaDownload() throws Exception
    {
        // Missing network, user, result, or either JSON key ends the check silently with no
        // change.
        if (!IoUtils.isNetworkConnected(getApplicationContext()))  return;
        EvtUser u = getApplicationData().USER_FULL();
        if (u == null)  return;

        Preferences prefs = Preferences.instance(getApplicationContext());
        JSONObject result = MediolanumGateway.downloadBackgroundInfo(getApplicationData().ID_EVENTO(), getApplicationData().ID_USER(), u.getPass());
        if (result == null) return;
        if (!result.has("timestamp")) return;
        if (!result.has("url")) return;

        long timestamp = result.getLong("timestamp");
        String url = result.getString("url");

        // File name example: "a/b/bg.mp4?v=3" gives getName "bg.mp4?v=3", and cutting at the last
        // '?' leaves "bg.mp4".
        String fileName = new File(url).getName();
        if (fileName.contains("?"))
        {
            int idx = fileName.lastIndexOf("?");
            fileName = fileName.substring(0, idx);
        }

        File rootFld = getApplicationContext().getFilesDir();

        // A subfolder named after the event id is used unless the build is a single-event one that
        // is not DIGIVENTS_READY.
        if (getDigiventsContext().getConfigConstants().DIGIVENTS_READY || !getDigiventsContext().getConfigConstants().EVENTO_SINGOLO)
        {
            rootFld = new File(rootFld, "" + getApplicationData().ID_EVENTO());
        }
        if (!rootFld.exists()) rootFld.mkdirs();
        File mediaFile = new File(rootFld, fileName);

        long tsFromPrefs = prefs.mediolanumMediaInfoTs();
        String pathFromPrefs = prefs.mediolanumMediaFile();

        // The path comparison ignores case. A new event folder changes the path, which forces a
        // download even with an equal timestamp.
        if (timestamp > tsFromPrefs || !mediaFile.getAbsolutePath().equalsIgnoreCase(pathFromPrefs) || !mediaFile.exists())
        {
            if (mediaFile.exists()) mediaFile.delete();

            // Scarico file
            MediolanumGateway.downloadFile(getDigiventsContext(), getApplicationData().ID_EVENTO(), url, mediaFile);

            // Preferences are written only after downloadFile returns. A download that throws
            // leaves the old values, so the next check retries.
            prefs.mediolanumMediaInfoTs(timestamp);
            prefs.mediolanumMediaFile(mediaFile.getAbsolutePath());

            // Informo il server
            MediolanumGateway.traceDownloadComplete( getDigiventsContext(), getApplicationData().ID_EVENTO(), u.getPass() );
        }
    }

    /**
     * Runs on a new thread with no callback. Any exception is dropped, so the caller gets no
     * result or error.
     */
    public void updateWowTimestampAsync()
    {
        new Thread(new Runnable() {
            @Override
            public void run() { try {

                updateWowTimestamp();

            } catch (Exception e) {
            }
            }
        }).start();
    }

    /**
     * Throws when offline but returns quietly when no user is stored.
     */
    public void updateWowTimestamp() throws Exception
    {
        if (!IoUtils.isNetworkConnected(getApplicationContext())) throw new Exception(getApplicationContext().getString(R.string.download_error));

        EvtUser u = getApplicationData().USER_FULL();
        if (u == null) return;

        long ts = MediolanumGateway.getWowTimestamp(getDigiventsContext(), getApplicationData().ID_EVENTO(), u.getPass());
        Preferences.instance(getApplicationContext()).mediolanumWowTimestamp(ts);
    }

}
