/*
 * Read-only participant record that EvtUserParticipantService loads: an id, user name, names,
 * company, role and picture URL.
 */
package com.raltalix.digivents.domain.models;

public class EvtUserParticipant {
    private long Id;
    private String User;
    private String Nome;
    private String Cognome;
    private String Azienda;
    private String Ruolo;
    private String PictureUrl;

    public EvtUserParticipant() {
    }

    public long getId() { return Id; }
    public String getUser() { return User; }
    public String getNome() { return Nome; }
    public String getCognome() { return Cognome; }
    public String getAzienda() { return Azienda; }
    public String getRuolo() { return Ruolo; }
    public String getPictureUrl() { return PictureUrl; }

    /**
     * Null parts become empty before the join and trim, so the result is never null and has no
     * stray edge space.
     */
    public String getFullName() {
        return ((Nome == null ? "" : Nome) + " " + (Cognome == null ? "" : Cognome)).trim();
    }
}
