/*
 * Follows the home screen's function list into the screens it opens, reading intents from taps and
 * row labels from the list adapters. It needs content downloaded first, and it reads logged
 * statistics from the test server.
 */
package com.raltalix.digivents;

import android.content.Intent;
import android.widget.ListView;

import com.raltalix.digivents.activities.*;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.junit.Test;
import org.robolectric.*;

import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

public class HomeTest extends TestBase {

    /**
     * Joins each adapter item's Descrizione with a trailing semicolon; two rows give
     * "Info;Media;". One string comparison then checks both order and count.
     */
    private static String rows(ListView lv) {
        String s = "";
        for (int i = 0; i < lv.getAdapter().getCount(); i++) s += ((Map<?, ?>) lv.getAdapter().getItem(i)).get("Descrizione") + ";";
        return s;
    }

    /**
     * Clicks by position with no row view and returns the intent LoginTest.started yields after
     * the click.
     */
    private static Intent tap(ListView lv, int pos) {
        lv.performItemClick(null, pos, pos);
        return LoginTest.started();
    }

    private static ListView list(Intent intent) {
        return Robolectric.buildActivity(TipoOggettoListaActivity.class, intent).setup().get().findViewById(R.id.lvList);
    }

    @Test
    public void homeFunctionsOpenScreensOrTypeLists() throws Exception {
        assertTrue(ContentDownloader.downloadContent(RuntimeEnvironment.getApplication()));
        ListView home = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.lvList);
        assertEquals("Info;Media;Agenda;Networking;", rows(home));
        // Position 0 is the Info function, and its page address is built from the server base URL.
        assertEquals(server.baseUrl() + "pages/info", tap(home, 0).getStringExtra("PAGE_URI"));

        ListView types = list(tap(home, 1));
        assertEquals("Video;Documenti;Il mio QR;Messaggi;Video YouTube;Foto con cornice;", rows(types));
        assertEquals("https://www.youtube.com/watch?v=DgvDemo2026", tap(types, 4).getStringExtra("pathVideo"));
        assertEquals(OverlayAlleanzaActivity.class.getName(), tap(types, 5).getComponent().getClassName());
        Intent messaggio = tap(types, 3);
        assertEquals("Benvenuti", messaggio.getStringExtra("subject"));
        // The id is read through Number because the recorded value may be decoded as a double. A
        // MODULO statistic for object 204 must appear after the messages tap.
        BooleanSupplier logged = () -> server.stats().stream().anyMatch(m -> "MODULO".equals(m.get("Tipo")) && ((Number) m.get("IdOggetto")).longValue() == 204);
        waitFor(logged);
        assertTrue(logged.getAsBoolean());

        // Documenti narrows the list to two of the six media types.
        assertEquals("Il mio QR;Messaggi;", rows(list(tap(types, 1))));

        // a function of one type lists its objects, and a tap opens the type
        ListView info = list(new Intent(RuntimeEnvironment.getApplication(), TipoOggettoListaActivity.class).putExtra("IdFunzione", 10L));
        assertEquals("Informazioni sull'evento;", rows(info));
        assertEquals(server.baseUrl() + "pages/info", tap(info, 0).getStringExtra("PAGE_URI"));
        // a list type without objects yet is still listed
        ((Digivents) RuntimeEnvironment.getApplication()).getApplicationData().findTipoOggetto(3).getOggetti().clear();
        assertEquals("Video;Documenti;Il mio QR;Messaggi;Video YouTube;Foto con cornice;", rows(list(tap(home, 1))));
    }
}
