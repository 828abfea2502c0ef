/*
 * Drives the participant list, the networking tabs, profiles, contact deletion, lead export, chat
 * and card exchange against the stub server. login prepares a test as a given user: it downloads
 * the event content, picks that user from the server's minimal user list, and sets the id in the
 * application data and the push parameters. It then loads the minimal users, so screens built
 * afterwards see them. The helpers wait for a list to reach a row count, read row titles, search a
 * row for badges and read the latest alert.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.TestBase;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.domain.services.ScambioBigliettiService;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkingTest extends TestBase {
    private Digivents app;

    /**
     * The order matters: the content comes first, then the user, then the minimal users. If no
     * list entry has this id, the loop sets no full user.
     */
    private void login(long id) throws Exception {
        app = (Digivents) RuntimeEnvironment.getApplication();
        ContentDownloader.downloadContent(app);
        for (JsonElement u : IoUtils.getJson(server.baseUrl() + "api/EvtUserMinimal", null).getAsJsonArray())
            if (u.getAsJsonObject().get("Id").getAsLong() == id)
                app.getApplicationData().USER_FULL(Utility.GSON.fromJson(u, EvtUser.class));
        app.getApplicationData().ID_USER(id);
        app.getPushProvider().getPushParams().setUserId(id);
        app.getService(EvtUserMinimalService.class).load();
    }

    private static NetworkingActivity start(Intent intent) {
        return Robolectric.buildActivity(NetworkingActivity.class, intent).setup().get();
    }

    /**
     * Waits until the list exists, has an adapter and holds exactly count rows. On timeout it
     * returns the list as it is, so the caller's assertions report the mismatch.
     */
    private static ListView list(Activity a, int id, int count) throws Exception {
        waitFor(() -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter() != null
                && ((ListView) a.findViewById(id)).getAdapter().getCount() == count);
        return a.findViewById(id);
    }

    /**
     * Builds each row fresh, with no convertView, and reads its title. The result reflects the
     * adapter's data, not the rows on screen.
     */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvSimpleDescrizione)).getText().toString());
        return out;
    }

    /**
     * Depth-first search for the text of the first visible BadgeView; hidden badges are passed
     * over. A matching child is searched twice, once to test it and once to return its text.
     */
    private static String badge(View v) {
        if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) return ((BadgeView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (badge(((ViewGroup) v).getChildAt(i)) != null) return badge(((ViewGroup) v).getChildAt(i));
        return null;
    }

    /**
     * Counts every BadgeView under the view, visible or not, so an extra badge added when a row is
     * reused would show up.
     */
    private static int badges(View v) {
        int n = v instanceof BadgeView ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            n += badges(((ViewGroup) v).getChildAt(i));
        return n;
    }

    /**
     * Message of the latest AlertDialog, or null when none was shown. String.valueOf turns a null
     * message into the text "null".
     */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void participantsSortedShowVisibleFieldsFilterAndOpenProfile() throws Exception {
        login(501);
        PartecipantsActivity a = Robolectric.buildActivity(PartecipantsActivity.class).setup().get();
        // A sorted copy that equals the rows proves the list is in alphabetical order.
        ListView lv = list(a, R.id.lvEventi, 14);
        List<String> sorted = new ArrayList<>(rows(lv));
        Collections.sort(sorted);
        assertEquals(sorted, rows(lv));
        // The row is found by its title's position in the sorted copy, which equals adapter order
        // after the check above.
        View anna = lv.getAdapter().getView(sorted.indexOf("Anna Bianchi"), null, lv);
        assertEquals("Bianchi Spa", ((TextView) anna.findViewById(R.id.tvSimpleDescrizione2)).getText().toString());
        // The icon loads asynchronously, so the test waits for the drawable.
        waitFor(() -> ((ImageView) anna.findViewById(R.id.ivSimpleIcon)).getDrawable() != null);
        assertTrue(((ImageView) anna.findViewById(R.id.ivSimpleIcon)).getDrawable() != null);
        EditText search = a.findViewById(R.id.etSearch);
        // Upper case with no accent still matches the accented name, so the filter must ignore
        // both case and accents.
        search.setText("NICOLO");
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Nicolò Ferri"), rows(lv));
        // This word is in none of the names, so the filter must also match fields other than the
        // name.
        search.setText("tech");
        waitFor(() -> rows(lv).equals(Arrays.asList("Giulia Neri")));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives the participant id as the long extra idp.
        assertEquals(504, profile.getLongExtra("idp", 0));
    }

    @Test
    public void networkingShowsThreeTabsChatUsersAndUnreadBadges() throws Exception {
        login(501);
        // Drops every object type whose base type is LeadRetrieval from the raw content. asList is
        // a live view, so removeIf edits the JSON array itself.
        JsonObject content = IoUtils.getJson(server.baseUrl() + "api/events/1000/content", null).getAsJsonObject();
        for (JsonElement f : content.getAsJsonArray("funzioni"))
            f.getAsJsonObject().getAsJsonArray("TipiOggetto").asList()
                    .removeIf(t -> t.getAsJsonObject().get("TipoBaseTipoOggetto").getAsString().equals("LeadRetrieval"));
        // The edited content replaces the app's content before the screen is built, so the screen
        // has no lead page.
        app.getApplicationData().setContent(content.toString());
        NetworkingActivity a = start(new Intent());
        // Three pages are expected once the lead types are removed.
        assertEquals(3, ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter().getCount());
        ListView participants = list(a, R.id.lv_participants, 11);
        assertEquals(Arrays.asList("Anna Bianchi", "Giulia Neri"), rows(participants).subList(0, 2));
        // The search field belongs to the page, so it is found through the list's parent and not
        // the activity.
        EditText search = (EditText) ((View) participants.getParent()).findViewById(R.id.etSearch);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("neri");
        waitFor(() -> rows(participants).equals(Arrays.asList("Giulia Neri")));
        TextView tabBadge = a.findViewById(R.id.tv_badge_networking);
        // The tab badge is filled in later, so the test waits until it is visible before reading
        // the unread count.
        waitFor(() -> tabBadge.getVisibility() == View.VISIBLE);
        assertEquals("3", tabBadge.getText().toString());
        ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Page 1 holds the recent chats, expected in this order.
        ListView recents = list(a, R.id.lv_chat_recenti, 2);
        assertEquals(Arrays.asList("Giulia Neri", "Anna Bianchi"), rows(recents));
        View giulia = recents.getAdapter().getView(0, null, recents);
        waitFor(() -> badge(giulia) != null);
        assertEquals("1", badge(giulia));
        // the row recycled for another user drops the badge, and a row keeps a single one
        recents.getAdapter().getView(1, giulia, recents);
        assertNull(badge(giulia));
        recents.getAdapter().getView(0, giulia, recents);
        waitFor(() -> badge(giulia) != null);
        assertEquals("1", badge(giulia));
        // badges counts hidden ones too, so 1 proves reusing the row did not add a second badge.
        assertEquals(1, badges(giulia));
    }

    @Test
    public void networkingOpensWithoutAFullUser() throws Exception {
        login(501);
        // Clearing the full user after login leaves the id set. The screen must still open, with
        // no pages.
        app.getApplicationData().USER_FULL(null);
        NetworkingActivity a = start(new Intent());
        assertEquals(0, ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void profileShowsVisibleFieldsAndItsBookmarkJoinsMyContacts() throws Exception {
        login(501);
        ViewProfileActivity p = Robolectric.buildActivity(ViewProfileActivity.class, new Intent().putExtra("idm", 503L)).setup().get();
        assertEquals("Luca Verdi", ((TextView) p.findViewById(R.id.tvFullName)).getText().toString());
        assertEquals("Verdi & Co", ((TextView) p.findViewById(R.id.tvAzienda)).getText().toString());
        // An empty role gives empty text here, while the QR screen hides the field instead.
        assertEquals("", ((TextView) p.findViewById(R.id.tvRuolo)).getText().toString());
        Button bookmark = p.findViewById(R.id.btnBookmark);
        // The bookmark button shows only once its state is known, hence the wait.
        waitFor(() -> bookmark.getVisibility() == View.VISIBLE);
        bookmark.performClick();
        // The label turns to the remove text once the bookmark is stored.
        waitFor(() -> bookmark.getText().toString().equals(p.getString(R.string.remove_from_contacts)));
        // The lead-only screen lists my contacts, which must now include the bookmarked user.
        NetworkingActivity a = start(new Intent().putExtra("ONLY_LEAD_RETRIEVAL", true));
        assertEquals(Arrays.asList("Anna Bianchi", "Giulia Neri", "Luca Verdi"), rows(list(a, R.id.lv_my_contacts, 3)));
    }

    @Test
    public void swipeDeleteAsksThenRemovesTheContact() throws Exception {
        login(502);
        NetworkingActivity a = start(new Intent().putExtra("ONLY_LEAD_RETRIEVAL", true));
        ListView lv = list(a, R.id.lv_my_contacts, 1);
        // a chat push reaches the lead-only screen, whose recent chats page never showed
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.digivents.action.CHAT_MESSAGE_RECEIVED"));
        // A null convertView builds a new row. Passing the row back as convertView must not
        // register another swipe listener, which is checked through the private listener list.
        SwipeLayout row = (SwipeLayout) lv.getAdapter().getView(0, null, lv);
        Field listeners = SwipeLayout.class.getDeclaredField("mSwipeListeners");
        listeners.setAccessible(true);
        int bound = ((List<?>) listeners.get(row)).size();
        lv.getAdapter().getView(0, row, lv);
        assertEquals(bound, ((List<?>) listeners.get(row)).size());
        row.findViewById(R.id.btn_delete).performClick();
        // The negative button cancels. The list keeps its row and the server keeps the exchange.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        list(a, R.id.lv_my_contacts, 1);
        assertEquals(1, IoUtils.getJson(server.baseUrl() + "api/ScambioBiglietti?idEvento=1000&IdEvtUser=502", null).getAsJsonArray().size());
        // A bookmark on user 501 lets the test see that deleting the contact also removes it.
        // finally clears it whatever the outcome.
        EvtUserBookmarkService.setBookmark(app, EvtUserBookmarkType.Oggetto, "501", true, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept, so it can be restored after going offline.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        try {
            // offline the contact and its bookmark stay, and the error shows
            shadowOf(cm).setActiveNetworkInfo(null);
            row.findViewById(R.id.btn_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> a.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(a.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
            assertTrue(EvtUserBookmarkService.isBookmarked(app, EvtUserBookmarkType.Oggetto, "501"));
            // Back online, the same delete goes through.
            shadowOf(cm).setActiveNetworkInfo(online);
            row.findViewById(R.id.btn_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> a.getString(R.string.contact_deleted).equals(ShadowToast.getTextOfLatestToast()));
            // Waits for the list to empty before checking the server and the bookmark.
            list(a, R.id.lv_my_contacts, 0);
            assertEquals(0, IoUtils.getJson(server.baseUrl() + "api/ScambioBiglietti?idEvento=1000&IdEvtUser=502", null).getAsJsonArray().size());
            assertFalse(EvtUserBookmarkService.isBookmarked(app, EvtUserBookmarkType.Oggetto, "501"));
        } finally {
            EvtUserBookmarkService.setBookmark(app, EvtUserBookmarkType.Oggetto, "501", false, null);
        }
    }

    /**
     * Opens the share popup and picks download. executePendingTransactions plus idle make sure the
     * fragment and its dialog exist before the dialog is looked up by the fragment's tag.
     */
    private static AlertDialog exportDialog(NetworkingActivity a) {
        a.findViewById(R.id.button_share).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
        a.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("mario.rossi@example.com")).getDialog();
    }

    @Test
    public void exportLeadsSendsToAValidAddressOnly() throws Exception {
        login(501);
        NetworkingActivity a = start(new Intent().putExtra("ONLY_LEAD_RETRIEVAL", true));
        AlertDialog sent = exportDialog(a);
        // With the prefilled address, the dialog closes and the toast starts with the leads-sent
        // title.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("mario.rossi@example.com"));
        assertFalse(sent.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.leads_sent_title)));
        AlertDialog d = exportDialog(a);
        ((EditText) d.findViewById(R.id.et_multiline)).setText("mario.rossi");
        // A text with no '@' is refused on the device: the invalid mail alert shows and the dialog
        // stays open.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.invalid_mail_field_message), alert());
        assertTrue(d.isShowing());
        // the server's refusal, and an answer without a body, show as errors
        ((EditText) d.findViewById(R.id.et_multiline)).setText("mario.rossi@example.c");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's own refusal text is shown as the alert message.
        waitFor(() -> "Invalid e-mail address".equals(alert()));
        assertEquals("Invalid e-mail address", alert());
        String url = ApplicationData_V2.DIGIVENTS_API_URL;
        // The gone/ suffix makes the request fail, which must give the sending error alert.
        // finally restores the URL.
        ApplicationData_V2.DIGIVENTS_API_URL = url + "gone/";
        try {
            exportDialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> a.getString(R.string.leads_sending_error).equals(alert()));
            assertEquals(a.getString(R.string.leads_sending_error), alert());
        } finally {
            ApplicationData_V2.DIGIVENTS_API_URL = url;
        }
    }

    @Test
    public void chatFromParticipantMenuSendsAStoredMessage() throws Exception {
        // As user 504, row 1 of the participants page is user 502, as the chat extra below
        // confirms.
        login(504);
        NetworkingActivity a = start(new Intent());
        ListView lv = list(a, R.id.lv_participants, 11);
        // Clicking a row opens a popup menu, and its chat item starts the chat screen.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.miChat));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(502, intent.getLongExtra("idUser", 0));
        ChatActivity c = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ((EditText) c.findViewById(R.id.etMessage)).setText("Ci vediamo alle 15?");
        c.findViewById(R.id.btnSend).performClick();
        ListView messages = c.findViewById(R.id.lvMessages);
        // The sent message must appear last in the list, prefixed with the chat_me text.
        waitFor(() -> messages.getCount() > 0 && messages.getItemAtPosition(messages.getCount() - 1).toString().endsWith("alle 15?"));
        assertTrue(messages.getItemAtPosition(messages.getCount() - 1).toString().startsWith(c.getString(R.string.chat_me)));
        // The server must hold the message in the conversation between 502 and 504, as its last
        // entry.
        JsonArray stored = IoUtils.getJson(server.baseUrl() + "api/chat/messages?idEvento=1000&idUser=502&idOther=504", null).getAsJsonArray();
        assertEquals("Ci vediamo alle 15?", stored.get(stored.size() - 1).getAsJsonObject().get("Testo").getAsString());
    }

    @Test
    public void qrKeyAddsTheCardExchangeOnce() throws Exception {
        login(503);
        // The key reaches the screen through the USER_KEY extra.
        ScambioBigliettinoActivity s = Robolectric.buildActivity(ScambioBigliettinoActivity.class, new Intent().putExtra("USER_KEY", "UK-502-AB")).setup().get();
        s.findViewById(R.id.btnAdd).performClick();
        // After a successful add the screen finishes itself.
        waitFor(s::isFinishing);
        assertEquals(s.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getService(ScambioBigliettiService.class).alreadyAddedInContactList(502));
        // Adding the same key again shows the already-added alert instead of adding twice.
        ScambioBigliettinoActivity again = Robolectric.buildActivity(ScambioBigliettinoActivity.class, new Intent().putExtra("USER_KEY", "UK-502-AB")).setup().get();
        again.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> again.getString(R.string.contact_already_added).equals(alert()));
        ((EditText) again.findViewById(R.id.etUserKey)).setText("UK-000");
        // An unknown key shows the server's message in an alert.
        again.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> "Unknown user key".equals(alert()));
    }

    @Test
    public void networkingObjectTypesOpenTheirScreens() throws Exception {
        login(501);
        // In the downloaded content, types 8, 9, 11 and 12 lead to the participants screen, the
        // networking screen, chat only and lead retrieval only.
        Intent participants = DeaActivity.createIntentForTO(app, app.getApplicationData().findTipoOggetto(8));
        assertEquals(PartecipantsActivity.class.getName(), participants.getComponent().getClassName());
        assertEquals("Partecipanti", participants.getStringExtra(PartecipantsActivity.PARAM_TITLE));
        assertEquals(NetworkingActivity.class.getName(), DeaActivity.createIntentForTO(app, app.getApplicationData().findTipoOggetto(9)).getComponent().getClassName());
        assertTrue(DeaActivity.createIntentForTO(app, app.getApplicationData().findTipoOggetto(11)).getBooleanExtra("ONLY_CHAT", false));
        assertTrue(DeaActivity.createIntentForTO(app, app.getApplicationData().findTipoOggetto(12)).getBooleanExtra("ONLY_LEAD_RETRIEVAL", false));
    }
}
