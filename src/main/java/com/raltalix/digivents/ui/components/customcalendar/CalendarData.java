/*
 * Gives the shared month calendar the check-in sessions whose isStato is true, each spanning from
 * Sessione_ValidoDal to Sessione_ValidoAl. The filter runs once, in the constructor, so sessions
 * added to the application data later are not shown by this instance.
 */
package com.raltalix.digivents.ui.components.customcalendar;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.SessioneCheckin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Month calendar of the event's active check-in sessions. */
public class CalendarData extends BaseCalendarData<SessioneCheckin, CalendarData.CalendarItem> {

    public static class CalendarItem extends BaseCalendarData.Day<SessioneCheckin> {
        CalendarItem(Calendar date) {
            super(date);
        }
    }

    public CalendarData(Digivents context) {
        // active is static because it must run before the superclass constructor, which already
        // builds the month.
        super(active(context.getApplicationData().getSessioniCheckin()));
    }

    private static List<SessioneCheckin> active(List<SessioneCheckin> sessions) {
        List<SessioneCheckin> result = new ArrayList<>();
        for (SessioneCheckin s : sessions)
            if (s.isStato())
                result.add(s);
        return result;
    }

    @Override
    protected CalendarItem newItem(Calendar day) {
        return new CalendarItem(day);
    }

    @Override
    protected Date start(SessioneCheckin entry) {
        return entry.getSessione_ValidoDal();
    }

    @Override
    protected Date end(SessioneCheckin entry) {
        return entry.getSessione_ValidoAl();
    }
}
