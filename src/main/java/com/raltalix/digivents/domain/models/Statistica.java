/*
 * It is built once through its only constructor and has no methods to change it afterwards.
 */
package com.raltalix.digivents.domain.models;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.Date;

/**
 * One usage statistic: which object (or module) the user opened, from where and when.
 */
public class Statistica {
    private long IdEvento;
    private long IdUser;
    private long IdOggetto;
    private String Tipo;
    private long IdPadre;
    private String TipoPadre;
    private Date Data;

    /**
     * Takes the event and user ids from the application data at build time and stamps the current
     * time, so the record reflects who was logged in when it was made. Both type enums are stored
     * as their toString text, and a null tipo or tipoPadre throws a NullPointerException.
     */
    public Statistica(Digivents context, long idOggetto, StatsManager.StatsType tipo, long idPadre, StatsManager.StatsType tipoPadre) {
        IdEvento = context.getApplicationData().ID_EVENTO();
        IdUser = context.getApplicationData().ID_USER();
        IdOggetto = idOggetto;
        Tipo = tipo.toString();
        IdPadre = idPadre;
        TipoPadre = tipoPadre.toString();
        Data = new Date();
    }
}
