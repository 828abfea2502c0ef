/*
 * Read-only holder of one event's id, its Denominazione and Codice text, and a default IANA time
 * zone name; there is no setter, so nothing in the shown code assigns these fields.
 */
package com.raltalix.digivents.domain.models;

public class Evento {
    private long Id;
    private String Denominazione;
    private String Codice;
    private String TimeZoneIANADefault;

    public Evento() {
    }

    public long getId() { return Id; }
    public String getDenominazione() { return Denominazione; }
    public String getCodice() { return Codice; }
    public String getTimeZoneIANADefault() { return TimeZoneIANADefault; }
}
