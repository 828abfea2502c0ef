/*
 * Connects the shared month grid to a CalendarData and passes each tapped day to the listener
 * given at construction, which is called without a null check.
 */
package com.raltalix.digivents.ui.components.customcalendar;

import android.content.Context;

/** Month grid of a CalendarData. */
public class CalendarAdapter extends BaseCalendarAdapter<CalendarData.CalendarItem> {

    public interface OnDateChangeListener {
        void onDateChanged(CalendarData.CalendarItem item);
    }

    private final OnDateChangeListener listener;

    public CalendarAdapter(Context context, CalendarData data, OnDateChangeListener listener) {
        super(context, data);
        this.listener = listener;
    }

    @Override
    protected void onDateChanged(CalendarData.CalendarItem item) {
        listener.onDateChanged(item);
    }
}
