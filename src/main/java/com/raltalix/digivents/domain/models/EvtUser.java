/*
 * Full user record of an event, as EvtUserGateway decodes it from the login and users answers and
 * EvtUserRepository keeps it in the local database. Id, UserKey, Groups and the two dates have
 * only getters, so they hold whatever the decoded answer carried, while the profile, contact and
 * social fields and the Chat flag can also be changed through setters.
 */
package com.raltalix.digivents.domain.models;

import java.util.Date;

public class EvtUser {
    private long Id;
    private String UserKey;
    private String User;
    private String Pass;
    private String Nome;
    private String Cognome;
    private String Azienda;
    private String Ruolo;
    private String Email;
    private String Instagram;
    private String Twitter;
    private String Linkedin;
    private String Facebook;
    private String Groups;
    /**
     * Both dates stay null unless the decoded answer carries them, so callers must check before
     * comparing.
     */
    private Date DataScadenzaPassword;
    private Date DataCessazioneUtente;
    private boolean Chat;

    public EvtUser() {
    }

    public long getId() { return Id; }
    public String getUserKey() { return UserKey; }
    public String getUser() { return User; }
    public void setUser(String user) { User = user; }
    public String getPass() { return Pass; }
    public void setPass(String pass) { Pass = pass; }
    public String getNome() { return Nome; }
    public void setNome(String nome) { Nome = nome; }
    public String getCognome() { return Cognome; }
    public void setCognome(String cognome) { Cognome = cognome; }
    public String getAzienda() { return Azienda; }
    public void setAzienda(String azienda) { Azienda = azienda; }
    public String getRuolo() { return Ruolo; }
    public void setRuolo(String ruolo) { Ruolo = ruolo; }
    public String getEmail() { return Email; }
    public void setEmail(String email) { Email = email; }
    public String getInstagram() { return Instagram; }
    public void setInstagram(String instagram) { Instagram = instagram; }
    public String getTwitter() { return Twitter; }
    public void setTwitter(String twitter) { Twitter = twitter; }
    public String getLinkedin() { return Linkedin; }
    public void setLinkedin(String linkedin) { Linkedin = linkedin; }
    public String getFacebook() { return Facebook; }
    public void setFacebook(String facebook) { Facebook = facebook; }
    public String getGroups() { return Groups; }
    public Date getDataScadenzaPassword() { return DataScadenzaPassword; }
    public Date getDataCessazioneUtente() { return DataCessazioneUtente; }
    /**
     * Chat is a primitive, so it reads false whenever it was never set.
     */
    public boolean isChat() { return Chat; }
    public void setChat(boolean chat) { Chat = chat; }

    /**
     * Joins first and last name with one space and trims, so a null part drops out: Nome "Anna"
     * with Cognome null gives "Anna", and both null give an empty string, never null.
     */
    public String getFullName() {
        return ((Nome == null ? "" : Nome) + " " + (Cognome == null ? "" : Cognome)).trim();
    }
}
