/*
 * Robolectric tests of the personal agenda, the agenda with month and day views, and the session
 * calendar. Before each test the sample event is downloaded and a user signed in; screens are
 * opened through the intents the app builds, driven with synthesized touch events, and checked
 * through list rows, grid cells and started intents. The last two tests use MyAgendaCalendarData
 * directly, with no activity, to check how entries are grouped by day and how month steps move the
 * selected date.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.activities.MyAgendaActivity;
import com.raltalix.digivents.activities.MyAgendaActivity_v2;
import com.raltalix.digivents.activities.SessionCalendarActivity;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.services.EvtUserService;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.ui.components.customcalendar.MyAgendaCalendarData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AgendaTest extends TestBase {

    private Digivents app;

    /**
     * Runs before every test, so each test starts with fresh event content and a signed-in user
     * and may change that data freely.
     */
    @Before
    public void loadEventAndLogIn() throws Exception {
        app = (Digivents) RuntimeEnvironment.getApplication();
        ContentDownloader.downloadContent(app);
        app.getService(EvtUserService.class).login("mario.rossi", "Secret#2026", "agenda-test", false);
    }

    private static <T extends Activity> T start(Class<T> clazz, Intent extras) {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(clazz, new Intent(RuntimeEnvironment.getApplication(), clazz).putExtras(extras)).setup().get();
    }

    /** Opens the screen of the sample event's object type the way the home screen does. */
    private <T extends Activity> T open(Class<T> clazz, long idTipoOggetto) {
        Intent intent = DeaActivity.createIntentForTO(app, app.getApplicationData().findTipoOggetto(idTipoOggetto));
        // Fails here if the app routes the object type to a different screen.
        assertEquals(clazz.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }

    private static void touch(View v, int action, float x, float y, long t) {
        // Down time is 0 for every event; idling the main looper afterwards runs whatever the
        // event posted, such as click handlers, before the test checks.
        v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void press(View v) {
        // Only a touch-down is sent, which is enough for the month buttons toMarch2027 relies on.
        touch(v, MotionEvent.ACTION_DOWN, 0, 0, SystemClock.uptimeMillis());
    }

    /** Moves the calendar from today's month to March 2027, where the sample data is. */
    private static void toMarch2027(Activity a) {
        Calendar now = Calendar.getInstance();
        // Months to step: years apart times 12 plus the target month index minus the current one;
        // from November of the previous year that is 12 + 2 - 10 = 4 presses forward, and a
        // negative count presses back.
        int n = (2027 - now.get(Calendar.YEAR)) * 12 + Calendar.MARCH - now.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(n); i++)
            press(a.findViewById(n > 0 ? R.id.btnForward : R.id.btnBack));
        assertEquals("March 2027", text(a, R.id.currentMonth));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TextView cell(RecyclerView grid, String day) {
        // A fixed 700-pixel width and an unspecified height let the grid lay out its rows, so the
        // children exist and have positions.
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 700, grid.getMeasuredHeight());
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView c = (TextView) grid.getChildAt(i);
            // A day cell shows its number, then a dot line when it has entries, so only the first
            // line is compared; leading blank cells never match.
            if (c.getText().toString().split("\n")[0].equals(day)) return c;
        }
        // Null when no laid-out child shows that day.
        return null;
    }

    /** Taps a day cell the way a finger does: down and up on the grid. */
    private static void tap(RecyclerView grid, String day) {
        TextView c = cell(grid, day);
        long t = SystemClock.uptimeMillis();
        // Events go to the grid rather than the cell, since the grid's swipe listener receives
        // them and hands taps on; the point is 5 pixels inside the cell's corner, in grid
        // coordinates because getX is relative to the parent.
        touch(grid, MotionEvent.ACTION_DOWN, c.getX() + 5, c.getY() + 5, t);
        // Lifted 50 ms later, so the pair counts as a tap.
        touch(grid, MotionEvent.ACTION_UP, c.getX() + 5, c.getY() + 5, t + 50);
    }

    private static void swipe(RecyclerView grid, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // A horizontal drag at height 20 with two moves; as the tests show, left to right goes to
        // the previous month and right to left to the next.
        touch(grid, MotionEvent.ACTION_DOWN, from, 20, t);
        touch(grid, MotionEvent.ACTION_MOVE, (from + to) / 2, 20, t + 20);
        touch(grid, MotionEvent.ACTION_MOVE, to, 20, t + 40);
        touch(grid, MotionEvent.ACTION_UP, to, 20, t + 40);
    }

    /** The entry rows of the list card at that position. */
    private static ViewGroup day(ListView lv, int position, int detailId) {
        // Builds the card afresh from the adapter without a recycled view, independent of the
        // ListView's own children.
        return (ViewGroup) lv.getAdapter().getView(position, null, lv).findViewById(detailId);
    }

    private static String rowText(ViewGroup rows, int i, int id) {
        return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void myAgendaListsTheUsersDaysInOrderAndOpensDetails() throws Exception {
        MyAgendaActivity a = start(MyAgendaActivity.class, new Intent().putExtra("titolo", "La mia agenda"));
        ListView lv = a.findViewById(R.id.lvAgenda);
        // The agenda loads in the background, so the test waits for the adapter.
        waitFor(() -> lv.getAdapter() != null);
        assertEquals("La mia agenda", text(a, R.id.tvTitolo));
        // Three cards, one per day with entries, the earliest first.
        assertEquals(3, lv.getAdapter().getCount());
        assertTrue(((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvMyAgendaRowData)).getText().toString().startsWith("15 march"));
        ViewGroup first = day(lv, 0, R.id.llMyAgendaRowSessions);
        assertEquals(3, first.getChildCount());
        assertEquals("Apertura lavori", rowText(first, 0, R.id.tvNomeSessione));
        assertEquals("Sala Plenaria", rowText(first, 0, R.id.tvLocation));
        // The first entry's end-time view is shown and the third entry's is hidden.
        assertEquals(View.VISIBLE, first.getChildAt(0).findViewById(R.id.tvSessioneValidoAl).getVisibility());
        assertEquals("Cena di gala", rowText(first, 2, R.id.tvNomeSessione));
        assertEquals(View.GONE, first.getChildAt(2).findViewById(R.id.tvSessioneValidoAl).getVisibility());
        // the match-table entry and the entry of unknown type are skipped
        assertEquals(1, day(lv, 1, R.id.llMyAgendaRowSessions).getChildCount());

        // The second entry opens a message screen with subject and HTML body, and that screen
        // shows the body as plain text.
        first.getChildAt(1).performClick();
        Intent msg = shadowOf(a).getNextStartedActivity();
        assertEquals(MessaggioActivity.class.getName(), msg.getComponent().getClassName());
        assertEquals("Incontro con lo sponsor", msg.getStringExtra("subject"));
        assertEquals("<p>Presentazione riservata.</p>", msg.getStringExtra("body"));
        MessaggioActivity shown = Robolectric.buildActivity(MessaggioActivity.class, msg).setup().get();
        assertEquals("Presentazione riservata.", ((TextView) shown.findViewById(R.id.tvBody)).getText().toString().trim());

        // The first entry opens with its location at the start of EXTRA_DATA.
        first.getChildAt(0).performClick();
        Intent booking = shadowOf(a).getNextStartedActivity();
        assertEquals("Apertura lavori", booking.getStringExtra("subject"));
        assertTrue(booking.getStringExtra("EXTRA_DATA").startsWith("Sala Plenaria"));
    }

    @Test
    public void myAgendaEntryWithoutItsSessionOpensNothingAndFailedLoadIsShown() throws Exception {
        // Removing check-in session 601 leaves the first entry without its session, so tapping it
        // starts nothing.
        app.getApplicationData().getSessioniCheckin().removeIf(s -> s.getId() == 601);
        MyAgendaActivity a = start(MyAgendaActivity.class, new Intent());
        ListView lv = a.findViewById(R.id.lvAgenda);
        waitFor(() -> lv.getAdapter() != null);
        day(lv, 0, R.id.llMyAgendaRowSessions).getChildAt(0).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // Replacing the stored auth cookie makes the agenda request fail: the wait dialog closes
        // and the download_error toast is shown.
        Utility.saveUserPreference(app, "AUTH_COOKIE", "DGV_AUTH=expired");
        start(MyAgendaActivity.class, new Intent());
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        assertFalse(wait.isShowing());
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myAgendaV2LeftWhileLoadingLoadsAgainOnReturn() throws Exception {
        // Background tasks are queued on a paused executor so the test chooses when they run.
        PausedExecutorService pool = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        ActivityController<MyAgendaActivity_v2> c = Robolectric.buildActivity(MyAgendaActivity_v2.class,
                DeaActivity.createIntentForTO(app, app.getApplicationData().findTipoOggetto(6))).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        c.pause().stop();
        // Stopping the screen dismisses its loading dialog.
        assertFalse(loading.isShowing());
        // The load queued before stopping finishes while the screen is stopped.
        pool.runAll();
        c.start().resume();
        // Resuming starts a new load; running it fills the list and leaves no dialog open.
        pool.runAll();
        ListView lv = c.get().findViewById(R.id.lvSessioni);
        waitFor(() -> lv.getAdapter() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(lv.getAdapter());
    }

    @Test
    public void myAgendaV2ShowsAgendaMonthAndDayViews() throws Exception {
        MyAgendaActivity_v2 a = open(MyAgendaActivity_v2.class, 6);
        ListView lv = a.findViewById(R.id.lvSessioni);
        RecyclerView grid = a.findViewById(R.id.gridview);
        waitFor(() -> lv.getAdapter() != null);
        // The screen starts in the agenda view, with the month grid and the week view hidden.
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.weekView).getVisibility());
        toMarch2027(a);
        // The list now holds the two days of that month with entries, the first with three rows.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(3, day(lv, 0, R.id.llDayDetail).getChildCount());
        // the match-table entry starts while the round table is still running
        assertEquals("Anna Bianchi", rowText(day(lv, 1, R.id.llDayDetail), 1, R.id.tvNomeSessione));

        press(a.findViewById(R.id.btnVistaMese));
        assertEquals(View.VISIBLE, grid.getVisibility());
        swipe(grid, 100, 500);
        assertEquals("February 2027", text(a, R.id.currentMonth));
        swipe(grid, 500, 100);
        assertEquals("March 2027", text(a, R.id.currentMonth));
        // Tapping a day narrows the list to that day.
        tap(grid, "15");
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Apertura lavori", rowText(day(lv, 0, R.id.llDayDetail), 0, R.id.tvNomeSessione));

        press(a.findViewById(R.id.btnVistaGiorno));
        WeekView week = a.findViewById(R.id.weekView);
        assertEquals(View.VISIBLE, week.getVisibility());
        View root = a.getWindow().getDecorView();
        // The whole window is measured, laid out at 720x1280 and drawn before the week view's
        // first visible day is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888)));
        // The day view opens on the day tapped in the month grid.
        assertEquals(15, week.getFirstVisibleDay().get(Calendar.DAY_OF_MONTH));
        // onMonthChange is called directly, as the week view's month loader would call it.
        List<? extends WeekViewEvent> events = a.onMonthChange(2027, 3);
        assertEquals(5, events.size());
        WeekViewEvent sponsor = null;
        for (WeekViewEvent e : events) if (e.getName().equals("Incontro con lo sponsor")) sponsor = e;
        // a session entry with the appointment's id, found first by that id alone
        app.getDbHelper().add(Utility.GSON.fromJson("{\"Id\":0,\"IdObject\":701,\"TypeMyAgenda\":2}", MyAgendaView.class));
        // With the added entry present, the click must still open the appointment's own detail
        // screen, with its title, place and description.
        a.onEventClick(sponsor, null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(AgendaActivity.class.getName(), intent.getComponent().getClassName());
        AgendaActivity detail = Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
        assertEquals("Incontro con lo sponsor", text(detail, R.id.tvAgendaTitolo));
        assertEquals("Stand 12, padiglione 1", text(detail, R.id.tvAgendaTesto));
        assertEquals("Presentazione riservata.", text(detail, R.id.tvAgendaDettaglio));
    }

    /** A finger's tap on a row: touch-down alone opens nothing, lifting the finger does. */
    private static Intent tapRow(Activity a, View row) {
        touch(row, MotionEvent.ACTION_DOWN, 0, 0, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        touch(row, MotionEvent.ACTION_UP, 0, 0, 50);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void myAgendaV2MarksAnEntryRunningIntoTheNextMonth() throws Exception {
        // Signs in as another user whose agenda holds an entry that runs past the end of a month.
        app.getService(EvtUserService.class).login("anna.bianchi", "Old#2020", "agenda-test", false);
        MyAgendaActivity_v2 a = open(MyAgendaActivity_v2.class, 6);
        ListView lv = a.findViewById(R.id.lvSessioni);
        waitFor(() -> lv.getAdapter() != null);
        toMarch2027(a);
        press(a.findViewById(R.id.btnForward));
        // A month forward, the entry's row shows the start label in its end-time column, as it
        // goes on past that day.
        assertEquals(app.getString(R.string.start), rowText(day(lv, 0, R.id.llDayDetail), 0, R.id.tvOraEnd));
        press(a.findViewById(R.id.btnForward));
        // Another month forward, its row shows the end label in its start-time column, as it began
        // on an earlier day.
        assertEquals(app.getString(R.string.end), rowText(day(lv, 0, R.id.llDayDetail), 0, R.id.tvOraStart));
    }

    @Test
    public void sessionCalendarShowsActiveSessionsAndTheirTimes() throws Exception {
        // An active session from 22:00 on a month's last day to 02:00 on the next month's first
        // day.
        app.getApplicationData().getSessioniCheckin().add(Utility.GSON.fromJson("{\"Id\":608,\"Nome\":\"Notte bianca\","
                + "\"Sessione_ValidoDal\":\"2027-04-30T22:00:00\",\"Sessione_ValidoAl\":\"2027-05-01T02:00:00\",\"Stato\":true}", SessioneCheckin.class));
        SessionCalendarActivity a = open(SessionCalendarActivity.class, 7);
        RecyclerView grid = a.findViewById(R.id.gridview);
        ListView lv = a.findViewById(R.id.lvSessioni);
        assertEquals("Calendario sessioni", text(a, R.id.tvTitoloList));
        assertEquals(View.GONE, a.findViewById(R.id.weekView).getVisibility());
        toMarch2027(a);
        // A day with an active session shows the dot line; a day without shows only its number.
        assertEquals("16\n\u2022", cell(grid, "16").getText().toString());
        assertEquals("19", cell(grid, "19").getText().toString());
        tap(grid, "16");
        ViewGroup rows = day(lv, 0, R.id.llDayDetail);
        assertEquals(1, rows.getChildCount());  // the inactive session of that day is left out
        assertEquals("Tavola rotonda", rowText(rows, 0, R.id.tvNomeSessione));
        assertEquals(5, a.onMonthChange(2027, 3).size());

        tap(grid, "17");
        rows = day(lv, 0, R.id.llDayDetail);
        // A session lasting all day shows All day in place of a start time.
        assertEquals("All day", rowText(rows, 0, R.id.tvOraStart));
        Intent allDay = tapRow(a, rows.getChildAt(0));
        assertEquals("Area espositiva", allDay.getStringExtra("subject"));
        assertEquals("Stand aperti tutto il giorno", allDay.getStringExtra("body"));
        assertTrue(allDay.getStringExtra("EXTRA_DATA").endsWith("all day"));
        String extra = tapRow(a, rows.getChildAt(1)).getStringExtra("EXTRA_DATA");
        // A multi-day session's EXTRA_DATA starts with its room, then gives from and to with
        // weekday names; the assertion message is the extra itself.
        assertTrue(extra, extra.startsWith("\r\nSala D") && extra.contains("\nfrom wednesday") && extra.contains("\r\nto thursday"));

        // a session from the last night of April into May
        press(a.findViewById(R.id.btnForward));
        tap(grid, "30");
        // The added session is marked as starting on its first day and as ending on the next
        // month's first day.
        assertEquals(app.getString(R.string.start), rowText(day(lv, 0, R.id.llDayDetail), 0, R.id.tvOraEnd));
        press(a.findViewById(R.id.btnForward));
        tap(grid, "1");
        assertEquals(app.getString(R.string.end), rowText(day(lv, 0, R.id.llDayDetail), 0, R.id.tvOraStart));

        // The day view shows the week view and hides the list.
        press(a.findViewById(R.id.btnVistaGiorno));
        assertEquals(View.VISIBLE, a.findViewById(R.id.weekView).getVisibility());
        assertEquals(View.GONE, lv.getVisibility());
    }

    private static List<MyAgendaView> entries(String json) {
        return Arrays.asList(Utility.GSON.fromJson(json, MyAgendaView[].class));
    }

    @Test
    public void calendarDataGroupsEntriesByTheDaysTheySpan() {
        // A null context is accepted because MyAgendaCalendarData passes only the entries to its
        // superclass.
        MyAgendaCalendarData data = new MyAgendaCalendarData(null, entries("["
                + "{\"StartDate\":\"2027-03-15T22:00:00\",\"EndDate\":\"2027-03-17T01:00:00\"},"
                + "{\"StartDate\":\"2027-03-17T23:00:00\",\"EndDate\":\"2027-03-18T00:00:00\"},"
                + "{\"StartDate\":\"2027-04-01T09:00:00\",\"EndDate\":\"2027-04-01T09:00:00\"}]"));
        data.setDate(new GregorianCalendar(2027, Calendar.MARCH, 10).getTime());
        int[] counts = new int[data.items().size()];
        for (int i = 0; i < counts.length; i++) counts[i] = data.items().get(i).sessions().size();
        assertEquals(31, counts.length);
        // Days 14 to 18: the first entry covers 15, 16 and 17, since it ends at 01:00 on 17; the
        // second covers 17 only, since it ends exactly at midnight; so 0, 1, 1, 2, 0.
        assertArrayEquals(new int[]{0, 1, 1, 2, 0}, Arrays.copyOfRange(counts, 13, 18));
        // The selected day is kept through the rebuild.
        assertEquals(10, data.getSelectedItem().getCalendarDate().get(Calendar.DAY_OF_MONTH));
        data.goToNextMonth();
        // The third entry starts and ends at 09:00 on the next month's first day and is counted
        // there because its start lies within that day.
        assertEquals(1, data.items().get(0).sessions().size());
    }

    @Test
    public void monthNavigationKeepsTheDayWithinTheMonthAndCrossesYears() {
        MyAgendaCalendarData data = new MyAgendaCalendarData(null, entries("[]"));
        data.setDate(new GregorianCalendar(2027, Calendar.JANUARY, 31).getTime());
        data.goToNextMonth();
        // Moving from the 31st into a 28-day month clamps the selected day to 28.
        assertEquals(28, data.items().size());
        assertEquals(28, data.getSelectedItem().getCalendarDate().get(Calendar.DAY_OF_MONTH));
        data.goToPreviusMonth();
        data.goToPreviusMonth();
        // Two steps back from there land in December of the previous year.
        assertEquals(Calendar.DECEMBER, data.getCurrentMonth());
        assertEquals(2026, data.getCurrentYear());
        assertEquals("December", data.getMonthFullName(data.getCurrentMonth()));
    }
}
