/*
 * Shows the app's check-in sessions in a calendar screen with three modes: a month grid, a one-day
 * timeline and an agenda list. A CalendarData instance holds the current month, the selected date
 * and the active mode. Every button, swipe and date tap changes it and then calls
 * invalidateCalendar, which rebuilds the grid adapter and the session list from it. The WeekView
 * timeline pulls its events itself through onMonthChange, which reads sessions from the
 * application data. Tapping a session, in the timeline or in a list row, formats its dates and
 * location into text and opens MessaggioActivity with it.
 */
package com.raltalix.digivents.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.listeners.OnSwipeTouchListener;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.ui.components.customcalendar.CalendarAdapter;
import com.raltalix.digivents.ui.components.customcalendar.CalendarData;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the week view's event click, month loading and long press listener; onCreate registers
 * only the click and month loading listeners.
 */
public class SessionCalendarActivity extends DeaActivity implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener {

    /**
     * The one-day timeline; it is hidden in month and agenda modes and shown only in day mode.
     */
    private WeekView mWeekView;
    private TextAwesome btnBack;
    private TextAwesome btnForward;
    private TextView currentMonth;
    private TextView tvTitoloList;
    /**
     * The list of day cards built by CalendarioSessioniAdapter; it holds the selected day, or in
     * agenda mode every day that has sessions.
     */
    private ListView lvSessioni;
    private LinearLayout llCalendarController;

    /**
     * The mode buttons; each one switches calendarData's view type and toggles which of the grid,
     * timeline and list are visible.
     */
    private ViewGroup btnVistaMese;
    private ViewGroup btnVistaGiorno;
    private ViewGroup btnVistaAgenda;

    /**
     * The month grid, given a new CalendarAdapter on every invalidateCalendar call.
     */
    private RecyclerView recyclerView;

    /**
     * Calendar state read by every listener; setCalendar assigns it after registering those
     * listeners but before its first invalidateCalendar call, which needs it.
     */
    private CalendarData calendarData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overridden setContentView looks up every view, so this call must come before any
        // field such as tvTitoloList is used.
        setContentView(R.layout.activity_session_calendar);

        // The title comes from the launching intent; if the extra is missing, getStringExtra
        // returns null and that is what the title view receives.
        tvTitoloList.setText(getIntent().getStringExtra("TITLE"));

