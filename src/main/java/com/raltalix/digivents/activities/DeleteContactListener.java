/*
 * Handles the positive button of a delete-contact dialog for one row of the networking contact
 * list. The server call runs on a new thread behind a wait dialog. The bookmark and the local
 * exchange row are removed only after the server reports no error, and view changes go back
 * through runOnUiThread. Every step reads the contact again through adapter.getItem(position), so
 * the adapter must still hold the same contact at that position while the thread runs.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Confirm action for deleting a contact. It deletes the contact on the server, then removes the
 * bookmark, deletes the local ScambioBiglietti row and reloads the leads.
 */
class DeleteContactListener implements DialogInterface.OnClickListener {
    /**
     * The adapter supplies the contact at position and also its activity, which gives the context,
     * strings, application data and loadLeads.
     */
    final NewNetworkingActivity.MyContactListAdapter adapter;
    final int position;

    /**
     * The swiped row; it is closed only when the server delete succeeds and a local exchange row
     * is found.
     */
    final SwipeLayout swipeView;

    DeleteContactListener(NewNetworkingActivity.MyContactListAdapter adapter, int position, SwipeLayout swipeView) {
        this.adapter = adapter;
        this.position = position;
        this.swipeView = swipeView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Offline, only a toast is shown and no request is made; the dialog is already dismissed
        // and the row stays open.
        if (!IoUtils.isNetworkConnected(adapter.activity.getDigiventsContext()))
            Utility.showToast(adapter.activity, adapter.activity.getString(R.string.download_error));
        else {
            // Request body: ID_E is the current event, ID_UR the current user and ID_UO the
            // contact's idEvtUser.
            LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();

            map.put("ID_E", adapter.activity.getApplicationData().ID_EVENTO());
            map.put("ID_UR", adapter.activity.getApplicationData().ID_USER());
            map.put("ID_UO", adapter.getItem(position).idEvtUser);
            final String authCookie = Utility.loadUserPreference(adapter.activity, "AUTH_COOKIE");

            // -- ATTENZIONE -- cancellare anche l'agenda personale
            final ProgressDialog dialogWait = ProgressDialog.show(adapter.activity, adapter.activity.getString(R.string.app_name), adapter.activity.getString(R.string.please_wait));

            // execute blocks, so the request runs on a plain thread, and results that touch views
            // are posted back with runOnUiThread.
            new Thread(() -> {
                try {

                    // execute returns the whole HTTP response; a non-2xx answer has no body, so
                    // the error check below throws and the catch block handles it.
                    ServiceResponse<?> serviceResponse = ServiceFactory
                            .getService()
                            .deleteContact(authCookie, map)
                            .execute()
                            .body();

                    // On a server error the wait dialog closes and the error is shown. The row
                    // stays open and the bookmark is kept.
                    if(serviceResponse.error != null && !serviceResponse.error.isEmpty()) {
                        adapter.activity.runOnUiThread(() -> {
                            dialogWait.dismiss();
                            Utility.showToast(adapter.activity, serviceResponse.error);
                        });

                    } else {

                        // elimino lo scambio di biglietti dall'agenda personale
                        EvtUserBookmarkService.setBookmark(adapter.activity.getDigiventsContext(), EvtUserBookmarkType.Oggetto, "" + adapter.getItem(position).idEvtUser, false, null);

                        // cerco l'id dello scambio biglietti per poterlo eliminare
                        Map<String, Object> filter = new HashMap<>();
                        // The local exchange row is matched by the contact's idEvtUser in
                        // IdUtenteLetto; findFirst gives at most one row, so only that match is
                        // deleted.
                        filter.put("IdUtenteLetto", adapter.getItem(position).idEvtUser);
                        ScambioBiglietti scambio = adapter.activity.getDigiventsContext().getDbHelper().findFirst(ScambioBiglietti.class, filter);

                        // With no local row the bookmark is still cleared, but only the dialog
                        // closes: the row stays open, no toast appears and the leads are not
                        // reloaded.
                        if(scambio != null) {

                            adapter.activity.getDigiventsContext().getDbHelper().delete(scambio); // scambio biglietti

                            adapter.activity.runOnUiThread(() -> {

                                dialogWait.dismiss();
                                swipeView.close();
                                Utility.showToast(adapter.activity, R.string.contact_deleted);
                                // Reloads the leads after the row has closed and the toast is
                                // shown.
                                adapter.activity.loadLeads();
                            });

                        } else {
                            adapter.activity.runOnUiThread(() -> dialogWait.dismiss());
                        }
                    }
                } catch (Exception e) {
                    // Any exception closes the wait dialog and shows the download error.
                    adapter.activity.runOnUiThread(() -> dialogWait.dismiss());
                    e.printStackTrace();
                    Utility.showToast(adapter.activity, adapter.activity.getString(R.string.download_error));
                }
            }).start();
        }
    }
}
