/*
 * Connects the shared month grid to a MyAgendaCalendarData and passes each tapped day to the
 * listener given at construction, which is called without a null check.
 */
package com.raltalix.digivents.ui.components.customcalendar;

import android.content.Context;

/** Month grid of a MyAgendaCalendarData. */
public class MyAgendaCalendarAdapter extends BaseCalendarAdapter<MyAgendaCalendarData.CalendarItem> {

    public interface OnDateChangeListener {
        void onDateChanged(MyAgendaCalendarData.CalendarItem item);
    }

    private final OnDateChangeListener listener;

    public MyAgendaCalendarAdapter(Context context, MyAgendaCalendarData data, OnDateChangeListener listener) {
        super(context, data);
        this.listener = listener;
    }

    @Override
    protected void onDateChanged(MyAgendaCalendarData.CalendarItem item) {
        listener.onDateChanged(item);
    }
}
