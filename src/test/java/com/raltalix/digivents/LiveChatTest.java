/*
 * Runs the networking and chat screens against a live hub. logIn downloads content and stores
 * credentials and a full user with Id 501, which the screens use to join the hub. Other attendees
 * are separate DigiventsLiveServer connections opened with their own login token, so their
 * presence changes and messages arrive as real hub events. The tests check online markers,
 * recent-chat order and unread icons, room creation from the participant menu, and paging of older
 * messages. They also check behaviour when the hub drops or cannot be reached, and closing on a
 * missing room key or a refused login.
 */
package com.raltalix.digivents;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.NewChatActivity;
import com.raltalix.digivents.activities.NewNetworkingActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.DigiventsLiveServer;
import com.raltalix.digivents.application.services.ExpDigiventsService;
import com.raltalix.digivents.data.digichat.dto.RoomMessage;
import com.raltalix.digivents.data.digichat.dto.RoomUser;
import com.raltalix.digivents.data.digichat.services.RoomMessageService;
import com.raltalix.digivents.data.digichat.services.RoomService;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LiveChatTest extends TestBase {
    private Digivents app;

    @Before
    public void logIn() throws Exception {
        app = (Digivents) RuntimeEnvironment.getApplication();
        ContentDownloader.downloadContent(app);
        ApplicationData_V2 d = app.getApplicationData();
        d.USER("mario.rossi");
        d.PASSWORD("Secret#2026");
        d.USER_FULL(Utility.GSON.fromJson("{\"Id\":501,\"UserKey\":\"UK-501-MR\",\"Nome\":\"Mario\",\"Cognome\":\"Rossi\"}", EvtUser.class));
    }

    /**
     * Logs in for the event code and returns the token carried in data. The one-slot array lets
     * the lambda hand back the result, and on failure data becomes the assertion message.
     */
    private static String token(String user, String password) throws Exception {
        ExpDigiventsService.Result[] r = new ExpDigiventsService.Result[1];
        ExpDigiventsService.login(user, password, "DEMO2026", x -> r[0] = x);
        waitFor(() -> r[0] != null);
        assertTrue(String.valueOf(r[0].data), r[0].success);
        return (String) r[0].data;
    }

    /** Another attendee on the hub. */
    private static DigiventsLiveServer other(String user, String password) throws Throwable {
        // Each attendee gets its own connection beside the app's, and callers disconnect it when
        // done.
        DigiventsLiveServer s = new DigiventsLiveServer();
        s.connect(token(user, password));
        return s;
    }

    private static ListView participants(NewNetworkingActivity a) throws Exception {
        // The list and its adapter are filled asynchronously, so all three checks must pass before
        // rows are read. The view is looked up again because the lambda's local variable is out of
        // scope here.
        waitFor(() -> {
            ListView lv = a.findViewById(R.id.lv_participants);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
        });
        return a.findViewById(R.id.lv_participants);
    }

    /**
     * Searches by userKey in a linear scan; -1 means the user is not listed, as asserted for the
     * logged-in user's own key.
     */
    private static int position(ListAdapter adapter, String userKey) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (((RoomUser) adapter.getItem(i)).userKey.equals(userKey)) return i;
        return -1;
    }

    /**
     * Asks the adapter for a fresh row with no recycled view, so the row shows the adapter's
     * current data even without a layout pass.
     */
    private static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    /**
     * Creates and binds a holder of view type 0 directly, reading the current item without
     * scrolling the RecyclerView.
     */
    private static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, position);
        return h.itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void networkingShowsOthersOnlineStateAndNewMessages() throws Throwable {
        // Opening type 10 through DeaActivity must resolve to the networking screen, as checked on
        // the intent below.
        Intent open = DeaActivity.createIntentForTO(app, app.getApplicationData().findTipoOggetto(10));
        ActivityController<NewNetworkingActivity> c = Robolectric.buildActivity(NewNetworkingActivity.class, open).setup();
        ListView lv = participants(c.get());
        assertEquals(NewNetworkingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(-1, position(lv.getAdapter(), "UK-501-MR"));
        int giulia = position(lv.getAdapter(), "UK-504-GN");
        // ivCircle is the online marker, hidden while user 504 has no hub connection.
        assertEquals(View.GONE, row(lv, giulia).findViewById(R.id.ivCircle).getVisibility());

        DigiventsLiveServer g = other("giulia.neri", "Device#2026");
        waitFor(() -> row(lv, giulia).findViewById(R.id.ivCircle).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row(lv, giulia).findViewById(R.id.ivCircle).getVisibility());

        // Room keys join the two user ids with an underscore, lower id first in every key in this
        // file.
        new RoomMessageService(app).getMessages("501_504", 0);
        c.get().doShowChatRecenti(null);
        RecyclerView rv = c.get().findViewById(R.id.lv_chat_recenti);
        waitFor(() -> rv.getAdapter() != null);
        int top = 0;
        while (!text(row(rv, top), R.id.tvSimpleDescrizione).equals("Giulia Neri")) top++;
        assertEquals(View.VISIBLE, row(rv, top).findViewById(R.id.ivCircle).getVisibility());
        assertEquals(app.getString(R.string.fa_chevron_right), text(row(rv, top), R.id.ivFrecciaLista));

        g.sendMessage("501_504", "Ci sei?");
        // A new message moves that room to position 0 and swaps its chevron for the envelope icon.
        waitFor(() -> text(row(rv, 0), R.id.ivFrecciaLista).equals(app.getString(R.string.fa_envelope)));
        assertEquals("Giulia Neri", text(row(rv, 0), R.id.tvSimpleDescrizione));
        assertEquals(app.getString(R.string.fa_envelope), text(row(rv, 0), R.id.ivFrecciaLista));

        // Once the other connection closes, both the participant row and the recent-chat row drop
        // the marker.
        g.disconnect();
        waitFor(() -> row(lv, giulia).findViewById(R.id.ivCircle).getVisibility() == View.GONE);
        assertEquals(View.GONE, row(lv, giulia).findViewById(R.id.ivCircle).getVisibility());
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.ivCircle).getVisibility());
        c.pause().stop().destroy();
    }

    @Test
    public void chatWithParticipantCreatesRoomAndExchangesMessages() throws Throwable {
        ActivityController<NewNetworkingActivity> c = Robolectric.buildActivity(NewNetworkingActivity.class).setup();
        ListView lv = participants(c.get());
        int sara = position(lv.getAdapter(), "UK-505-SG");
        // A tap opens a popup menu, whose chat item starts NewChatActivity with the room key.
        lv.performItemClick(row(lv, sara), sara, sara);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.miChat));
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(RoomService.getRoomKey(505, 501), intent.getStringExtra("ROOM_KEY"));
        // getRoomKey yields the same key for either order of the two ids, so both users land in
        // one room.
        assertEquals(RoomService.getRoomKey(501, 505), intent.getStringExtra("ROOM_KEY"));

        ActivityController<NewChatActivity> chat = Robolectric.buildActivity(NewChatActivity.class, intent).setup();
        ListView messages = chat.get().findViewById(R.id.lvChat);
        waitFor(() -> messages.getAdapter() != null);
        ((EditText) chat.get().findViewById(R.id.etMessage)).setText("Ciao Sara");
        chat.get().send(null);
        waitFor(() -> messages.getAdapter().getCount() == 1);
        // Each row holds both layouts, and only the sent one is visible for the user's own
        // message.
        assertEquals(View.VISIBLE, row(messages, 0).findViewById(R.id.layout_chat_sent).getVisibility());
        assertEquals("Ciao Sara", text(row(messages, 0), R.id.textview_message_sent));

        // a message of another of Mario's rooms stays out of this chat
        DigiventsLiveServer g = other("giulia.neri", "Device#2026");
        g.sendMessage("501_504", "Ci sei?");
        g.getMessages("501_504", 0, 25);
        DigiventsLiveServer s = other("sara.gallo", "Hostess#2026");
        s.sendMessage(intent.getStringExtra("ROOM_KEY"), "Eccomi");
        waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, row(messages, 1).findViewById(R.id.layout_chat_received).getVisibility());
        assertEquals("Eccomi", text(row(messages, 1), R.id.textview_message_received));
        s.disconnect();
        g.disconnect();
        chat.pause().stop().destroy();
        c.pause().stop().destroy();
    }

    @Test
    public void scrollingToTheTopLoadsTheOlderPage() throws Throwable {
        // This chat loads through the app's own hub connection, which must be connected first.
        app.getDigiventsLiveServer().connect(token("mario.rossi", "Secret#2026"));
        Intent intent = new Intent(app, NewChatActivity.class).putExtra("ROOM_KEY", "501_502").putExtra("SENDER_KEY", "UK-501-MR");
        ActivityController<NewChatActivity> chat = Robolectric.buildActivity(NewChatActivity.class, intent).setup();
        ListView lv = chat.get().findViewById(R.id.lvChat);
        waitFor(() -> lv.getAdapter() != null);
        // The room holds 30 messages and a page is 25, newest last, so the first page shows (6) to
        // (30).
        assertEquals(25, lv.getAdapter().getCount());
        assertTrue(text(row(lv, 0), R.id.textview_message_received).endsWith("(6)"));
        assertTrue(text(row(lv, 24), R.id.textview_message_received).endsWith("(30)"));

        // Selecting position 0 counts as scrolling to the top and triggers the older page.
        lv.setSelection(0);
        waitFor(() -> lv.getAdapter().getCount() == 30);
        assertEquals(30, lv.getAdapter().getCount());
        // the last page held 5 messages: message (6), shown first before, still is
        waitFor(() -> lv.getFirstVisiblePosition() == 5);
        assertEquals(5, lv.getFirstVisiblePosition());
        // The oldest message, (1), was sent by this user, so its received layout is hidden.
        assertTrue(text(row(lv, 0), R.id.textview_message_sent).endsWith("(1)"));
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.layout_chat_received).getVisibility());

        // After this broadcast the chat reloads and holds a single page of 25 again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NewChatActivity.ACTION_CHAT_MESSAGE_OPENED));
        waitFor(() -> lv.getAdapter().getCount() == 25);
        assertEquals(25, lv.getAdapter().getCount());
        chat.pause().stop().destroy();
        app.getDigiventsLiveServer().disconnect();
    }

    @Test
    public void droppedHubKeepsTheTypedTextAndTheOlderPage() throws Throwable {
        app.getDigiventsLiveServer().connect(token("mario.rossi", "Secret#2026"));
        Intent intent = new Intent(app, NewChatActivity.class).putExtra("ROOM_KEY", "501_502").putExtra("SENDER_KEY", "UK-501-MR");
        ActivityController<NewChatActivity> chat = Robolectric.buildActivity(NewChatActivity.class, intent).setup();
        ListView lv = chat.get().findViewById(R.id.lvChat);
        waitFor(() -> lv.getAdapter() != null);
        // From here the hub is down for the send and scroll below. The finally block reconnects it
        // even if an assertion fails, so later steps and tests keep a hub.
        app.getDigiventsLiveServer().disconnect();
        try {
            EditText et = chat.get().findViewById(R.id.etMessage);
            et.setText("Ci sei ancora?");
            chat.get().send(null);
            // The failed send shows an alert and leaves the typed text in the field.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Ci sei ancora?", et.getText().toString());
            // Scrolling up with the hub down cannot load, but its wait dialog must still close.
            lv.setSelection(0);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // a live message before page 0 of a chat opened meanwhile
            ActivityController<NewChatActivity> other = Robolectric.buildActivity(NewChatActivity.class, intent).setup();
            // A live message reaches that instance before it has loaded any page; the test only
            // needs the call to return without throwing.
            other.get().onNewMessage(Utility.GSON.fromJson("{\"roomKey\":\"501_502\",\"sender\":{\"userKey\":\"UK-502-AB\"},\"data\":{\"text\":\"Eccomi\"}}", RoomMessage.class));
            other.pause().stop().destroy();
        } finally {
            app.getDigiventsLiveServer().connect(token("mario.rossi", "Secret#2026"));
        }
        // The earlier failed attempt must not block paging: after reconnecting, the older page
        // still loads, bringing the count to 30.
        lv.setSelection(0);
        waitFor(() -> lv.getAdapter().getCount() == 30);
        assertEquals(30, lv.getAdapter().getCount());
        chat.pause().stop().destroy();
        app.getDigiventsLiveServer().disconnect();
    }

    @Test
    public void chatWithoutRoomKeyClosesWithoutLoading() {
        NewChatActivity a = Robolectric.buildActivity(NewChatActivity.class).setup().get();
        // Without ROOM_KEY the activity finishes during setup and opens no wait dialog.
        assertTrue(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableHubShowsErrorsAndConnectsOnTheNextStart() throws Exception {
        // LIVE_SERVER_URL is a static shared by all tests. Appending a path makes the hub
        // unreachable, and the finally block restores it.
        String url = ApplicationData_V2.LIVE_SERVER_URL;
        ApplicationData_V2.LIVE_SERVER_URL = url + "/gone";
        ActivityController<NewNetworkingActivity> c;
        try {
            c = Robolectric.buildActivity(NewNetworkingActivity.class).setup();
            waitFor(() -> ShadowToast.shownToastCount() > 0);
            // The attempt made on opening fails and shows download_error.
            assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
            // rooms, then participants, that cannot load close their wait dialog and say so
            for (int page = 1; page >= 0; page--) {
                // Each page switch must add one more toast and close the wait dialog it opened.
                int shown = ShadowToast.shownToastCount();
                ((ViewPager) c.get().findViewById(R.id.view_pager)).setCurrentItem(page);
                waitFor(() -> ShadowToast.shownToastCount() > shown && !ShadowDialog.getLatestDialog().isShowing());
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            ApplicationData_V2.LIVE_SERVER_URL = url;
        }
        // Restarting the activity with the working URL restored connects and fills the participant
        // list.
        c.pause().stop().restart().resume();
        assertTrue(participants(c.get()).getAdapter().getCount() > 0);
        c.pause().stop().destroy();
    }

    @Test
    public void networkingOpensWithoutAFullUser() {
        app.getApplicationData().USER_FULL(null);
        // Only create() runs; a null full user must not make the activity finish.
        assertFalse(Robolectric.buildActivity(NewNetworkingActivity.class).create().get().isFinishing());
    }

    @Test
    public void refusedHubLoginClosesNetworking() throws Exception {
        // The stored password is what the screen logs in to the hub with, and a refused login
        // finishes the activity.
        app.getApplicationData().PASSWORD("wrong");
        NewNetworkingActivity a = Robolectric.buildActivity(NewNetworkingActivity.class).setup().get();
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
    }
}