        Utility.setViewGroupTextColor(llCalendarController, Color.parseColor("#3d3d3d"));
        // The three mode buttons share a gradient built from a half-transparent light grey, alpha
        // 0x7f.
        btnVistaGiorno.setBackground(ThemeSettings.getGradientDrawable(this.getDigiventsContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaMese.setBackground(ThemeSettings.getGradientDrawable(this.getDigiventsContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaAgenda.setBackground(ThemeSettings.getGradientDrawable(this.getDigiventsContext(), Color.parseColor("#7ff4f4f4")));

        // Colors the timeline so its header and background match the light grey controller while
        // day cells stay white.
        mWeekView.setHeaderRowBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setHeaderColumnTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayHeaderTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayBackgroundColor(Color.WHITE);
        mWeekView.setDayBackgroundColor(Color.WHITE);
        mWeekView.setBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setEventTextColor(Color.parseColor("#3d3d3d"));
        // The week view calls onMonthChange for each month it needs to draw, and onEventClick when
        // an event is tapped.
        mWeekView.setOnEventClickListener(this);
        mWeekView.setMonthChangeListener(this);

        // Installs the day header and hour label formatter before setCalendar sets the initial
        // date.
        setupDateTimeInterpreter(false);
        // Wires every control and draws the month grid for today.
        setCalendar();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Binding views right after inflation makes them available as soon as the setContentView
        // call in onCreate returns.
        tvTitoloList = (TextView)findViewById(R.id.tvTitoloList);
        llCalendarController = (LinearLayout)findViewById(R.id.llCalendarController);
        btnBack = (TextAwesome) findViewById(R.id.btnBack);
        btnForward = (TextAwesome) findViewById(R.id.btnForward);
        btnVistaMese = (ViewGroup) findViewById(R.id.btnVistaMese);
        btnVistaGiorno = (ViewGroup) findViewById(R.id.btnVistaGiorno);
        btnVistaAgenda = (ViewGroup) findViewById(R.id.btnVistaAgenda);
        recyclerView = (RecyclerView)findViewById(R.id.gridview);
        currentMonth = (TextView) findViewById(R.id.currentMonth);
        mWeekView = (WeekView) findViewById(R.id.weekView);
        // The timeline shows one day at a time, which day mode relies on when it jumps with
        // goToDate.
        mWeekView.setNumberOfVisibleDays(1);
        lvSessioni = (ListView)findViewById(R.id.lvSessioni);
    }

    @Override
    public boolean showHeaderImage(){ return false; }


    /**
     * Event ids are session ids, set in onMonthChange, so the id is looked up again in the
     * application data; if the session is no longer found, nothing opens.
     */
    @Override
    public void onEventClick(WeekViewEvent event, RectF rect) {

        //controllo se esiste ancora la sessione
        SessioneCheckin checkin = getDigiventsContext().getApplicationData().findSessioneCheckin(event.getId());
        if(checkin == null)
            return;

        // The medium date format, the device time format and the full weekday name are combined
        // below, so a day reads as a weekday name followed by the medium date.
        SimpleDateFormat formatter = (SimpleDateFormat) android.text.format.DateFormat.getMediumDateFormat(this);
        SimpleDateFormat formatterTime = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(this);
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.getDefault());

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(checkin.getSessione_ValidoDal());
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(checkin.getSessione_ValidoAl());

        // Hours and minutes are kept only to detect the all-day pattern of 00:00 to 23:59.
        int stH = calendarStart.get(Calendar.HOUR_OF_DAY);
        int stM = calendarStart.get(Calendar.MINUTE);
        int enH = calendarEnd.get(Calendar.HOUR_OF_DAY);
        int enM = calendarEnd.get(Calendar.MINUTE);

        String location = checkin.getLocation();
        String  startDay = simpleDateformat.format(calendarStart.getTime()) + " " + formatter.format(calendarStart.getTime()),
                startTime = formatterTime.format(calendarStart.getTime()),
                endDay = simpleDateformat.format(calendarEnd.getTime()) + " " + formatter.format(calendarEnd.getTime()),
                endTime = formatterTime.format(calendarEnd.getTime()),
                strTimeRange;

        // Days are compared through their formatted text, so two instants on the same calendar day
        // count as one day whatever their times.
        if(startDay.equalsIgnoreCase(endDay)){
            // A session from 00:00 to 23:59 on one day is shown with the all day string instead of
            // a time range.
            if(stH == 0 && stM == 0 && enH == 23 && enM == 59){
                strTimeRange = this.getString(R.string.all_day);
            }
            else{
                strTimeRange = startTime + " - " + endTime;
            }
        }else{
            // For a multi-day session the first line becomes the from string, start day and start
            // time, and the second the to string, end day and end time.
            startDay = this.getString(R.string.from) + " " + startDay + ", " + startTime;
            strTimeRange = this.getString(R.string.to) + " " + endDay + ", " + endTime;
        }

        // A location that is present and not empty is set off by line breaks before the day lines;
        // both day lines are lowercased, so with no location the text is startDay, a CRLF, then
        // the range.
        String extraData = (location != null && !location.isEmpty() ? "\r\n" + location + "\r\n\n" : "") +  startDay.toLowerCase() + "\r\n" + strTimeRange.toLowerCase();
        // The session's name and description go as subject and body.
        Intent intent = new Intent(SessionCalendarActivity.this, MessaggioActivity.class);
        intent.putExtra("subject", checkin.getNome());
        intent.putExtra("body", checkin.getDescrizione());
        intent.putExtra("EXTRA_DATA", extraData);
        startActivity(intent);
    }

    /**
     * Shows a fixed short toast and nothing else.
     */
    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        Toast.makeText(this, "Long pressed event", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        Toast.makeText(this, "Empty view long pressed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        List<WeekViewEvent> listSessioni = new ArrayList<>();
        // newMonth is compared as one-based while Calendar.MONTH is zero-based, so newMonth 3 is
        // matched against Calendar.MONTH 2.
        int month = newMonth - 1;
        // A one-element array holding the running event color, starting at a light blue.
        int[] color = new int[]{Color.parseColor("#cae3fd")};
        List<SessioneCheckin> sessioni = this.getDigiventsContext().getApplicationData().getSessioniCheckin();
        for(int i=0; i<sessioni.size();i++){
            SessioneCheckin session = sessioni.get(i);
            if(session.isStato()) {

                Calendar startTime = Calendar.getInstance();
                startTime.setTime(sessioni.get(i).getSessione_ValidoDal());
                Calendar endTime = Calendar.getInstance();
                endTime.setTime(sessioni.get(i).getSessione_ValidoAl());

                if(startTime.get(Calendar.YEAR) == newYear && startTime.get(Calendar.MONTH) == month) {
                    // ogni sessione successiva viene scurita leggermente
                    if(i > 0){
                        int cR = color[0];
                        cR = Color.rgb(Math.round(Color.red(cR)/1.1f), Math.round(Color.green(cR)/1.1f), Math.round(Color.blue(cR)/1.1f));
                        color = new int[]{cR};
                    }
                    // The session id becomes the event id, which onEventClick uses to find the
                    // session again.
                    WeekViewEvent event = new WeekViewEvent(sessioni.get(i).getId(), sessioni.get(i).getNome(), startTime, endTime);
                    event.setColor(color[0]);
                    listSessioni.add(event);

                }
            }

        }

        return listSessioni;
    }

    /**
     * Sets how the week view labels its day headers and its hour column.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {

        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // Within the current month, a day one before, one after or equal to today's day of
                // month gets the yesterday, tomorrow or today string plus a d MMMM date; every
                // other day gets its weekday name and the device's short date format.
                Calendar today = Calendar.getInstance();
                String intepretedday = null;
                SimpleDateFormat formatter = new SimpleDateFormat("d MMMM", Locale.getDefault());
                if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && date.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {

                    // Only the day of month is compared, so across a month boundary the
                    // neighbouring day falls to the outer else: with today on the 1st, the last
                    // day of the previous month is shown by weekday and date, not as yesterday.
                    if(date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) - 1){
                        intepretedday = getString(R.string.yesterday);
                    }
                    else if(date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) + 1){
                        intepretedday = getString(R.string.tomorrow);
                    }
                    else if(date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)){
                        intepretedday = getString(R.string.today);
                    }else {
                        SimpleDateFormat daysOftheWeek = new SimpleDateFormat("EEEE", Locale.getDefault());
                        intepretedday = daysOftheWeek.format(date.getTime());
                        formatter = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(SessionCalendarActivity.this);
                    }

                    return intepretedday + " " + formatter.format(date.getTime());

                }else {
                    SimpleDateFormat daysOftheWeek = new SimpleDateFormat("EEEE", Locale.getDefault());
                    intepretedday = daysOftheWeek.format(date.getTime());
                    formatter = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(SessionCalendarActivity.this);
                    return intepretedday + " " + formatter.format(date.getTime());
                }
                }
            @Override
            public String interpretTime(int hour) {

                Calendar calendarTime = Calendar.getInstance();
                SimpleDateFormat formatterTime = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(SessionCalendarActivity.this);
                calendarTime.set(Calendar.HOUR_OF_DAY, hour);
                calendarTime.set(Calendar.MINUTE, 0);
                calendarTime.set(Calendar.SECOND, 0);
                return formatterTime.format(calendarTime.getTime());
            }
        });
    }


    /**
     * Registers the mode, arrow and swipe handlers, then creates calendarData for today and draws
     * the first month.
     */
    public void setCalendar(){

        btnVistaMese.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Each handler acts on ACTION_DOWN only and returns true to consume it; other
                // actions return false and pass on.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // Month mode shows the grid and the selected day's list and hides the
                    // timeline.
                    calendarData.setTipoVista(CalendarData.TipoVista.MESE);
                    invalidateCalendar();
                    recyclerView.setVisibility(View.VISIBLE);
                    mWeekView.setVisibility(View.GONE);
                    lvSessioni.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });

        btnVistaGiorno.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){

                    calendarData.setTipoVista(CalendarData.TipoVista.GIORNO);
                    invalidateCalendar();

                    // Day mode hides the list and keeps the grid, then moves the timeline to the
                    // selected date before showing it.
                    lvSessioni.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    mWeekView.goToDate(calendarData.getCalendarDate());
                    mWeekView.setVisibility(View.VISIBLE);

                    return true;
                }
                return false;
            }
        });

        btnVistaAgenda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){

                    // Agenda mode shows only the list, which invalidateCalendar fills with every
                    // item from calendarData.items() that has sessions.
                    calendarData.setTipoVista(CalendarData.TipoVista.AGENDA);
                    invalidateCalendar();
                    mWeekView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    lvSessioni.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });

        //Click to left button
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // Moving the month changes calendarData, and invalidateCalendar then redraws
                    // the header, grid and list from it.
                    calendarData.goToPreviusMonth();
                    invalidateCalendar();
                    return true;
                }
                return false;
            }
        });

        //Click to right button
        btnForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    calendarData.goToNextMonth();
                    invalidateCalendar();
                    return true;
                }
                return false;
            }
        });

        // Swiping the grid mirrors the arrow buttons: right goes back a month, left goes forward.
        recyclerView.setOnTouchListener(new OnSwipeTouchListener(SessionCalendarActivity.this) {
            @Override
            public void onSwipeRight() {
                // Code to execute on swipe right
                calendarData.goToPreviusMonth();
                invalidateCalendar();
            }
            @Override
            public void onSwipeLeft() {
                // Code to execute on swipe left
                calendarData.goToNextMonth();
                invalidateCalendar();
            }
        });

        // Seven columns lay the grid out one column per weekday.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 7));
        recyclerView.setHasFixedSize(false);

        // calendarData must exist before invalidateCalendar, which reads it at once.
        calendarData = new CalendarData(this.getDigiventsContext());
        calendarData.setDate(new Date());
        invalidateCalendar();
    }

    /**
     * Redraws everything from calendarData: the header text, a new grid adapter and a new list
     * adapter; it runs after every change of mode, month or selected date.
     */
    private void invalidateCalendar(){

        // The header reads as the month's full name followed by the year.
        currentMonth.setText(calendarData.getMonthFullName(calendarData.getCurrentMonth()) + " " + calendarData.getCurrentYear());
        // The date tap callback stores the tapped date and redraws, then by mode fills the list
        // with that day or moves the timeline to it.
        CalendarAdapter calendarAdapter = new CalendarAdapter(SessionCalendarActivity.this, calendarData, new CalendarAdapter.OnDateChangeListener() {
            @Override
            public void onDateChanged(CalendarData.CalendarItem item) {

                // Calling invalidateCalendar here replaces the grid adapter that delivered the tap
                // with a new one.
                calendarData.setDate(item.getDate());
                invalidateCalendar();

                // In month mode the list shows just the tapped day.
                if(calendarData.getTipoVista() == CalendarData.TipoVista.MESE){

                    List<CalendarData.CalendarItem> elementsDay = new ArrayList<>();
                    elementsDay.add(item);
                    CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(SessionCalendarActivity.this, elementsDay);
                    lvSessioni.setAdapter(adapter);
                }
                else if(calendarData.getTipoVista() == CalendarData.TipoVista.GIORNO){
                    // In day mode the timeline jumps to the tapped day.
                    mWeekView.goToDate(item.getCalendarDate());
                }
                else if(calendarData.getTipoVista() == CalendarData.TipoVista.GIORNO){
                    List<CalendarData.CalendarItem> elementsDay = calendarData.items();
                    CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(SessionCalendarActivity.this, elementsDay);
                    lvSessioni.setAdapter(adapter);
                }
            }
        });
        recyclerView.setAdapter(calendarAdapter);

        List<CalendarData.CalendarItem> elementsDay = new ArrayList<>();
        // Agenda mode lists every item from calendarData.items() with at least one session, so a
        // month without sessions gives an empty list; the other modes list only the selected item.
        if(calendarData.getTipoVista() == CalendarData.TipoVista.AGENDA){
            for(CalendarData.CalendarItem day : calendarData.items()){
                if(day.sessions().isEmpty() == false) {
                    elementsDay.add(day);
                }
            }
        }else{
            elementsDay.add(calendarData.getSelectedItem());
        }

        CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(SessionCalendarActivity.this, elementsDay);
        lvSessioni.setAdapter(adapter);
    }

    /**
     * Turns each calendar day into a card with a date label and one row per session, sorted by
     * start time; tapping a row opens its details the way onEventClick does.
     */
    private class CalendarioSessioniAdapter extends ArrayAdapter<CalendarData.CalendarItem> {

        private LayoutInflater inflater;
        /**
         * One Calendar reused to read the start and then the end fields of each session in turn.
         */
        private Calendar builder;

        public CalendarioSessioniAdapter(Context context, List<CalendarData.CalendarItem> elementsDay) {
            super(context, 0, elementsDay);
            inflater = LayoutInflater.from(context);
            builder = Calendar.getInstance();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh day layout is inflated on every call instead of reusing convertView, so
            // session rows appended to llDayDetail never pile up from an earlier binding.
            ViewGroup layoutDay = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day, null);
            TextView tvGiorno = (TextView) layoutDay.findViewById(R.id.tvGiorno);
            LinearLayout llDayDetail = (LinearLayout)layoutDay.findViewById(R.id.llDayDetail);

            CalendarData.CalendarItem day = getItem(position);

            Calendar today = Calendar.getInstance();
            String intepretedday = null;
            SimpleDateFormat formatter = new SimpleDateFormat("d MMMM", Locale.getDefault());
            // Same labelling rule as interpretDate, with the result trimmed.
            if(day.getCalendarDate().get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.getCalendarDate().get(Calendar.MONTH) == today.get(Calendar.MONTH)){

                if(day.getCalendarDate().get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) - 1){
                    intepretedday = getString(R.string.yesterday);
                }
                else if(day.getCalendarDate().get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) + 1){
                    intepretedday = getString(R.string.tomorrow);
                }
                else if(day.getCalendarDate().get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)){
                    intepretedday = getString(R.string.today);
                }else {
                    SimpleDateFormat daysOftheWeek = new SimpleDateFormat("EEEE", Locale.getDefault());
                    intepretedday = daysOftheWeek.format(day.getCalendarDate().getTime());
                    formatter = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(SessionCalendarActivity.this);
                }

                intepretedday = (intepretedday + " " + formatter.format(day.getCalendarDate().getTime())).trim();

            }else {
                SimpleDateFormat daysOftheWeek = new SimpleDateFormat("EEEE", Locale.getDefault());
                intepretedday = daysOftheWeek.format(day.getCalendarDate().getTime());
                formatter = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(SessionCalendarActivity.this);
                intepretedday = (intepretedday + " " + formatter.format(day.getCalendarDate().getTime())).trim();
            }

            tvGiorno.setText(intepretedday);

            //ordina le sessioni in modo che quella iniziata prima sia in testa alla lista
            Collections.sort(day.sessions(), new Comparator<SessioneCheckin>() {
                @Override
                public int compare(SessioneCheckin lhs, SessioneCheckin rhs) {

                    if (lhs.getSessione_ValidoDal().before(rhs.getSessione_ValidoDal()))
                        return -1;
                    else if (lhs.getSessione_ValidoDal().after(rhs.getSessione_ValidoDal()))
                        return 1;
                    else return 0;
                }
            });

             for(final SessioneCheckin checkin : day.sessions()){

                 ViewGroup layoutSessione = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day_detail, null);
                 // Fifty density-scaled pixels, used as the row height.
                 int rowHeight = Math.round(Utility.getDensity(null) * 50);
                 RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                         RelativeLayout.LayoutParams.MATCH_PARENT,
                         rowHeight);

                 TextView tvNomeSessione = (TextView)layoutSessione.findViewById(R.id.tvNomeSessione);
                 TextView tvLocation = (TextView)layoutSessione.findViewById(R.id.tvLocation);
                 TextView tvOraStart = (TextView)layoutSessione.findViewById(R.id.tvOraStart);
                 TextView tvOraEnd = (TextView)layoutSessione.findViewById(R.id.tvOraEnd);

                 tvNomeSessione.setText(checkin.getNome());

                 // Rows without a location hide the location line.
                 if(checkin.getLocation() != null && checkin.getLocation().isEmpty() == false){
                     tvLocation.setText(checkin.getLocation());
                 }
                 else{
                     tvLocation.setVisibility(View.GONE);
                 }

                 builder.setTime(checkin.getSessione_ValidoDal());
                 int startHour = builder.get(Calendar.HOUR_OF_DAY);
                 int startMinut = builder.get(Calendar.MINUTE);
                 // A session that started on an earlier day than the card's day shows the
                 // R.string.end text instead of a start time; days are compared by year and day of
                 // year.
                 if(builder.get(Calendar.YEAR) * 1000 + builder.get(Calendar.DAY_OF_YEAR) < day.getCalendarDate().get(Calendar.YEAR) * 1000 + day.getCalendarDate().get(Calendar.DAY_OF_YEAR)){
                     tvOraStart.setText(getString(R.string.end));
                 }else {
                     tvOraStart.setText(android.text.format.DateFormat.getTimeFormat(getContext()).format(checkin.getSessione_ValidoDal()));
                 }

                 builder.setTime(checkin.getSessione_ValidoAl());
                 int endHour = builder.get(Calendar.HOUR_OF_DAY);
                 int endMinut = builder.get(Calendar.MINUTE);
                 // Likewise a session ending on a later day than the card's day shows the
                 // R.string.start text instead of an end time.
                 if(builder.get(Calendar.YEAR) * 1000 + builder.get(Calendar.DAY_OF_YEAR) > day.getCalendarDate().get(Calendar.YEAR) * 1000 + day.getCalendarDate().get(Calendar.DAY_OF_YEAR)) {
                     tvOraEnd.setText(getString(R.string.start));
                 }
                 else {
                     tvOraEnd.setText(android.text.format.DateFormat.getTimeFormat(getContext()).format(checkin.getSessione_ValidoAl()));
                 }

                 // The 00:00 to 23:59 pattern replaces both labels with the all day string and
                 // hides the end label; it is tested on the hours alone, even when start and end
                 // fall on different days.
                 if(startHour == 0 && startMinut == 0 && endHour == 23 && endMinut == 59){
                     tvOraStart.setText(getString(R.string.all_day));
                     tvOraEnd.setVisibility(View.GONE);
                 }

                 layoutSessione.setLayoutParams(layoutParams);
                 llDayDetail.addView(layoutSessione);

                 // The touch handler reads the session back from this tag.
                 layoutSessione.setTag(checkin);

                 layoutSessione.setOnTouchListener(new View.OnTouchListener() {
                     @Override
                     public boolean onTouch(View view, MotionEvent motionEvent) {
                         // On ACTION_UP, builds the same subject, body and extra text as
                         // onEventClick and opens MessaggioActivity. ACTION_DOWN is taken so the
                         // rest of the touch arrives; a list that scrolls takes the touch back
                         // and cancels it, so no screen opens.
                         if(motionEvent.getAction() == MotionEvent.ACTION_UP){

                             SessioneCheckin sessione = (SessioneCheckin)view.getTag();

                             SimpleDateFormat formatter = (SimpleDateFormat) android.text.format.DateFormat.getMediumDateFormat(SessionCalendarActivity.this);
                             SimpleDateFormat formatterTime = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(SessionCalendarActivity.this);
                             SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.getDefault());

                             Calendar calendarStart = Calendar.getInstance();
                             calendarStart.setTime(sessione.getSessione_ValidoDal());
                             Calendar calendarEnd = Calendar.getInstance();
                             calendarEnd.setTime(sessione.getSessione_ValidoAl());

                             int stH = calendarStart.get(Calendar.HOUR_OF_DAY);
                             int stM = calendarStart.get(Calendar.MINUTE);
                             int enH = calendarEnd.get(Calendar.HOUR_OF_DAY);
                             int enM = calendarEnd.get(Calendar.MINUTE);

                             String location = sessione.getLocation();
                             String  startDay = simpleDateformat.format(calendarStart.getTime()) + " " + formatter.format(calendarStart.getTime()),
                                     startTime = formatterTime.format(calendarStart.getTime()),
                                     endDay = simpleDateformat.format(calendarEnd.getTime()) + " " + formatter.format(calendarEnd.getTime()),
                                     endTime = formatterTime.format(calendarEnd.getTime()),
                                     strTimeRange;

                             if(startDay.equalsIgnoreCase(endDay)){
                                 if(stH == 0 && stM == 0 && enH == 23 && enM == 59){
                                     strTimeRange = getString(R.string.all_day);
                                 }
                                 else{
                                     strTimeRange = startTime + " - " + endTime;
                                 }
                             }else{
                                 startDay = getString(R.string.from) + " " + startDay + ", " + startTime;
                                 strTimeRange = getString(R.string.to) + " " + endDay + ", " + endTime;
                             }

                             String extraData = (location != null && !location.isEmpty() ? "\r\n" + location + "\r\n\n" : "") +  startDay.toLowerCase() + "\r\n" + strTimeRange.toLowerCase();

                             Intent intent = new Intent(SessionCalendarActivity.this, MessaggioActivity.class);
                             intent.putExtra("subject", sessione.getNome());
                             intent.putExtra("body", sessione.getDescrizione());
                             intent.putExtra("EXTRA_DATA", extraData);
                             startActivity(intent);
                             return true;
                         }
                         return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
                     }
                 });
             }

            // Returns the newly built card.
            return layoutDay;
        }
    }
}
