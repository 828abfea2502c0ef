/*
 * A beacon record with getters only, filled by reflection through the no-argument constructor.
 * Through DatabaseHelper, Id is its primary key and Stato is stored as 0/1.
 */
package com.raltalix.digivents.domain.models;

public class Beacon {
    private long Id;
    private String Udid;
    private int Major;
    private int Minor;
    private String Nome;
    private String Titolo;
    private String Messaggio;
    private boolean Stato;

    public Beacon() {
    }

    public long getId() { return Id; }
    public String getUdid() { return Udid; }
    public int getMajor() { return Major; }
    public int getMinor() { return Minor; }
    public String getNome() { return Nome; }
    public String getTitolo() { return Titolo; }
    public String getMessaggio() { return Messaggio; }
    public boolean isStato() { return Stato; }

    /**
     * The tag is distinct per Id: Id 7 gives "BEACON_7".
     */
    public String getPreferenceSaveTag() {
        return "BEACON_" + Id;
    }
}
