/*
 * A record with getters only, filled by reflection through the no-argument constructor. When
 * stored through DatabaseHelper, Id is the primary key and Data is kept as epoch milliseconds.
 */
package com.raltalix.digivents.domain.models;

import java.util.Date;

public class Appuntamento {
    private long Id;
    private long IdTipoOggetto;
    private String Titolo;
    private String Testo;
    private String Dettaglio;
    private Date Data;

    public Appuntamento() {
    }

    public long getId() { return Id; }
    public long getIdTipoOggetto() { return IdTipoOggetto; }
    public String getTitolo() { return Titolo; }
    public String getTesto() { return Testo; }
    public String getDettaglio() { return Dettaglio; }
    public Date getData() { return Data; }
}
