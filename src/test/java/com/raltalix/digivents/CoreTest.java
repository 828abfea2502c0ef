/*
 * Checks the data layer against the test server: content download into the application data and
 * its lookups, session persistence across a fresh ApplicationData_V2, and refusal of an unknown
 * event. It also covers DatabaseHelper queries and replacement by Id, the DomainService fallback
 * to local rows when offline, statistic upload, and the LazyLoader and Cubic helpers. setUp only
 * fetches the application. Tests that need content call ContentDownloader.downloadContent
 * themselves before reading it.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.net.ConnectivityManager;

import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.services.DomainService;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.ui.components.StatsManager;
import com.raltalix.digivents.ui.components.imagezoom.easing.Cubic;
import com.raltalix.digivents.ui.listeners.LazyLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CoreTest extends TestBase {
    private Digivents app;

    @Before
    public void setUp() {
        app = (Digivents) RuntimeEnvironment.getApplication();
    }

    @Test
    public void contentFromServerFillsApplicationData() throws Exception {
        assertTrue(ContentDownloader.downloadContent(app));
        ApplicationData_V2 data = app.getApplicationData();
        assertEquals("DEMO2026", data.evento().getCodice());
        assertEquals("Info", data.findFunzione(10).getNome());
        assertEquals("Video", data.findTipoOggetto(2).getTipoBaseTipoOggetto());
        // Objects of a type are maps. The expected Long.valueOf(2001L) only equals a Long, so a
        // Double 2001.0 here would fail, unlike the statistic below, whose IdOggetto arrives as
        // 2001.0.
        assertEquals(Long.valueOf(2001L), data.findTipoOggetto(2).getOggetti().get(0).get("Id"));
        assertEquals("Sala A", data.findSessioneCheckin(602).getLocation());
        assertEquals("Cena di gala", data.findAppuntamentoInAgenda(702).getTitolo());
        assertEquals("Sala A", data.findBeacon("b9407f30-f5f8-466e-aff9-25556b57fe6d", 100, 2).getNome());
        // Minor 9 has no beacon entry, so the lookup returns null instead of throwing.
        assertNull(data.findBeacon("b9407f30-f5f8-466e-aff9-25556b57fe6d", 100, 9));
        assertEquals("Tavolo 7", data.findAppointmentMatchTable(802).TableName);
        assertEquals(11, data.findToHelpDesk().getIdTipoOggetto());
        List<Long> home = new ArrayList<>();
        for (Funzione f : data.findFunzioniHome()) home.add(f.getId());
        // List.of compares element by element in order, so both the set and the sequence of home
        // functions are checked.
        assertEquals(List.of(10L, 20L, 30L, 40L), home);
    }

    @Test
    public void sessionAndContentSurviveRestart() throws Exception {
        ContentDownloader.downloadContent(app);
        EvtUser user = new EvtUser();
        user.setNome("Mario");
        ApplicationData_V2 data = app.getApplicationData();
        data.LOGGED = true;
        data.ID_USER(501L);
        data.USER_FULL(user);

        // A new instance on the same context must read back what the setters wrote, as it would
        // after a restart.
        ApplicationData_V2 restarted = new ApplicationData_V2(app);
        assertTrue(restarted.LOGGED);
        assertEquals(501, restarted.ID_USER());
        assertEquals("Mario", restarted.USER_FULL().getNome());
        assertEquals("DEMO2026", restarted.evento().getCodice());

        // Clearing the id with null reads back as 0, not as null.
        restarted.ID_USER(null);
        assertEquals(0, restarted.ID_USER());
    }

    @Test
    public void contentOfAnUnknownEventIsRefused() {
        app.getApplicationData().ID_EVENTO(4242);
        try {
            // fail() throws AssertionError, which is an Error. The catch of Exception below does
            // not swallow it, so the test still fails if no exception comes.
            ContentDownloader.downloadContent(app);
            fail();
        } catch (Exception e) {
            assertEquals("Event not found", e.getMessage());
        }
        // The refused download leaves no event in memory.
        assertNull(app.getApplicationData().evento());
    }

    /**
     * Builds a card row from JSON for user 501. Visibile is the string "True" or "False", which is
     * what the where maps compare against.
     */
    private static ScambioBiglietti card(long id, long letto, String visibile) {
        return Utility.GSON.fromJson("{\"Id\":" + id + ",\"IdEvtUser\":501,\"IdUtenteLetto\":" + letto
                + ",\"Visibile\":\"" + visibile + "\"}", ScambioBiglietti.class);
    }

    @Test
    public void databaseFindsAddsReplacesAndDeletes() throws Exception {
        DatabaseHelper db = app.getDbHelper();
        Map<String, Object> where = new HashMap<>();
        where.put("Visibile", "True");
        // An empty table yields an empty list, not null.
        assertTrue(db.find(ScambioBiglietti.class, where).isEmpty());
        assertEquals(0, db.getCount(ScambioBiglietti.class));

        db.add(card(1, 502, "True"));
        db.add(card(2, 503, "False"));
        // Id 1 is added again, yet the count stays at 2 and the visible row then has IdUtenteLetto
        // 504. So add replaced the first card instead of duplicating it.
        db.add(card(1, 504, "True"));
        assertEquals(2, db.getCount(ScambioBiglietti.class));
        List<ScambioBiglietti> visible = db.find(ScambioBiglietti.class, where);
        assertEquals(1, visible.size());
        assertEquals(504, visible.get(0).getIdUtenteLetto());

        where.put("IdUtenteLetto", 503L);
        assertNull(db.findFirst(ScambioBiglietti.class, where));
        // visible.get(0) is card 1, so only the card with Id 2 remains.
        db.delete(visible.get(0));
        assertEquals(1, db.getCount(ScambioBiglietti.class));
    }

    @Test
    public void domainServiceOfflineReturnsTheLocalCopyOnTheMainThread() throws Exception {
        app.getDbHelper().add(card(1, 502, "True"));
        app.getDbHelper().add(card(2, 503, "False"));
        // With no active network, load uses the local rows, filtered by the query params below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DomainService<ScambioBiglietti> service = new DomainService<ScambioBiglietti>(ScambioBiglietti.class, app) {
            @Override
            protected Map<String, Object> getQueryParams() {
                Map<String, Object> q = new HashMap<>();
                q.put("Visibile", "True");
                return q;
            }
        };
        // The anonymous handler cannot assign a local variable, so this list collects the single
        // callback value for waitFor and the assertions.
        final List<List<ScambioBiglietti>> result = new ArrayList<>();
        service.load(new TaskCompleteHandler<List<ScambioBiglietti>>() {
            @Override
            protected void success(List<ScambioBiglietti> list) {
                // The success callback must run on the main looper even though the data comes from
                // the local database.
                assertSame(android.os.Looper.getMainLooper(), android.os.Looper.myLooper());
                result.add(list);
            }

            @Override
            protected void failure(Exception e) {
            }
        });
        waitFor(() -> !result.isEmpty());
        assertEquals(1, result.get(0).size());
        // Only card 1 has Visibile "True", so one row with IdUtenteLetto 502 comes back.
        assertEquals(502, result.get(0).get(0).getIdUtenteLetto());
    }

    @Test
    public void statisticsReachTheServer() throws Exception {
        // The server keeps earlier statistics, so the test waits for growth past the starting
        // count and then reads the last entry.
        int before = server.stats().size();
        StatsManager.getInstance().addStats(new Statistica(app, 2001L, StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME));
        waitFor(() -> server.stats().size() > before);
        Map<String, Object> stat = server.stats().get(server.stats().size() - 1);
        assertEquals("FUNZIONE", stat.get("Tipo"));
        // The recorded statistic holds the id as the double 2001.0.
        assertEquals(2001.0, stat.get("IdOggetto"));
    }

    @Test
    public void lazyLoaderAsksOnceNearTheEndUntilTheListGrows() {
        final int[] calls = {0};
        LazyLoader loader = new LazyLoader() {
            @Override
            public void loadMore(android.widget.AbsListView view, int first, int visible, int total) {
                calls[0]++;
            }
        };
        // Arguments are first visible item, visible count and total. At 0 plus 10 of 50 the end is
        // far, so nothing loads. At 30 and then 35 of 50 only one call is made for that total.
        // Once the total grows to 75, position 45 (55 of 75) is still too far, and 60 (70 of 75)
        // asks again.
        loader.onScroll(null, 0, 10, 50);
        assertEquals(0, calls[0]);
        loader.onScroll(null, 30, 10, 50);
        loader.onScroll(null, 35, 10, 50);
        assertEquals(1, calls[0]);
        loader.onScroll(null, 45, 10, 75);
        assertEquals(1, calls[0]);
        loader.onScroll(null, 60, 10, 75);
        assertEquals(2, calls[0]);
    }

    @Test
    public void cubicCurves() {
        Cubic cubic = new Cubic();
        // The values fit cubic easing with arguments time, start, change, duration. easeIn gives
        // 1*(5/10)^3 = 0.125, and easeOut gives 1*((0.5-1)^3+1)+10 = 10.875. easeInOut gives
        // 1/2*1^3 = 0.5 at half time and reaches start plus change, 0+2 = 2.0, at full time.
        assertEquals(0.125, cubic.easeIn(5, 0, 1, 10), 1e-9);
        assertEquals(10.875, cubic.easeOut(5, 10, 1, 10), 1e-9);
        assertEquals(0.5, cubic.easeInOut(5, 0, 1, 10), 1e-9);
        assertEquals(2.0, cubic.easeInOut(10, 0, 2, 10), 1e-9);
    }
}
