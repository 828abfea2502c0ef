package com.raltalix.digivents;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.activities.TipoOggettoListaActivity;
import com.raltalix.digivents.activities.WebViewActivity;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends TestBase {

    private static String row(ListView lv, int pos) {
        return (String) ((Map<?, ?>) lv.getAdapter().getItem(pos)).get("Descrizione");
    }

    private static Intent tap(Digivents app, ListView lv, int pos) {
        lv.performItemClick(null, pos, pos);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homeFunctionsOpenScreensOrTypeLists() throws Exception {
        Digivents app = (Digivents) RuntimeEnvironment.getApplication();
        assertTrue(ContentDownloader.downloadContent(app));
        ListView home = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.lvList);
        assertEquals(4, home.getAdapter().getCount());
        Intent info = tap(app, home, 0);
        assertEquals(WebViewActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(server.baseUrl() + "pages/info", info.getStringExtra("PAGE_URI"));

        Intent media = tap(app, home, 1);
        assertEquals(20, media.getLongExtra("IdFunzione", 0));
        ListView types = Robolectric.buildActivity(TipoOggettoListaActivity.class, media).setup().get().findViewById(R.id.lvList);
        assertEquals("Video Documenti Il mio QR Messaggi", row(types, 0) + " " + row(types, 1) + " " + row(types, 2) + " " + row(types, 3));

        Intent messaggio = tap(app, types, 3);
        assertEquals(MessaggioActivity.class.getName(), messaggio.getComponent().getClassName());
        assertEquals("Benvenuti", messaggio.getStringExtra("subject"));
        waitFor(() -> server.stats().stream().anyMatch(m -> "MODULO".equals(m.get("Tipo")) && ((Number) m.get("IdOggetto")).longValue() == 204));
        assertTrue(server.stats().stream().anyMatch(m -> "MODULO".equals(m.get("Tipo")) && ((Number) m.get("IdOggetto")).longValue() == 204));

        Intent lista = tap(app, types, 1);
        assertEquals("4,5", lista.getStringExtra("idList"));
        ListAdapter listed = ((ListView) Robolectric.buildActivity(TipoOggettoListaActivity.class, lista).setup().get().findViewById(R.id.lvList)).getAdapter();
        assertEquals(2, listed.getCount());
        assertEquals("Il mio QR", ((Map<?, ?>) listed.getItem(0)).get("Descrizione"));
    }
}
