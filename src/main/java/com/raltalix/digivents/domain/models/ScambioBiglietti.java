/*
 * Record of two user ids, the text flags Visibile and VisibleInGenericApp, and a DataLettura date.
 * Only Id and IdUtenteLetto have getters.
 */
package com.raltalix.digivents.domain.models;

import java.util.Date;

public class ScambioBiglietti {
    private long Id;
    private long IdEvtUser;
    private long IdUtenteLetto;
    private String Visibile;
    private String VisibleInGenericApp;
    private Date DataLettura;

    public ScambioBiglietti() {
    }

    public long getId() { return Id; }
    public long getIdUtenteLetto() { return IdUtenteLetto; }
}
