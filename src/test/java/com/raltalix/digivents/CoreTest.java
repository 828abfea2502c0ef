package com.raltalix.digivents;

import org.robolectric.RuntimeEnvironment;

import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.junit.Test;

import static org.junit.Assert.*;

public class CoreTest extends TestBase {

    @Test
    public void contentFromServerFillsApplicationData() throws Exception {
        Digivents app = (Digivents) RuntimeEnvironment.getApplication();
        assertTrue(ContentDownloader.downloadContent(app));
        ApplicationData_V2 data = app.getApplicationData();
        assertEquals("DEMO2026", data.evento().getCodice());
        assertEquals("Info", data.findFunzione(10).getNome());
    }
}
