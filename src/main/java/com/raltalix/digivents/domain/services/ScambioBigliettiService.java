/*
 * Manages exchanged contact records for the current user in the local database. It supplies query
 * filters for the current user's visible records. It checks whether a scanned user is already
 * stored, and inserts a record only when it is not yet present. It builds a contact list from the
 * exchanged users plus users bookmarked as viewed profiles, removes bookmark duplicates, sorts the
 * list by name and delivers it to a handler from a background thread.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScambioBigliettiService extends DomainService<ScambioBiglietti>
{
    public ScambioBigliettiService(Context context)
    {
        super(ScambioBiglietti.class, context);
    }

    /**
     * Filters to records owned by the logged-in user that are visible and shown in the generic
     * app. The flags are passed as the string "True".
     */
    @Override
    protected Map<String, Object> getQueryParams() {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("IdEvtUser", getDigiventsContext().getApplicationData().ID_USER());
        queryParams.put("Visibile", "True");
        queryParams.put("VisibleInGenericApp", "True");
        return queryParams;
    }

    public boolean alreadyAddedInContactList(long idUtenteLetto) {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("IdUtenteLetto", idUtenteLetto);

        // Any lookup failure is reported as not added rather than thrown.
        try {
            return getDigiventsContext().getDbHelper().findFirst(ScambioBiglietti.class, queryParams) != null;
        } catch (Exception e)
        {
            return false;
        }
    }

    public void add(ScambioBiglietti sc) throws Exception
    {
        DatabaseHelper helper = getDigiventsContext().getDbHelper();

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("Id", sc.getId());
        queryParams.put("IdUtenteLetto", sc.getIdUtenteLetto());
        // A record matching both Id and IdUtenteLetto is skipped, so repeated adds insert once.
        // Errors from find or add reach the caller.
        if (!helper.find(ScambioBiglietti.class, queryParams).isEmpty()) return;

        helper.add(sc);
    }

    public void getEvtUserList(final TaskCompleteHandler<List<EvtUserMinimal>> handler) {
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                try {

                    List<ScambioBiglietti> exchanges = load();
                    EvtUserMinimalService evtUserService = getDigiventsContext().getService(EvtUserMinimalService.class);
                    List<EvtUserMinimal> retVal = new ArrayList<>();

                    // Rubrica
                    for (ScambioBiglietti sc: exchanges)
                    {
                        // Exchanged users missing from the local database are skipped. Every
                        // exchange adds its user, so duplicates among exchanges are kept.
                        EvtUserMinimal u = evtUserService.findByIdInDb(sc.getIdUtenteLetto());
                        if (u == null) continue;
                        retVal.add(u);
                    }

                    // Bookmark
                    List<Map> userBookmark = IoUtils.readBookmarks(getDigiventsContext(), false);
                    for (Map u: userBookmark)
                    {
                        if (!u.containsKey("tipo")) continue;
                        // Only bookmarks whose tipo matches the ViewProfile name, ignoring case,
                        // become contacts.
                        if (!u.get("tipo").toString().equalsIgnoreCase(EvtUserBookmarkType.ViewProfile.toString())) continue;

                        // A non-numeric id throws here, and the whole list is abandoned through
                        // notifyError.
                        long userId = Long.parseLong(u.get("id").toString());

                        EvtUserMinimal userAlreadyPresent = null;
                        // A linear scan by id. Because exchanged users were added first, a
                        // bookmarked user already in the list is not added twice.
                        for (EvtUserMinimal ru: retVal)
                        {
                            if (ru.getId() == userId)
                            {
                                userAlreadyPresent = ru;
                                break;
                            }
                        }

                        if (userAlreadyPresent != null) continue;

                        EvtUserMinimal user = evtUserService.findByIdInDb(userId);
                        if (user == null) continue;

                        retVal.add(user);
                    }

                    // Ordino rubrica in ordine alfabetico
                    Collections.sort(retVal, new Comparator<EvtUserMinimal>()
                    {
                        @Override
                        public int compare(EvtUserMinimal lhs, EvtUserMinimal rhs)
                        {
                            // Comparison is on lowercased full names. Collections.sort is stable,
                            // so equal names keep their insertion order.
                            return lhs.getFullName().toLowerCase().compareTo(rhs.getFullName().toLowerCase());
                        }
                    });

                    // The sorted list is delivered, and notifyComplete follows in finally after
                    // either success or error.
                    handler.notifySuccess(retVal);
                } catch (Exception e) {
                    handler.notifyError(e);
                } finally {
                    handler.notifyComplete();
                }
            }
        }).start();
    }
}
