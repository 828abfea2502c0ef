/*
 * Keeps one selected date and, after every change to it, rebuilds the list of day items for its
 * month; subclasses supply the item type and each entry's start and end. items() hands out the
 * list itself, which each rebuild clears and refills, and getSelectedItem indexes it by the
 * selected day of month. The view type is only stored here.
 */
package com.raltalix.digivents.ui.components.customcalendar;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Month calendar state shared by CalendarData and MyAgendaCalendarData: the selected date, the view
 * type and one item per day of the selected date's month, holding the entries that overlap that day.
 */
public abstract class BaseCalendarData<S, I extends BaseCalendarData.Day<S>> {

    public enum TipoVista { MESE, GIORNO, AGENDA }

    public static class Day<S> {
        private final Calendar date;
        private final List<S> sessions = new ArrayList<>();

        protected Day(Calendar date) {
            this.date = date;
        }

        public Date getDate() {
            return date.getTime();
        }

        public Calendar getCalendarDate() {
            return (Calendar) date.clone();
        }

        public List<S> sessions() {
            return sessions;
        }
    }

    private final List<S> entries;
    private final List<I> items = new ArrayList<>();
    private final Calendar selected = Calendar.getInstance();
    private TipoVista tipoVista = TipoVista.MESE;

    protected BaseCalendarData(List<S> entries) {
        this.entries = entries;
        // This calls the subclass's newItem, start and end before the subclass constructor body
        // has run.
        setDate(new Date());
    }

    protected abstract I newItem(Calendar day);

    protected abstract Date start(S entry);

    protected abstract Date end(S entry);

    public void setDate(Date date) {
        selected.setTime(date);
        build();
    }

    public void goToPreviusMonth() {
        // Calendar.add keeps the day inside the new month: the 31st moved one month forward into a
        // 28-day month becomes the 28th.
        selected.add(Calendar.MONTH, -1);
        build();
    }

    public void goToNextMonth() {
        selected.add(Calendar.MONTH, 1);
        build();
    }

    public Calendar getCalendarDate() {
        return (Calendar) selected.clone();
    }

    public int getCurrentMonth() {
        return selected.get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return selected.get(Calendar.YEAR);
    }

    public String getMonthFullName(int month) {
        return new DateFormatSymbols().getMonths()[month];
    }

    public TipoVista getTipoVista() {
        return tipoVista;
    }

    public void setTipoVista(TipoVista tipoVista) {
        this.tipoVista = tipoVista;
    }

    public List<I> items() {
        return items;
    }

    public I getSelectedItem() {
        // Day 10 is at index 9.
        return items.get(selected.get(Calendar.DAY_OF_MONTH) - 1);
    }

    /** An entry belongs to each day from its start to its end; one ending at midnight stops the day before. */
    private void build() {
        items.clear();
        Calendar day = (Calendar) selected.clone();
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < days; i++) {
            I item = newItem((Calendar) day.clone());
            Date from = day.getTime();
            // From here day is the next midnight, the exclusive end of the slot that starts at
            // from.
            day.add(Calendar.DAY_OF_MONTH, 1);
            for (S entry : entries) {
                Date st = start(entry), en = end(entry);
                // An entry from 22:00 one day to 01:00 two days later is counted on all three
                // days; an entry with a null end is counted only on the day it starts.
                if (st.before(day.getTime()) && (!st.before(from) || en != null && en.after(from)))
                    item.sessions().add(entry);
            }
            items.add(item);
        }
    }
}
