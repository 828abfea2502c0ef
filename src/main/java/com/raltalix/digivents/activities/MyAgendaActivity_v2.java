/*
 * Shows the user's agenda entries (appointments, check-in sessions and match-table appointments,
 * told apart by a type code) in three switchable views: a month grid with the chosen day's list, a
 * one-day WeekView timeline, and a list of every day that has entries. Each onStart runs
 * GetMyAgendaAsync, which loads the entries off the main thread behind a progress dialog; its
 * callback stores them in myAgenda and calls setCalendar, which builds MyAgendaCalendarData and
 * wires the buttons and swipes. Each navigation step changes that shared calendar data and then
 * calls invalidateCalendar, which rebuilds the grid and the day list from it. The WeekView pulls
 * its events separately through onMonthChange, which reads myAgenda directly. A tap on a timeline
 * event or a list row resolves the entry by type and opens the booking view or AgendaActivity.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.DigiventsDateUtils;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.listeners.OnSwipeTouchListener;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.MatchTableAppointment;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.services.MyAgendaService;
import com.raltalix.digivents.ui.components.customcalendar.MyAgendaCalendarAdapter;
import com.raltalix.digivents.ui.components.customcalendar.MyAgendaCalendarData;
import com.raltalix.digivents.ui.components.fontawesome.DrawableAwesome;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

// Agenda entry types (getTypeMyAgenda): 1 = appuntamento, 2 = sessione checkin, 3 = match table appointment
public class MyAgendaActivity_v2  extends DeaActivity implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, com.alamkanak.weekview.WeekView.EmptyViewLongPressListener {
    /**
     * View references bound by the setContentView override below, so they are usable only after
     * onCreate has called setContentView.
     */
    private TextView tvTitoloList;
    private LinearLayout llCalendarController;

    private TextView currentMonth;
    private TextAwesome btnBack;
    private TextAwesome btnForward;
    /**
     * The three view-switch buttons; setCalendar gives each a handler that sets the TipoVista and
     * shows or hides recyclerView, mWeekView and lvSessioni to match.
     */
    private ViewGroup btnVistaMese;
    private ViewGroup btnVistaGiorno;
    private ViewGroup btnVistaAgenda;
    /**
     * Month grid, laid out with seven columns by setCalendar and refilled with a new adapter on
     * each invalidateCalendar.
     */
    private RecyclerView recyclerView;
    /**
     * Single-day timeline for the GIORNO view; it asks for its events through onMonthChange.
     */
    private com.alamkanak.weekview.WeekView mWeekView;
    /**
     * List of day rows, each row built by CalendarioSessioniAdapter from one CalendarItem.
     */
    private ListView lvSessioni;

    /**
     * Entries from the latest finished load; replaced each time a load completes, then read by
     * onMonthChange and handed to MyAgendaCalendarData.
     */
    private List<MyAgendaView> myAgenda;
    /**
     * Shared state for the grid and list views (selected date, shown month, view type); it is
     * created in setCalendar, so the handlers and invalidateCalendar that read it only work after
     * the first load has completed.
     */
    private MyAgendaCalendarData myAgendaCalendarData;
    /**
     * Task started by the latest onStart; onStop cancels it and dismisses its dialog.
     */
    private GetMyAgendaAsync getMyAgendaAsync;

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The override of setContentView below binds every view field, so all the styling that
        // follows depends on this call coming first.
        setContentView(R.layout.activity_session_calendar);

        tvTitoloList.setText(getString(R.string.my_agenda_view));
        Utility.setTextViewTypeface(tvTitoloList);

        Utility.setViewGroupTextColor(llCalendarController, Color.parseColor("#3d3d3d"));

        // The three view buttons share one background built from the same half-transparent grey,
        // and the next lines give them a matching grey text color.
        btnVistaGiorno.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaMese.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaAgenda.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#7ff4f4f4")));

        Utility.setViewGroupTextColor(btnVistaGiorno, Color.parseColor("#808080"));
        Utility.setViewGroupTextColor(btnVistaMese, Color.parseColor("#808080"));
        Utility.setViewGroupTextColor(btnVistaAgenda, Color.parseColor("#808080"));

        mWeekView.setHeaderRowBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setHeaderColumnTextColor(Color.parseColor("#3d3d3d"));

        mWeekView.setTodayHeaderTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayBackgroundColor(Color.WHITE);

        mWeekView.setDayBackgroundColor(Color.WHITE);
        mWeekView.setBackgroundColor(Color.parseColor("#f4f4f4"));

        mWeekView.setEventTextColor(Color.parseColor("#3d3d3d"));

        // The activity itself handles event taps, which decode the event id built in
        // onMonthChange.
        mWeekView.setOnEventClickListener(this);

        // WeekView calls onMonthChange for each month it needs to draw, and the returned list is
        // its only source of events.
        mWeekView.setMonthChangeListener(this);

        setupDateTimeInterpreter(false);
    }

    /**
     * Callback through which GetMyAgendaAsync hands the loaded list back; it is called from
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    interface OnGetMyAgendaListener{
        void onGetComplete(List<MyAgendaView> myAgendaViews);
    }

    /**
     * Loads the agenda once per instance: onPreExecute shows a progress dialog, doInBackground
     * calls MyAgendaService.load, and onPostExecute dismisses the dialog and passes the list to
     * the listener.
     */
    public static class GetMyAgendaAsync extends AsyncTask<Void, Void, List<MyAgendaView>> {

        /**
         * The activity passed from onStart; it is used both to show the dialog and to reach the
         * application object.
         */
        private Context _context;
        /**
         * Set in onPreExecute and read directly by the activity's onStop.
         */
        private ProgressDialog _progressDialog;
        private OnGetMyAgendaListener _listener;

        GetMyAgendaAsync(Context context, OnGetMyAgendaListener listener){
            this._context = context;
            this._listener = listener;
        }

        protected void onPreExecute(){
            _progressDialog = ProgressDialog.show(_context, _context.getString(R.string.app_name), _context.getString(R.string.please_wait));
        }


        @Override
        protected List<MyAgendaView> doInBackground(Void... voids) {
            // The cast happens outside the try, so it relies on the application object being a
            // Digivents.
            Digivents context = (Digivents)_context.getApplicationContext();
            try {
                return context.getService(MyAgendaService.class).load();
            }
            catch(Throwable t){
                return new ArrayList<MyAgendaView>();
            }
        }

        @Override
        protected void onPostExecute(List<MyAgendaView> myAgendaViews){
            // After cancel AsyncTask calls onCancelled instead of this method, so neither the
            // dismiss nor the listener runs for a cancelled load; onStop dismisses the dialog
            // itself for that case.
            _progressDialog.dismiss();
            _listener.onGetComplete(myAgendaViews);
        }
    }

    /**
     * The agenda is reloaded on every start, so returning from a detail screen refreshes it.
     * setCalendar then rebuilds the calendar data and resets the selected date to today. A load
     * still running when the screen stops is cancelled and its dialog dismissed; the next start
     * loads again.
     */
    @Override
    protected void onStart(){
        super.onStart();
        // A new task is made on each start because an AsyncTask instance can only be executed
        // once.
        getMyAgendaAsync = new GetMyAgendaAsync(this, new OnGetMyAgendaListener() {
            @Override
            public void onGetComplete(List<MyAgendaView> myAgendaViews) {
                // The list must be stored before setCalendar, which passes myAgenda to the new
                // MyAgendaCalendarData.
                myAgenda = myAgendaViews;
                setCalendar();
            }
        });
        getMyAgendaAsync.execute();

    }

    @Override
    protected void onStop(){
        super.onStop();
        // cancel(false) lets the background load finish but stops onPostExecute, so no setCalendar
        // runs after the screen has stopped.
        getMyAgendaAsync.cancel(false);
        getMyAgendaAsync._progressDialog.dismiss();
    }

    @Override
    public void setContentView(int layoutResID){
        // The layout is inflated first so that the lookups below find the views of this layout.
        super.setContentView(layoutResID);

        tvTitoloList = findViewById(R.id.tvTitoloList);
        llCalendarController = (LinearLayout) findViewById(R.id.llCalendarController);
        btnBack = (TextAwesome) findViewById(R.id.btnBack);
        btnForward = (TextAwesome) findViewById(R.id.btnForward);
        btnVistaMese = (ViewGroup) findViewById(R.id.btnVistaMese);
        btnVistaGiorno = (ViewGroup) findViewById(R.id.btnVistaGiorno);
        btnVistaAgenda = (ViewGroup) findViewById(R.id.btnVistaAgenda);
        // The RecyclerView behind the month grid has the id gridview in the layout.
        recyclerView = (RecyclerView) findViewById(R.id.gridview);
        currentMonth = (TextView) findViewById(R.id.currentMonth);

        mWeekView = (com.alamkanak.weekview.WeekView) findViewById(R.id.weekView);
        // With one visible day the WeekView acts as a single-day timeline, and goToDate moves it
        // to the chosen day.
        mWeekView.setNumberOfVisibleDays(1);

        lvSessioni = (ListView) findViewById(R.id.lvSessioni);
    }

    /**
     * This finds the clicked entry by IdObject and type, both held in the id given in
     * onMonthChange. An exception from the lookup makes the click do nothing, and so does a target object that cannot be found.
     * Type 2 opens the booking view and type 1 opens AgendaActivity with the appointment id.
     */
    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {

        // Decoding the id splits it back apart: an event id of 4523 gives IdObject 452 and
        // TypeMyAgenda 3.
        Map<String, Object> map = new HashMap<>();
        map.put("IdObject", event.getId() / 10);
        map.put("TypeMyAgenda", event.getId() % 10);

        MyAgendaView agenda = null;
        try {
            agenda = getDigiventsContext().getDbHelper().findFirst(MyAgendaView.class, map);
        }
        catch(Exception ex){
            return;
        }

        // Filled with the appointment, session or match-table appointment for the entry's type; it
        // stays null for any other type.
        Object event_object = null;

        if (agenda.getTypeMyAgenda() == 1L) {
            event_object = getDigiventsContext().getApplicationData().findAppuntamentoInAgenda(agenda.getIdObject());
        }
        else if (agenda.getTypeMyAgenda() == 2L) {
            event_object = getDigiventsContext().getApplicationData().findSessioneCheckin(agenda.getIdObject());

        }
        else  if (agenda.getTypeMyAgenda() == 3L) {
            event_object = getDigiventsContext().getApplicationData().findAppointmentMatchTable(agenda.getIdObject());
        }

        // Also covers an entry whose object is no longer in the application data.
        if(event_object == null)
            return;

        if (agenda.getTypeMyAgenda() == 2L) {
            SessioneCheckin session = (SessioneCheckin) event_object;
            Utility.showBookingSessionView(this, session.getId());
        }
        else if (agenda.getTypeMyAgenda() == 1L) {
            Appuntamento appuntamento = (Appuntamento) event_object;

            Intent intent = new Intent(MyAgendaActivity_v2.this, AgendaActivity.class);
            intent.putExtra("IdAppuntamento", appuntamento.getId());
            startActivity(intent);
        }
        else if (agenda.getTypeMyAgenda() == 3L) {
            MatchTableAppointment appointment = (MatchTableAppointment) event_object;


        }

    }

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
        // Builds the timeline events for one month from myAgenda; WeekView calls it per month, so
        // the whole list is scanned on each call.
        List<WeekViewEvent> events = new ArrayList<>();

        // Shifts to Calendar's zero-based months: a newMonth of 3 is compared with Calendar.MONTH
        // 2, which is March.
        int month = newMonth - 1;
        int year = newYear;

        // Base event color; from the second list entry on it is darkened once per entry that
        // passes the month filter.
        int color = Color.parseColor("#cae3fd");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // This second call replaces the UTC zone set on format, so format writes times in the
        // event's IANA zone, while parser keeps the device default zone. Re-parsing the formatted
        // text gives the session's wall-clock time in the event's zone as a device-zone time: a
        // session at 09:00 UTC in a zone two hours ahead is formatted as 11:00:00 and read back as
        // 11:00 local.
        format.setTimeZone(TimeZone.getTimeZone(getApplicationData().evento().getTimeZoneIANADefault()));


        for(int i = 0; i < myAgenda.size(); i++){
            String titolo = "";
            // Both calendars use the device default zone, so the year and month checks below are
            // made in that zone.
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(myAgenda.get(i).getStartDate());
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(myAgenda.get(i).getEndDate());

            // Only entries that start in the requested month are returned, so an entry running
            // into the next month appears only in the month it starts.
            if(startTime.get(Calendar.YEAR) != year)
                continue;

            if(startTime.get(Calendar.MONTH) != month)
                continue;

            boolean isValid = false;
            // each following event gets a slightly darker color
            if(i > 0){
                // Each channel is divided by 1.1 and rounded: the red channel of the base color,
                // 202, becomes 184 after one step. The step runs before the type checks, so
                // entries skipped below still darken later ones.
                color = Color.rgb(Math.round(Color.red(color) / 1.1f), Math.round(Color.green(color) / 1.1f), Math.round(Color.blue(color) / 1.1f));
            }

            // Appointments missing from the application data are left off the timeline.
            if(myAgenda.get(i).getTypeMyAgenda() == 1L){

                Object event = getDigiventsContext().getApplicationData().findAppuntamentoInAgenda(myAgenda.get(i).getIdObject());
                if(event == null)
                    continue;


                Appuntamento appuntamento = (Appuntamento)event;
                titolo = appuntamento.getTitolo();
                isValid = true;
            }
            else if (myAgenda.get(i).getTypeMyAgenda() == 2L) {
                Object event = getDigiventsContext().getApplicationData().findSessioneCheckin(myAgenda.get(i).getIdObject());
                if(event == null)
                    continue;

                SessioneCheckin session = (SessioneCheckin) event;
                // Sessions whose isStato is false are left off the timeline, though the day list
                // built by CalendarioSessioniAdapter still shows them.
                if(!session.isStato())
                    continue;

                titolo = session.getNome();
                isValid = true;

                // The session's validity window replaces the entry's own dates; if formatting or
                // parsing fails, the entry's dates are kept. The month filter above has already
                // used the entry's own start.
                try {
                    String sessionSdtStart = format.format(((SessioneCheckin) event).getSessione_ValidoDal());
                    String sessionSdtEnd = format.format(((SessioneCheckin) event).getSessione_ValidoAl());

                    startTime.setTime(parser.parse(sessionSdtStart));
                    endTime.setTime(parser.parse(sessionSdtEnd));
                }
                catch(Throwable ex){}
            }
            else if (myAgenda.get(i).getTypeMyAgenda() == 3L) {
                Object event = getDigiventsContext().getApplicationData().findAppointmentMatchTable(myAgenda.get(i).getIdObject());
                if(event == null)
                    continue;

                MatchTableAppointment appointment = (MatchTableAppointment) event;
                // String concatenation turns any null field into the text null in the title.
                titolo = "Guest: " + appointment.GuestFullName +
                        " - Table: " + appointment.TableName +
                        " - Group: " + appointment.TableGroup;
                isValid = true;
            }

            // isValid is reached true only for types 1, 2 and 3 whose object was found, so other
            // types produce no event.
            if(isValid) {
                // The WeekView event id is the entry's IdObject times 10 plus its type, so an
                // appointment and a session with the same id stay apart when onEventClick uses it
                // to find the entry again.
                WeekViewEvent evento = new WeekViewEvent(myAgenda.get(i).getIdObject() * 10 + myAgenda.get(i).getTypeMyAgenda(), titolo, startTime, endTime);
                evento.setColor(color);
                events.add(evento);
            }
        }

        return events;
    }

    /**
     * Builds one list row per CalendarItem: a day header followed by one detail row per entry of
     * that day, sorted by start time.
     */
    private class CalendarioSessioniAdapter extends ArrayAdapter<MyAgendaCalendarData.CalendarItem>
    {
        private LayoutInflater inflater;
        /**
         * One Calendar reused to read the start and end fields of every entry, so its value is
         * only meaningful right after each setTime.
         */
        private Calendar builder;

        public CalendarioSessioniAdapter(Context context, List<MyAgendaCalendarData.CalendarItem> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
            builder = Calendar.getInstance();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewGroup dayView;

            // A fresh row is inflated on each call, so detail views added below never pile up on a
            // recycled row.
            dayView = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day, null);

            TextView tvGiorno = (TextView) dayView.findViewById(R.id.tvGiorno);
            LinearLayout llDayDetail = (LinearLayout) dayView.findViewById(R.id.llDayDetail);

            Utility.setTextViewTypeface(tvGiorno);
            MyAgendaCalendarData.CalendarItem item = getItem(position);

            // Days in the current month get a relative label; any other day shows its weekday name
            // plus the device's short date format.
            Calendar c = Calendar.getInstance();
            if(item.getCalendarDate().get(Calendar.YEAR) == c.get(Calendar.YEAR) && item.getCalendarDate().get(Calendar.MONTH) == c.get(Calendar.MONTH)) {
                SimpleDateFormat format =  new SimpleDateFormat("d MMMM", Locale.getDefault());
                String day = "";

                int dayOfMonth = item.getCalendarDate().get(Calendar.DAY_OF_MONTH);
                int today = c.get(Calendar.DAY_OF_MONTH);

                // Only the day of month is compared, so with today the 15th, the 14th reads as
                // yesterday, the 16th as tomorrow and the 15th as today, each followed by the day
                // and month name.
                if(dayOfMonth == today - 1){
                    day = getString(R.string.yesterday);
                }
                else if(dayOfMonth == today + 1){
                    day = getString(R.string.tomorrow);
                }
                else if(dayOfMonth == today){
                    day = getString(R.string.today);
                }
                else {
                    day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(item.getCalendarDate().getTime());
                    // For other days in this month the day-and-month pattern is swapped for the
                    // device's short date format, after the weekday name.
                    format = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(MyAgendaActivity_v2.this);
                }

                tvGiorno.setText((day + " " + format.format(item.getCalendarDate().getTime())).trim());
            }
            else
            {
                tvGiorno.setText((new SimpleDateFormat("EEEE", Locale.getDefault()).format(item.getCalendarDate().getTime()) + " " +
                        ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(MyAgendaActivity_v2.this)).format(item.getCalendarDate().getTime())).trim());
            }

            // Sorts the CalendarItem's own list in place by start date; Collections.sort is
            // stable, so entries with equal starts keep their order.
            java.util.Collections.sort(item.sessions(), new java.util.Comparator<MyAgendaView>() {
                public int compare(MyAgendaView s1, MyAgendaView s2) {
                    if(s1.getStartDate().before(s2.getStartDate()))
                        return -1;
                    if(s1.getStartDate().after(s2.getStartDate()))
                        return 1;
                    return 0;
                }
            });

            for(final MyAgendaView agenda : item.sessions()) {
                ViewGroup _detailView = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day_detail, null);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                ImageView imgMarker = (ImageView) _detailView.findViewById(R.id.imgMarker);
                TextView tvNomeSessione = (TextView) _detailView.findViewById(R.id.tvNomeSessione);
                TextView tvLocation = (TextView) _detailView.findViewById(R.id.tvLocation);
                TextView tvOraStart = (TextView) _detailView.findViewById(R.id.tvOraStart);
                TextView tvOraEnd = (TextView) _detailView.findViewById(R.id.tvOraEnd);

                Utility.setTextViewTypeface(tvNomeSessione);
                Utility.setTextViewTypeface(tvLocation);
                Utility.setTextViewTypeface(tvOraStart);
                Utility.setTextViewTypeface(tvOraEnd);

                // A 20 dp icon converted to pixels: at a density of 2.0 it is 40 px square.
                int iconSize = Math.round(Utility.getDensity(MyAgendaActivity_v2.this) * 20f);
                int icon = 0;
                String location = "";
                String titleSession = "";

                Object referencedObject = null;

                // A missing referenced object leaves the title and location empty but the row is
                // still added.
                if (agenda.getTypeMyAgenda() == 1L) {
                    icon = R.string.fa_calendar_o;
                    referencedObject = getDigiventsContext().getApplicationData().findAppuntamentoInAgenda(agenda.getIdObject());
                    if (referencedObject != null)
                        titleSession = ((Appuntamento) referencedObject).getTitolo();
                }
                else if (agenda.getTypeMyAgenda() == 2L) {
                    icon = R.string.fa_calendar_plus_o;
                    referencedObject = getDigiventsContext().getApplicationData().findSessioneCheckin(agenda.getIdObject());
                    if (referencedObject != null) {
                        SessioneCheckin session = (SessioneCheckin) referencedObject;
                        location = session.getLocation();
                        titleSession = session.getNome();
                    }
                }
                else if (agenda.getTypeMyAgenda() == 3L) {
                    icon = R.string.fa_calendar_plus_o;
                    referencedObject = getDigiventsContext().getApplicationData().findAppointmentMatchTable(agenda.getIdObject());
                    if (referencedObject != null) {
                        MatchTableAppointment appMatchTbl = (MatchTableAppointment) referencedObject;
                        location = appMatchTbl.TableName + " - " + appMatchTbl.TableGroup;
                        titleSession = appMatchTbl.GuestFullName;
                    }
                }
                else {
                    // unknown entry types are not shown
                    continue;
                }

                if (icon != 0) {
                    DrawableAwesome.Builder daBuilder = new DrawableAwesome.Builder(getContext(), icon)
                            .setSize(iconSize);
                    daBuilder.setColor(Color.parseColor("#9fc6e7"));

                    imgMarker.setImageDrawable(daBuilder.build());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    imgMarker.setLayoutParams(params);
                }

                tvNomeSessione.setText(titleSession);

                // The location line is hidden when empty, which is every appointment of type 1
                // since that branch never sets one.
                if (location.isEmpty()) {
                    tvLocation.setVisibility(View.GONE);
                } else {
                    tvLocation.setText(location);
                }

                // The start is read in the device zone; the hour and minute feed the all-day check
                // below.
                builder.setTime(agenda.getStartDate());
                int startHour = builder.get(Calendar.HOUR_OF_DAY);
                int startMinute = builder.get(Calendar.MINUTE);
                int startDay = builder.get(Calendar.DAY_OF_MONTH);

                // When the entry began on an earlier day than this row, the start slot shows the
                // R.string.end text instead of a time. Days are compared by year and day of year.
                if(builder.get(Calendar.YEAR) * 1000 + builder.get(Calendar.DAY_OF_YEAR) < item.getCalendarDate().get(Calendar.YEAR) * 1000 + item.getCalendarDate().get(Calendar.DAY_OF_YEAR)){
                    tvOraStart.setText(getString(R.string.end));
                }
                else {
                    // Sessions with a found object show their validity start, formatted with
                    // false; other entries show their own start, formatted with true.
                    if (agenda.getTypeMyAgenda() == 2L && referencedObject != null)
                        tvOraStart.setText(DigiventsDateUtils.formatTime(getDigiventsContext(), ((SessioneCheckin) referencedObject).getSessione_ValidoDal(), false));
                    else
                        tvOraStart.setText(DigiventsDateUtils.formatTime(getDigiventsContext(), agenda.getStartDate(), true));
                }

                builder.setTime(agenda.getEndDate());
                int endHour = builder.get(Calendar.HOUR_OF_DAY);
                int endMinute = builder.get(Calendar.MINUTE);
                int endDay = builder.get(Calendar.DAY_OF_MONTH);

                // An entry ending on a later day than this row shows the R.string.start text in
                // the end slot, again by year and day of year.
                if(builder.get(Calendar.YEAR) * 1000 + builder.get(Calendar.DAY_OF_YEAR) > item.getCalendarDate().get(Calendar.YEAR) * 1000 + item.getCalendarDate().get(Calendar.DAY_OF_YEAR)){
                    tvOraEnd.setText(getString(R.string.start));
                }
                else {
                    // Same rule as the start slot, using the session's validity end.
                    if (agenda.getTypeMyAgenda() == 2L && referencedObject != null)
                        tvOraEnd.setText(DigiventsDateUtils.formatTime(getDigiventsContext(), ((SessioneCheckin) referencedObject).getSessione_ValidoAl(), false));
                    else
                        tvOraEnd.setText(DigiventsDateUtils.formatTime(getDigiventsContext(), agenda.getEndDate(), true));
                }

                // An entry running from 00:00 to 23:59 in the device zone is shown as all day;
                // this runs after the span labels and replaces the start text.
                if(startHour == 0 && startMinute == 0 && endHour == 23 && endMinute == 59){
                    tvOraStart.setText(getString(R.string.all_day));
                    tvOraEnd.setVisibility(View.GONE);
                }

                _detailView.setLayoutParams(layoutParams);
                llDayDetail.addView(_detailView);

                // The entry travels on the view's tag, and the click listener reads it back from
                // the view it receives.
                _detailView.setTag(agenda);
                _detailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Resolves the entry by type as onEventClick does, but straight from the
                        // tagged entry without the database lookup.
                        MyAgendaView agenda = (MyAgendaView) view.getTag();
                        Object event = null;
                        if (agenda.getTypeMyAgenda() == 1L) {
                            event = getDigiventsContext().getApplicationData().findAppuntamentoInAgenda(agenda.getIdObject());
                        }
                        else if (agenda.getTypeMyAgenda() == 2L) {
                            event = getDigiventsContext().getApplicationData().findSessioneCheckin(agenda.getIdObject());
                        }
                        else if (agenda.getTypeMyAgenda() == 3L) {
                            event = getDigiventsContext().getApplicationData().findAppointmentMatchTable(agenda.getIdObject());
                        }

                        if(event == null)
                            return;

                        if (agenda.getTypeMyAgenda() == 2L) {
                            SessioneCheckin session = (SessioneCheckin) event;
                            Utility.showBookingSessionView(getContext(), session.getId());
                        }
                        else if (agenda.getTypeMyAgenda() == 1L) {
                            Appuntamento appuntamento = (Appuntamento) event;

                            Intent intent = new Intent(MyAgendaActivity_v2.this, AgendaActivity.class);
                            intent.putExtra("IdAppuntamento", appuntamento.getId());
                            startActivity(intent);
                        }
                        else if (agenda.getTypeMyAgenda() == 3L) {
                            MatchTableAppointment appointment = (MatchTableAppointment) event;


                        }
                    }
                });
            }

            return dayView;
        }
    }

    /**
     * Supplies the WeekView's day header and hour labels, using the same relative day names as the
     * list rows.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new com.alamkanak.weekview.DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {

                String day = "";

                Calendar c = Calendar.getInstance();
                // Within the current month the header uses yesterday, today or tomorrow by
                // comparing day of month; other days get a weekday name and the device's short
                // date.
                if(date.get(Calendar.YEAR) == c.get(Calendar.YEAR) && date.get(Calendar.MONTH) == c.get(Calendar.MONTH)) {
                    SimpleDateFormat format =  new SimpleDateFormat("d MMMM", Locale.getDefault());

                    int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
                    int today = c.get(Calendar.DAY_OF_MONTH);

                    if (dayOfMonth == today - 1) {
                        day = getString(R.string.yesterday);
                    } else if (dayOfMonth == today + 1) {
                        day = getString(R.string.tomorrow);
                    } else if (dayOfMonth == today) {
                        day = getString(R.string.today);
                    } else {
                        day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date.getTime());
                        format = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(MyAgendaActivity_v2.this);
                    }

                    return day + " " + format.format(date.getTime());
                }
                else {
                    return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date.getTime()) +
                            " " + ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(MyAgendaActivity_v2.this)).format(date.getTime());
                }
            }

            @Override
            public String interpretTime(int hour) {
                // Turns an hour from 0 to 23 into the device time format, so 14 becomes a 12-hour
                // or 24-hour label according to the system setting.
                Calendar c = Calendar.getInstance();

                SimpleDateFormat format = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(MyAgendaActivity_v2.this);

                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);

                return format.format(c.getTime());
            }
        });
    }

    /**
     * Runs after each completed load: it rewires every handler, builds new calendar data from
     * myAgenda, selects today, and returns the screen to the list-only layout.
     */
    public void setCalendar(){
        btnVistaMese.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Handlers act on the initial press and consume it; any other touch action is left
                // unhandled.
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return false;

                // Month view: grid plus the chosen day's list, with the timeline hidden.
                myAgendaCalendarData.setTipoVista(MyAgendaCalendarData.TipoVista.MESE);
                invalidateCalendar();

                recyclerView.setVisibility(View.VISIBLE);
                mWeekView.setVisibility(View.GONE);
                lvSessioni.setVisibility(View.VISIBLE);
                return true;
            }
        });

        btnVistaGiorno.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return false;

                // Day view: grid plus the timeline moved to the selected date, with the list
                // hidden.
                myAgendaCalendarData.setTipoVista(MyAgendaCalendarData.TipoVista.GIORNO);
                invalidateCalendar();

                lvSessioni.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                mWeekView.goToDate(myAgendaCalendarData.getCalendarDate());
                mWeekView.setVisibility(View.VISIBLE);
                return true;
            }
        });

        btnVistaAgenda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return false;

                // Agenda view: only the list, which invalidateCalendar fills with every day that
                // has entries.
                myAgendaCalendarData.setTipoVista(MyAgendaCalendarData.TipoVista.AGENDA);
                invalidateCalendar();

                mWeekView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                lvSessioni.setVisibility(View.VISIBLE);
                return true;
            }
        });

        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return false;

                // Moves the shown month back one, then redraws the grid and list for it.
                myAgendaCalendarData.goToPreviusMonth();
                invalidateCalendar();
                return true;
            }
        });

        btnForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return false;

                myAgendaCalendarData.goToNextMonth();
                invalidateCalendar();
                return true;
            }
        });

        // Swiping on the grid also changes month: a right swipe goes back one month and a left
        // swipe goes forward.
        recyclerView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                myAgendaCalendarData.goToPreviusMonth();
                invalidateCalendar();
            }

            @Override
            public void onSwipeLeft() {
                myAgendaCalendarData.goToNextMonth();
                invalidateCalendar();
            }
        });

        // Seven columns, one per weekday.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 7));
        recyclerView.setHasFixedSize(false);

        // Built from the list just loaded, then set to today before the first redraw so the header
        // and list show the current month and day.
        myAgendaCalendarData = new MyAgendaCalendarData(getDigiventsContext(), myAgenda);
        myAgendaCalendarData.setDate(new Date());
        invalidateCalendar();

        // Starts with only the list visible, the same layout the agenda button sets.
        mWeekView.setVisibility(View.GONE);

        recyclerView.setVisibility(View.GONE);

        lvSessioni.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws the month header, gives the grid a new adapter over the shared data, and refills the
     * list for the current view type.
     */
    private void invalidateCalendar(){
        currentMonth.setText(myAgendaCalendarData.getMonthFullName(myAgendaCalendarData.getCurrentMonth()) +
                " " + myAgendaCalendarData.getCurrentYear());
        Utility.setTextViewTypeface(currentMonth);

        recyclerView.setAdapter(new MyAgendaCalendarAdapter(this, myAgendaCalendarData,
                new MyAgendaCalendarAdapter.OnDateChangeListener(){
                    @Override
                    public void onDateChanged(MyAgendaCalendarData.CalendarItem item) {
                        // Selecting a date first redraws everything for it; in the month view the
                        // list is then reset to just the tapped day, and in the day view the
                        // timeline moves to it.
                        myAgendaCalendarData.setDate(item.getDate());
                        invalidateCalendar();

                        if(myAgendaCalendarData.getTipoVista() == MyAgendaCalendarData.TipoVista.MESE) {
                            List<MyAgendaCalendarData.CalendarItem> items = new ArrayList<>();
                            items.add(item);
                            CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(MyAgendaActivity_v2.this, items);
                            lvSessioni.setAdapter(adapter);
                        }
                        else if(myAgendaCalendarData.getTipoVista() == MyAgendaCalendarData.TipoVista.GIORNO){
                            mWeekView.goToDate(item.getCalendarDate());
                        }
                        else if(myAgendaCalendarData.getTipoVista() == MyAgendaCalendarData.TipoVista.GIORNO){
                            List<MyAgendaCalendarData.CalendarItem> items = myAgendaCalendarData.items();
                            CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(MyAgendaActivity_v2.this, items);
                            lvSessioni.setAdapter(adapter);
                        }
                    }
                }));



        // The agenda view lists every day of the data that has at least one entry; the other views
        // list only the selected day.
        List<MyAgendaCalendarData.CalendarItem> items = new ArrayList<>();

        if(myAgendaCalendarData.getTipoVista() == MyAgendaCalendarData.TipoVista.AGENDA) {
            for(MyAgendaCalendarData.CalendarItem item : myAgendaCalendarData.items()){
                if(item.sessions().isEmpty())
                    continue;
                else
                    items.add(item);
            }
        }
        else{
            items.add(myAgendaCalendarData.getSelectedItem());
        }

        CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(this, items);
        lvSessioni.setAdapter(adapter);
    }
}
