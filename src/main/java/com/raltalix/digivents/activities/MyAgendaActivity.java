/*
 * Shows the user's personal agenda as a list of days, each row listing that day's appointments and
 * check-in sessions. onCreate sets the header and starts a background download. On success the
 * entries are stored in the application data, grouped by calendar day into mMyAgendaAdapterItems
 * and sorted, and the list gets an adapter over that same group list. The adapter builds each day
 * row once. It inflates one child view per entry, resolves appointments and sessions through the
 * application data, and tags each child with its type and object so a tap can open the session
 * booking or the appointment's message screen.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MyAgendaActivity extends DeaActivity {

    /**
     * Created once in onCreate and handed to the adapter by reference; groupSessions clears and
     * refills this same instance, so it must exist before downloadMyAgendaView runs.
     */
    private MyAgendaViewAdapterList mMyAgendaAdapterItems; // items utilizzati dall'adapter .. rappresentano i gruppi da visualizzare in lista

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_agenda);

        // The shared agenda layout's back/next bar is hidden; this screen shows every day in one
        // list.
        View rlAgendaBackAndNext = findViewById(R.id.rlAgendaBackAndNext);
        rlAgendaBackAndNext.setVisibility(View.GONE);

        TextView tvAgendaTitolo = (TextView) findViewById(R.id.tvTitolo);
        // The optional "titolo" extra sets the header; without it the header view is removed from
        // the layout.
        String titolo = getIntent().getStringExtra("titolo");
        if (titolo != null) {
            tvAgendaTitolo.setText(titolo);
            tvAgendaTitolo.setVisibility(View.VISIBLE);
        }
        else
        {
            tvAgendaTitolo.setVisibility(View.GONE);
        }

        // Must be created before the download starts, because onPostExecute fills it through
        // groupSessions.
        mMyAgendaAdapterItems = new MyAgendaViewAdapterList();
        downloadMyAgendaView();
    }

    /**
     * Loads the agenda off the UI thread and builds the list when it arrives; each call makes a
     * fresh AsyncTask, since a task instance can be executed only once.
     */
    private void downloadMyAgendaView(){

        new AsyncTask<Void, List<MyAgendaView>, List<MyAgendaView>>() {

            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground
                // Good for toggling visibility of a progress indicator
                progress = Utility.showWaitDialog(
                        MyAgendaActivity.this, true);

            }

            // Any exception while reading becomes a null result, and onPostExecute then builds no
            // list and shows the download error.
            @Override
            protected List<MyAgendaView> doInBackground(Void... params) {
                List<MyAgendaView> result;
                try {
                    result = ContentDownloader.readMyAgendaView(MyAgendaActivity.this);
                } catch (Exception e) {
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<MyAgendaView> result) {
                // On success the list is stored in the application data first and then read back
                // from there for grouping.
                if (result != null) {
                    getApplicationData().setMyAgendaView(result);
                    groupSessions(getApplicationData().getMyAgendaView());
                    ViewGroup view = (ViewGroup) MyAgendaActivity.this
                            .findViewById(android.R.id.content).getRootView();

                    // Applies the app font to the whole window before the adapter is set; rows
                    // apply it again themselves in getView.
                    Utility.setAppFont(view, MyAgendaActivity.this);
                    MyAgendaViewAdapter myAgendaViewAdapter = new MyAgendaViewAdapter(
                            MyAgendaActivity.this, R.layout.com_raltalix_myagenda_row_layout, mMyAgendaAdapterItems);
                    ((ListView) findViewById(R.id.lvAgenda))
                            .setAdapter(myAgendaViewAdapter);
                    progress.dismiss();
                } else {
                    progress.dismiss();
                    Utility.showToast(MyAgendaActivity.this, R.string.download_error);
                }
            }

        }.execute();


    }

    /**
     * Rebuilds the day groups from scratch: each entry goes into the group with the same year,
     * month and day (see findItem), and a new group is added when none matches. A group's date is
     * the start date of the entry that created it, time included, and entries keep their input
     * order inside a group. Example: entries at day B 14:00, day A 09:00 and day B 10:00 give
     * groups B[14:00, 10:00] and A[09:00], which the sort turns into A then B.
     */
    private void groupSessions(List<MyAgendaView> myAgendaView){
        mMyAgendaAdapterItems.clear();

        for (MyAgendaView session : myAgendaView) {
            MyAgendaViewAdapterItem item = mMyAgendaAdapterItems
                    .findItem(session.getStartDate());
            if (item == null)
                item = mMyAgendaAdapterItems.addItem(session.getStartDate());
            item.addSession(session);
        }

        // Groups hold distinct days, so comparing their full dates orders them by day even though
        // each date carries the time of its first entry.
        Collections.sort(mMyAgendaAdapterItems, new Comparator<MyAgendaViewAdapterItem>() {
            @Override
            public int compare(MyAgendaViewAdapterItem item1, MyAgendaViewAdapterItem item2)
            {
                return item1.getGroupDate().compareTo(item2.getGroupDate());
            }
        });
    }

    /**
     * Adapter per visualizzare la lista di tutti i news/appuntamenti nella main layout
     *
     */
    private class MyAgendaViewAdapter extends ArrayAdapter<MyAgendaView> {
        private MyAgendaViewAdapterList mData;
        private int mLayout;
        private LayoutInflater mInflater;
        /**
         * Built rows by position; getView fills a slot once and later returns the stored view,
         * ignoring convertView.
         */
        private SparseArray<View> mViews;
        /**
         * Day header format with the full month name in the default locale; getView lowercases its
         * output.
         */
        private DateFormat mDateFormat;

        /**
         * The ArrayAdapter itself is given no items; rows come from data, which is why getCount is
         * overridden.
         */
        public MyAgendaViewAdapter(Context context, int layout,
                              MyAgendaViewAdapterList data) {
            super(context, layout);
            mData = data;
            mLayout = layout;
            mViews = new SparseArray<>();
            mInflater = LayoutInflater.from(context);
            mDateFormat = new SimpleDateFormat("dd MMMM yyyy");
        }

        /**
         * Builds a day row: the header date, then one inflated child per entry appended to
         * llMyAgendaRowSessions, then the cell text colour over everything. A position is built
         * only on its first call; every later call returns the stored view unchanged, so changing
         * mData afterwards does not alter rows already built.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = mViews.get(position);

            // se la cella per quell'item è stata creata già, estraggo quella
            // dall'array, e la uso
            if (rowView != null) {
                return rowView;
            }

            // altrimenti, ne creo una nuova e la inserisco nell'array
            rowView = mInflater.inflate(mLayout, parent, false);
            mViews.put(position, rowView);

            TextView tvMyAgendaRowData = (TextView) rowView
                    .findViewById(R.id.tvMyAgendaRowData);

            LinearLayout llMyAgendaRowSessions = (LinearLayout) rowView.findViewById(R.id.llMyAgendaRowSessions);

            // The row background is the theme's cell drawable; the SDK check picks setBackground
            // on M and later, setBackgroundDrawable otherwise.
            Drawable d = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rowView.setBackground(d);
            } else {
                rowView.setBackgroundDrawable(d);
            }

            Utility.setAppFont((ViewGroup) rowView.getRootView(), rowView.getContext());

            tvMyAgendaRowData.setText(mDateFormat.format(mData.get(position)
                    .getGroupDate()).toLowerCase());
            List<MyAgendaView> sessions = mData.get(position).getSessions();
            LayoutInflater inflater = LayoutInflater.from(rowView.getContext());

            for(MyAgendaView myAgendaView: sessions) {
                // Each entry view is inflated without attaching and added to the row's session
                // container at the end of the loop body.
                View object = inflater.inflate(R.layout.com_raltalix_oggetto_myagenda, (ViewGroup) rowView.getRootView(), false);

                TextView tvSessioneValidoDal = (TextView) object.findViewById(R.id.tvSessioneValidoDal);
                TextView tvSessioneValidoAl = (TextView) object.findViewById(R.id.tvSessioneValidoAl);
                TextView tvSessioneTitolo = (TextView) object.findViewById(R.id.tvNomeSessione);
                TextView tvSessioneLocation = (TextView) object.findViewById(R.id.tvLocation);
                TextAwesome myAgendaIconDetails = (TextAwesome) object.findViewById(R.id.myagenda_icon_details);

                // Entry views take the theme's darker cell drawable, applied with the same SDK
                // check.
                Drawable gd = ThemeSettings.Cell.getBackgroundDrawableDark(getDigiventsContext());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    object.setBackground(gd);
                } else {
                    object.setBackgroundDrawable(gd);
                }

                // Defaults: if the lookup below finds nothing, obj stays null and both texts stay
                // empty, so only the times show and a tap does nothing.
                String dettaglio = null;
                String sessioneTitoloText = "";
                String sessionePlaceText = "";
                Object obj = null;

                // Type 1 is an appointment: testo fills the place line and titolo the title. Its
                // detail counts only if the HTML-stripped, trimmed text is longer than 5
                // characters, otherwise the details icon is hidden; for example "<p>ok</p>" strips
                // to "ok", 2 characters, so no icon.
                if (myAgendaView.getTypeMyAgenda() == 1) // appuntamento
                {
                    obj = getApplicationData().findAppuntamentoInAgenda(myAgendaView.getIdObject());
                    if(obj != null) {
                        Appuntamento app = (Appuntamento) obj;
                        sessionePlaceText = app.getTesto();
                        sessioneTitoloText = app.getTitolo();

                        if (app.getDettaglio() != null
                                && Html.fromHtml(app.getDettaglio()).toString()
                                .trim().length() > 5) {
                            dettaglio = app.getDettaglio().trim();
                        }

                        if (dettaglio == null) {
                            myAgendaIconDetails.setVisibility(View.GONE);
                        }
                    }
                }else if (myAgendaView.getTypeMyAgenda() == 2) // sessione
                {
                    // Type 2 is a check-in session: location fills the place line and nome the
                    // title.
                    obj = getApplicationData().findSessioneCheckin(myAgendaView.getIdObject());
                    if(obj != null) {
                        SessioneCheckin ses = (SessioneCheckin) obj;
                        sessionePlaceText = ses.getLocation();
                        sessioneTitoloText = ses.getNome();

                    }
                }else
                {
                    // tipo sconosciuto: non viene mostrato
                    continue;
                }

                // The click listener reads the type and the looked-up object back from these tags,
                // not from the loop.
                object.setTag(R.id.my_agenda_object_type, myAgendaView.getTypeMyAgenda());
                object.setTag(R.id.my_agenda_object_ref, obj);

                // The start time uses the device's time format, following the system 12 or 24 hour
                // setting.
                tvSessioneValidoDal.setText(android.text.format.DateFormat.getTimeFormat(rowView.getContext()).format(myAgendaView.getStartDate()));
                tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                // The end is appended after " - " only when present and strictly later than the
                // start; an entry from 10:00 to 10:00 shows just the start time.
                if(myAgendaView.getEndDate() != null && myAgendaView.getEndDate().after(myAgendaView.getStartDate())) {
                    tvSessioneValidoAl.setText(" - " + android.text.format.DateFormat.getTimeFormat(rowView.getContext()).format(myAgendaView.getEndDate()));
                    tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
                else
                {
                    tvSessioneValidoAl.setVisibility(View.GONE);
                }

                // Title and place are shown as plain text with HTML tags removed; a null or blank
                // value hides its view.
                if(sessioneTitoloText != null && sessioneTitoloText.trim().length() > 0) {
                    tvSessioneTitolo.setText(Html.fromHtml(sessioneTitoloText).toString());
                    tvSessioneTitolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
                else
                {
                    tvSessioneTitolo.setVisibility(View.GONE);
                }

                if(sessionePlaceText != null && sessionePlaceText.trim().length() > 0)
                {
                    tvSessioneLocation.setText(Html.fromHtml(sessionePlaceText).toString());
                    tvSessioneLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
                else
                {
                    tvSessioneLocation.setVisibility(View.GONE);
                }

                object.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The type is read back as a long: 2 opens the booking view for the
                        // session id, 1 the appointment's message.
                        long type = (long) view.getTag(R.id.my_agenda_object_type);
                        Object obj = view.getTag(R.id.my_agenda_object_ref);
                        // An entry whose session or appointment was not found opens nothing.
                        if (obj == null) return;

                        if(type == 2) // sessione
                        {
                            SessioneCheckin ses = (SessioneCheckin)obj;
                            Utility.showBookingSessionView(MyAgendaActivity.this, ses.getId());
                        }else if(type == 1) // appuntamento
                        {
                            Appuntamento app = (Appuntamento)obj;

                            // Same over-5-characters rule as the details icon, so an appointment
                            // shown without the icon opens nothing.
                            String dettaglio = null;
                            if (app.getDettaglio() != null
                                    && Html.fromHtml(app.getDettaglio()).toString()
                                    .trim().length() > 5) {
                                dettaglio = app.getDettaglio().trim();
                            }

                            if (dettaglio == null) {
                                return;
                            }

                            // The subject is the title, or testo when the title is null; the body
                            // is the trimmed detail with its HTML kept.
                            Intent intent = new Intent(MyAgendaActivity.this, MessaggioActivity.class);
                            intent.putExtra("subject", (app.getTitolo() == null ? app.getTesto() : app.getTitolo()));
                            intent.putExtra("body", dettaglio);

                            // The appointment id is passed only when its object type allows
                            // rating; any exception in that lookup just leaves the id out and the
                            // screen still opens.
                            try {
                                if (getApplicationData().findTipoOggetto(app.getIdTipoOggetto()).isRating()) {
                                    intent.putExtra("idAppuntamento", app.getId());
                                }
                            }catch(Exception ex){}

                            startActivity(intent);

                        }
                    }
                });

                llMyAgendaRowSessions.addView(object);
            }

            // Runs after all entries are added, so the cell text colour also reaches the child
            // views.
            Utility.setViewGroupTextColor((ViewGroup) rowView, ThemeSettings.Cell.textColor(getDigiventsContext()));


            return rowView;
        }

        /**
         * Row count is the number of day groups, not the number of entries.
         */
        @Override
        public int getCount() {
            return mData.size();
        }

    }

    /**
     * Lista dei gruppi (data) da utilizzare nell'adapter per visualizzare la
     * lista
     *
     */
    private class MyAgendaViewAdapterList extends ArrayList<MyAgendaViewAdapterItem> {

        /**
         * Linear search comparing the yyyyMMdd form of both dates, so any two times on the same
         * calendar day in the default time zone match; returns the first match or null, with a new
         * formatter made per call.
         */
        public MyAgendaViewAdapterItem findItem(Date data) {
            DateFormat df = new SimpleDateFormat("yyyyMMdd");
            for (int i = 0; i < this.size(); i++) {
                if (df.format(this.get(i)
                        .getGroupDate()).equals(df.format(data)))
                    return this.get(i);
            }

            return null;
        }

        /**
         * Appends without checking for an existing day; groupSessions calls findItem first, so
         * each day appears once.
         */
        public MyAgendaViewAdapterItem addItem(Date date) {
            MyAgendaViewAdapterItem result = new MyAgendaViewAdapterItem();
            result.setGroupDate(date);
            this.add(result);
            return result;
        }

    }

    /**
     * Gruppo di sessioni/appuntamenti raggruppati per data
     */
    private class MyAgendaViewAdapterItem {
        /**
         * Start date of the entry that created the group, time included; used for the header and
         * for sorting.
         */
        private Date groupDate;
        /**
         * Entries in the order they were added.
         */
        private List<MyAgendaView> sessions;

        public MyAgendaViewAdapterItem() {
            this.sessions = new ArrayList<>();
        }

        public Date getGroupDate() {
            return groupDate;
        }

        public void setGroupDate(Date groupDate) {
            this.groupDate = groupDate;
        }

        public List<MyAgendaView> getSessions() {
            return sessions;
        }

        public void addSession(MyAgendaView session) {
            this.sessions.add(session);
        }

    }
}
