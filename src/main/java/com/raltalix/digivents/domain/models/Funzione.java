/*
 * Read-only entry with a Nome, a Home flag, an Ordine sort value and the list of TipoOggetto under
 * it. The list stays null when never set.
 */
package com.raltalix.digivents.domain.models;

import java.util.List;

public class Funzione {
    private long Id;
    private String Nome;
    private boolean Home;
    private long Ordine;
    private List<TipoOggetto> TipiOggetto;

    public Funzione() {
    }

    public long getId() { return Id; }
    public String getNome() { return Nome; }
    public boolean isHome() { return Home; }
    public List<TipoOggetto> getTipiOggetto() { return TipiOggetto; }

    public long getOrdine() {
        return Ordine;
    }
}
