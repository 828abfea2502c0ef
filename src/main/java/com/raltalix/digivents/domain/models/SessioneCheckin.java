/*
 * Read-only session record with a name, description, location, a validity range from
 * Sessione_ValidoDal to Sessione_ValidoAl, and a boolean Stato.
 */
package com.raltalix.digivents.domain.models;

import java.util.Date;

public class SessioneCheckin {
    private long Id;
    private String Nome;
    private String Descrizione;
    private String Location;
    /**
     * The range bounds are java.util.Date values, so they are absolute instants with no time zone
     * of their own.
     */
    private Date Sessione_ValidoDal;
    private Date Sessione_ValidoAl;
    private boolean Stato;

    public SessioneCheckin() {
    }

    public long getId() { return Id; }
    public String getNome() { return Nome; }
    public String getDescrizione() { return Descrizione; }
    public String getLocation() { return Location; }
    public Date getSessione_ValidoDal() { return Sessione_ValidoDal; }
    public Date getSessione_ValidoAl() { return Sessione_ValidoAl; }
    public boolean isStato() { return Stato; }
}
