/*
 * Gives the shared month calendar the agenda entries exactly as passed, each spanning from
 * getStartDate to getEndDate, and switches the view type to AGENDA.
 */
package com.raltalix.digivents.ui.components.customcalendar;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.MyAgendaView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Month calendar of the user's agenda entries; it starts on the agenda view (the days with entries). */
public class MyAgendaCalendarData extends BaseCalendarData<MyAgendaView, MyAgendaCalendarData.CalendarItem> {

    public static class CalendarItem extends BaseCalendarData.Day<MyAgendaView> {
        CalendarItem(Calendar date) {
            super(date);
        }
    }

    public MyAgendaCalendarData(Digivents context, List<MyAgendaView> entries) {
        super(entries);
        // Set after the superclass constructor has built the month; the view type is only stored
        // and plays no part in building the days.
        setTipoVista(TipoVista.AGENDA);
    }

    @Override
    protected CalendarItem newItem(Calendar day) {
        return new CalendarItem(day);
    }

    @Override
    protected Date start(MyAgendaView entry) {
        return entry.getStartDate();
    }

    @Override
    protected Date end(MyAgendaView entry) {
        return entry.getEndDate();
    }
}
