/*
 * Agenda entry that MyAgendaService loads from api/myagenda: the IdObject it refers to, a
 * TypeMyAgenda code and start and end times, all read-only.
 */
package com.raltalix.digivents.domain.models;

import java.util.Date;

public class MyAgendaView {
    private long Id;
    private long IdObject;
    private long TypeMyAgenda;
    private Date StartDate;
    private Date EndDate;

    public MyAgendaView() {
    }

    public long getIdObject() { return IdObject; }
    public long getTypeMyAgenda() { return TypeMyAgenda; }
    public Date getStartDate() { return StartDate; }
    public Date getEndDate() { return EndDate; }
}
