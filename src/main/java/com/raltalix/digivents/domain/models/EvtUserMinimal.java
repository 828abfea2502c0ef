/*
 * Slim, read-only user record that EvtUserMinimalService keeps in the local database and
 * EvtUserRecentChatsService decodes from the recent chats answer. It carries contact data, a Tag,
 * a picture URL and the Chat and Hostess flags.
 */
package com.raltalix.digivents.domain.models;

public class EvtUserMinimal {
    private long Id;
    private String UserKey;
    private String User;
    private String Nome;
    private String Cognome;
    private String Azienda;
    private String Ruolo;
    private String Email;
    private String Tag;
    private String PictureUrl;
    private boolean Chat;
    private boolean Hostess;

    public EvtUserMinimal() {
    }

    public long getId() { return Id; }
    public String getUserKey() { return UserKey; }
    public String getUser() { return User; }
    public String getNome() { return Nome; }
    public String getCognome() { return Cognome; }
    public String getAzienda() { return Azienda; }
    public String getRuolo() { return Ruolo; }
    public String getEmail() { return Email; }
    public String getTag() { return Tag; }
    public String getPictureUrl() { return PictureUrl; }
    public boolean isChat() { return Chat; }
    public boolean isHostess() { return Hostess; }

    /**
     * Uses the same joining as the other user records: null parts become empty and the result is
     * trimmed, so Nome null with Cognome "Neri" gives "Neri".
     */
    public String getFullName() {
        return ((Nome == null ? "" : Nome) + " " + (Cognome == null ? "" : Cognome)).trim();
    }
}
