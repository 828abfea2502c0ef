/*
 * Networking screen for an event: a ViewPager whose tabs show participants, recent chats and, when
 * lead retrieval is on, the user's exchanged contacts. onCreate styles the tab headers and reads
 * the networking profile fields. onStart logs in through ExpDigiventsService and connects the live
 * server; downloadData then registers this activity for new-message and online/offline events and
 * loads participants on a worker thread. Selecting a tab, by swipe or by a header button, restyles
 * the headers and loads that page's data, while ParticipantsAdapter draws and filters participants
 * according to the profile-field visibility map. Opening a chat sets _currentRoomKey, which stops
 * recent-list updates from incoming messages until onResume clears it; onDestroy unregisters the
 * listeners and disconnects.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.swipe.SwipeLayout;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.DigiventsLiveServer;
import com.raltalix.digivents.application.services.ExpDigiventsService;
import com.raltalix.digivents.common.types.Callback;
import com.raltalix.digivents.data.digichat.dto.Room;
import com.raltalix.digivents.data.digichat.dto.RoomMessage;
import com.raltalix.digivents.data.digichat.dto.RoomUser;
import com.raltalix.digivents.data.digichat.services.RoomService;
import com.raltalix.digivents.data.digichat.services.RoomUserService;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserProfile;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.ScambioBigliettiService;
import com.raltalix.digivents.repositories.EvtUserRecentChatsRepository;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.adapters.RecentsUserChatAdapter;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.ui.dialogs.EditMultilineDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewNetworkingActivity extends DeaActivity implements ViewPager.OnPageChangeListener, DigiventsLiveServer.NewMessageListener, DigiventsLiveServer.UserStatusToggleListener {
    /**
     * Created the first time the room list is non-empty and reused after that; it is null until
     * then, so the live-server callbacks check it before use.
     */
    private RecentsUserChatAdapter _roomsAdapter;
    /**
     * Created by the first setUsersAdapter call; the live-server callbacks skip it while it is
     * still null.
     */
    private ParticipantsAdapter _participantsAdapter;
    /**
     * Replaced as a whole by loadRooms and refreshChatRecenti on a worker thread, then read on the
     * UI thread by setRecentChatsAdapter.
     */
    private List<Room> _rooms;
    /**
     * Null until loadUsers finishes, and onPageSelected treats null as "participants never
     * loaded". It is also the list ParticipantsAdapter filters into, so its contents follow the
     * search box.
     */
    private List<RoomUser> _users;
    /**
     * Key of the chat opened from this screen, or null while this screen is in front; onNewMessage
     * only updates the recent list while it is null.
     */
    private String _currentRoomKey;
    private ViewPager viewPager;
    private TextView tvChatRecenti, tvPartecipanti, tvMyContacts;
    private RelativeLayout rlChatRecenti;
    private LinearLayout viewRecentsChat;
    private LinearLayout viewParticipants;
    private ViewGroup viewMyContacts;
    /**
     * Read once in onCreate; getView and the participant filter compare it with 914 to decide
     * whether the participant tag is used.
     */
    private long idEvento;
    /**
     * True once a login has succeeded in this activity instance; onStart skips login while it is
     * set.
     */
    private boolean _logged;
    /**
     * Networking profile fields keyed by custom field key. getView reads their visibility to
     * decide which participant data appears. The map stays null when the database lookup in
     * onCreate throws.
     */
    private Map<String, EvtUserProfileField> evtProfileFields;
    /**
     * A single drawable shared by the three headers: onPageSelected puts it on the selected header
     * and sets the other two backgrounds to null.
     */
    private LayerDrawable tabIndicator;
    private EvtUser user;
    /**
     * The share-button menu, kept in a field so onStop can dismiss it.
     */
    private PopupMenu mPopupMenu;

    private boolean isLeadRetrievalAsModule() {
        return getApplicationData().findToLeadRetrieval() != null;
    }

    /**
     * Governs the contacts tab header, the extra action-bar button, the share button and its menu,
     * and adds the third pager page.
     */
    private boolean leadRetrievalEnabled;

    /**
     * When true, the pager has the participant and recent-chat pages and downloadData loads users.
     * When false, page 0 shows contacts and downloadData loads leads if the LEAD_RETRIEVAL config
     * is set.
     */
    private boolean chatEnabled;

    /**
     * Reads the user and the event, sets the feature flags, styles the tab headers and attaches
     * the pager. No network data is loaded here; loading starts in onStart after login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = getApplicationData().USER_FULL();
        idEvento = getApplicationData().ID_EVENTO();
        leadRetrievalEnabled = false;
        chatEnabled = true;
        setContentView(R.layout.com_raltalix_networking);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tvChatRecenti = (TextView) findViewById(R.id.tv_chat_recenti);
        rlChatRecenti = (RelativeLayout) findViewById(R.id.rl_chat_recenti);
        tvPartecipanti = (TextView) findViewById(R.id.tv_partecipanti);
        tvMyContacts = (TextView) findViewById(R.id.tv_my_contacts);
        // For event id 591 the participants header takes a different string resource.
        if (getApplicationData().ID_EVENTO() == 591) tvPartecipanti.setText(R.string.partecipants_591);

        float density = Utility.getDensity(this);
        // A 2.5 dp stroke converted to pixels: density 3.0 gives 7.5, which rounds to 8 px;
        // density 2.0 gives 5 px.
        int borderWidth = Math.round(density * 2.5F);

        // The indicator layer's stroke takes the action-bar text color, so the underline matches
        // the header text.
        tabIndicator = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.sliding_tab_indicator);
        GradientDrawable indicator = (GradientDrawable)tabIndicator.findDrawableByLayerId(R.id.li_tab_indicator);
        indicator.setStroke(borderWidth, ThemeSettings.ActionBar.textColor(getDigiventsContext()));

        // Participants is page 0 and the initial page, so its header starts bold with the
        // indicator; onPageSelected restyles the headers on later changes.
        tvPartecipanti.setTypeface(null, Typeface.BOLD);
        tvPartecipanti.setBackground(tabIndicator);

        tvChatRecenti.setBackground(null);
        tvMyContacts.setBackground(null);

        // Each header is upper-cased from its current text, so this must run after the 591
        // override above.
        tvPartecipanti.setText(tvPartecipanti.getText().toString().toUpperCase());
        tvChatRecenti.setText(tvChatRecenti.getText().toString().toUpperCase());
        tvMyContacts.setText(tvMyContacts.getText().toString().toUpperCase());
        Utility.setTextViewTypeface(tvPartecipanti);
        Utility.setTextViewTypeface(tvChatRecenti);
        Utility.setTextViewTypeface(tvMyContacts);

        LinearLayout ll_buttons = findViewById(R.id.ll_buttons);
        // The button strip takes the action-bar fill color, and every text in it takes the
        // action-bar text color.
        ll_buttons.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
        Utility.setViewGroupTextColor(ll_buttons, ThemeSettings.ActionBar.textColor(getDigiventsContext()));

        // The help desk operator of the event always gets the chat and never the lead retrieval
        TipoOggetto to = getApplicationData().findToHelpDesk();
        boolean hd = to != null;
        // Assistant means the help-desk type exists, its first object has an "ID EVT USER" entry,
        // and that entry, read as a long, equals the current user's id (so no user is no
        // assistant). A value that does not parse as a long throws here.
        boolean assistant = hd && to.getOggetti() != null && !to.getOggetti().isEmpty() && to.getOggetti().get(0).containsKey("ID EVT USER") && user != null && user.getId() == Long.parseLong(to.getOggetti().get(0).get("ID EVT USER").toString());

        if (assistant) {
            leadRetrievalEnabled = false;
            chatEnabled = true;
        }

        // The headers hidden here match the pages that TabPagerAdapter.getCount leaves out.
        if (!leadRetrievalEnabled) tvMyContacts.setVisibility(View.GONE);
        if (!chatEnabled) {
            rlChatRecenti.setVisibility(View.GONE);
            tvPartecipanti.setVisibility(View.GONE);
        }

        // The pager builds its pages from the cached views through TabPagerAdapter and reports
        // page changes to this activity.
        TabPagerAdapter pageAdapter = new TabPagerAdapter();
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pageAdapter);

        // Loads the fields of the networking profile from the local database. If find throws, the
        // catch keeps onCreate going and evtProfileFields is not assigned.
        Map<String, Object> parms = new HashMap<>();
        parms.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
        try {
            List<EvtUserProfileField> evtUserProfileFields = getDigiventsContext().getDbHelper().find(EvtUserProfileField.class, parms);
            evtProfileFields = new HashMap<>();
            for (EvtUserProfileField pf : evtUserProfileFields)
                evtProfileFields.put(pf.getCustomFieldKey(), pf);
        } catch (Exception err) {

        }
    }

    /**
     * Runs after login and connection succeed. With no network it only shows a toast, so no
     * listener is registered and nothing is loaded. With chat on, it registers both live-server
     * listeners (removed again in onDestroy) and loads participants; otherwise it loads leads when
     * lead retrieval is configured.
     */
    private void downloadData() {
        if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
            Utility.showToast(this, getString(R.string.download_error));
            return;
        }
        if (chatEnabled){
            getDigiventsContext().getDigiventsLiveServer().registerNewMessageListener(this);
            getDigiventsContext().getDigiventsLiveServer().registerUserStatusToggleListener(this);
            loadUsers();
        }
        else {
            if (getConfigConstants().LEAD_RETRIEVAL)
                loadLeads();
        }
    }

    /**
     * Marks the sender's room in the recent list only while no chat opened from here is active.
     * caseChat and the participant menu set _currentRoomKey before starting a chat, and onResume
     * resets it to null when this screen returns. The adapter call is posted with runOnUiThread
     * because it changes views.
     */
    @Override
    public void onNewMessage(RoomMessage message) {
        if ((_currentRoomKey == null)){
            runOnUiThread(()-> {
                if (_roomsAdapter != null)
                    _roomsAdapter.onNewMessage(message.roomKey,message.sender);
            });
        }
    }

    /**
     * Forwards the online event to both lists on the UI thread; either list may still be null if
     * its data has not loaded yet.
     */
    @Override
    public void userIsOnline(RoomUser user) {
        runOnUiThread(() -> {
            if(_roomsAdapter != null)
                _roomsAdapter.onUserIsOnLine(user);
            if (_participantsAdapter != null)
                _participantsAdapter.onUserIsOnLine(user);
        });
    }

    /**
     * Same as userIsOnline, but marks the user offline in both lists.
     */
    @Override
    public void userIsOffline(RoomUser user) {
        runOnUiThread(() -> {
            if(_roomsAdapter != null)
                _roomsAdapter.onUserIsOffline(user);
            if (_participantsAdapter != null)
                _participantsAdapter.onUserIsOffline(user);
        });
    }

    /**
     * Shows either the empty label or the room list. The first lookups use viewRecentsChat
     * directly, so that view must already exist; TabPagerAdapter creates it when it instantiates
     * page 1.
     */
    private void setRecentChatsAdapter() {
        RecyclerView lv = (RecyclerView) viewRecentsChat.findViewById(R.id.lv_chat_recenti);
        TextView lbl = (TextView) viewRecentsChat.findViewById(R.id.lbl_no_recents_chat_available);
        if (_rooms.isEmpty()) {
            lv.setVisibility(View.GONE);
            lbl.setVisibility(View.VISIBLE);
            lbl.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
        } else {
            inflateViewRecentsChat();
            EditText etSearch = (EditText) viewRecentsChat.findViewById(R.id.etSearch);
            // The search box appears only above ten rooms: with 10 rooms it stays hidden, with 11
            // it shows.
            if (_rooms.size() <= 10) {
                etSearch.setVisibility(View.GONE);
            } else {
                etSearch.setVisibility(View.VISIBLE);
            }
            // A room is online when its other participant is online
            for (Room r: _rooms) {
                // Each room takes the online status of its first user who is not the current user.
                // For example, users [me, X] give isOnline = isUserOnline(X). A room that lists
                // only the current user keeps its previous flag.
                for (RoomUser u: r.users) {
                    if (u.idEvtUser == user.getId()) continue;
                    r.isOnline = getDigiventsContext().getDigiventsLiveServer().isUserOnline(u);
                    break;
                }
            }
            // The adapter is built once. Its click callback clears the room's new-message flag,
            // redraws the list and opens the chat. Later loads only swap the data source and
            // notify.
            if (_roomsAdapter == null) {
                _roomsAdapter = new RecentsUserChatAdapter(getDigiventsContext(), this, evtProfileFields, _rooms, room -> {
                    room.hasNewMessages = false;
                    _roomsAdapter.notifyDataSetChanged();
                    caseChat(room);
                });
                lv.setAdapter(_roomsAdapter);
            } else {
                _roomsAdapter.updateDataSource(_rooms);
                _roomsAdapter.notifyDataSetChanged();
            }
            lv.setVisibility(View.VISIBLE);
            lbl.setVisibility(View.GONE);
        }
        Utility.setTextViewTypeface(lbl);
    }

    /**
     * Makes sure the participants view exists, then attaches the adapter on the first call or only
     * notifies it on later calls.
     */
    private void setUsersAdapter() {
        inflateViewParticipants();
        if (_participantsAdapter == null) {
            _participantsAdapter = new ParticipantsAdapter(_users);
            ListView lv = (ListView) viewParticipants.findViewById(R.id.lv_participants);
            lv.setAdapter(_participantsAdapter);
        } else
            _participantsAdapter.notifyDataSetChanged();

        EditText etSearch = (EditText) viewParticipants.findViewById(R.id.etSearch);
        // With more than ten users the search box shows. Setting its text to "" fires the text
        // watcher, which runs the filter with an empty query and so restores the full list.
        if (_users.size() <= 10)
            etSearch.setVisibility(View.GONE);
        else {
            etSearch.setText("");
            etSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes sure the contacts view exists, then asks ScambioBigliettiService to load; a failure is
     * passed to Utility.traceAndNotifyError.
     */
    private void setMyContactsAdapter(List<ScambioBiglietti> leads) {
        inflateViewMyContacts();

        getDigiventsContext().getService(ScambioBigliettiService.class).load(new TaskCompleteHandler<List<ScambioBiglietti>>() {
            @Override
            protected void success(List<ScambioBiglietti> leads) {

            }

            @Override
            protected void failure(Exception ex) {
                Utility.traceAndNotifyError(getDigiventsContext(), ex, false);
            }
        });
    }

    /**
     * Entry point for data loading, called from onStart after a successful live-server connect.
     */
    private void startInternal() {
        downloadData();
    }

    /**
     * The extra action-bar button is hidden unless lead retrieval is on.
     */
    @Override
    protected void onActionBarBuildComplete(ViewGroup actionBarView) {
        if (!leadRetrievalEnabled) {
            TextAwesome ta = (TextAwesome) actionBarView.findViewById(R.id.button_extra);
            ta.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Login happens once per activity instance. _logged stays true after success, so later
        // onStart calls do not log in again. A failed login closes the screen; a failed
        // connection shows an error and is tried again on the next start.
        if (!_logged) {
            String pwd = getApplicationData().PASSWORD();
            String username = getApplicationData().USER();
            String eventCode = getApplicationData().evento().getCodice();
            // The wait dialog is dismissed first in the login callback, whatever the outcome. On
            // success, args.data is cast to String and handed to the live server's connect.
            final ProgressDialog progress = Utility.showWaitDialog(this, true);
            ExpDigiventsService.login(username, pwd, eventCode, args -> {
                progress.dismiss();
                if (args.success) {
                    try {
                        _logged = true;
                        getDigiventsContext().getDigiventsLiveServer().connect((String) args.data);
                        startInternal();
                    } catch (Throwable th) {
                        th.printStackTrace();
                        _logged = false;
                        Utility.showToast(this, getString(R.string.download_error));
                    }
                } else
                    finish();
            });
        }
    }

    /**
     * Coming back from a chat clears the room key, so onNewMessage updates the recent list again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        _currentRoomKey = null;
    }

    /**
     * Closes the share menu if one was built, before the activity stops.
     */
    @Override
    protected void onStop() {
        if (mPopupMenu != null)
            mPopupMenu.dismiss();
        super.onStop();
    }

    /**
     * Removes both listeners and disconnects the live server. Any throwable is caught and printed,
     * so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            getDigiventsContext().getDigiventsLiveServer().unregisterUserStatusToggleListener(this);
            getDigiventsContext().getDigiventsLiveServer().unregisterNewMessageListener(this);
            getDigiventsContext().getDigiventsLiveServer().disconnect();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected boolean showShareButton() {
        // Reads the full user again from application data instead of the user field; the button
        // shows only when lead retrieval is on and that user exists.
        EvtUser user = getDigiventsContext().getApplicationData().USER_FULL();
        return leadRetrievalEnabled && user != null;
    }

    /**
     * Builds the share menu anew on each call, with bookmarks and share hidden and download
     * retitled as a lead export. Picking download opens EditMultilineDialogFragment with an
     * ExportDialogListener for the user's key, and the user's email is passed as the second
     * argument of show.
     */
    @Override
    protected void buildPopupMenu(View v) {
        if (!leadRetrievalEnabled)
            return;

        mPopupMenu = new PopupMenu(this, v);
        mPopupMenu.inflate(R.menu.share_button_menu);

        MenuItem pmi = mPopupMenu.getMenu().findItem(R.id.add_to_bookmarks);
        if (pmi != null) pmi.setVisible(false);

        pmi = mPopupMenu.getMenu().findItem(R.id.share);
        if (pmi != null) pmi.setVisible(false);

        pmi = mPopupMenu.getMenu().findItem(R.id.download);
        if (pmi != null) pmi.setTitle(getString(R.string.export_leads));

        mPopupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.download) {
                EvtUser eu = getDigiventsContext().getApplicationData().USER_FULL();
                String userKey = eu.getUserKey();

                EditMultilineDialogFragment emdf = new EditMultilineDialogFragment();
                emdf.setListener(new ExportDialogListener(NewNetworkingActivity.this, userKey));
                FragmentManager fm = NewNetworkingActivity.this.getFragmentManager();
                emdf.show(fm, eu.getEmail());
                return true;
            } else
                return false;
        });
        mPopupMenu.show();
    }

    /**
     * Handles only the chat-received action, and only removes the system notification whose id the
     * intent carries in notificationId; any other action is ignored.
     */
    @Override
    protected void onPushMessageReceived(Context context, Intent message) {
        if (!message.getAction().equalsIgnoreCase("com.digivents.action.CHAT_MESSAGE_RECEIVED"))
            return;

        if (message.hasExtra("notificationId")) {
            Utility.deleteNotification(getDigiventsContext(), message.getIntExtra("notificationId", 0));
        }
    }

    /**
     * Opening a chat notification reloads the recent chats in the background, without a wait
     * dialog.
     */
    @Override
    protected void onPushMessageOpened(Context context, Intent message) {
        if (!message.getAction().equalsIgnoreCase("com.digivents.action.CHAT_MESSAGE_OPENED"))
            return;

        refreshChatRecenti();
    }

    /**
     * Fetches all rooms on a new thread and posts the list update to the UI thread; any error is
     * only printed.
     */
    private void refreshChatRecenti() {
        new Thread(() -> {
            try {
                _rooms = new RoomService(getDigiventsContext()).getAll();
                runOnUiThread(() -> setRecentChatsAdapter());
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }).start();
    }

    /**
     * Uses the first room user who is not the current user as the recipient; a room with no such
     * user opens nothing. Otherwise it records the room key, which stops onNewMessage updates, and
     * starts NewChatActivity for an existing room (IS_NEW_ROOM false).
     */
    private void caseChat(final Room r) {
        RoomUser ru = null;
        for (RoomUser u: r.users) {
            if (u.idEvtUser == user.getId()) continue;
            ru = u;
            break;
        }
        if (ru == null) return;

        _currentRoomKey = r.roomKey;
        Intent intent = new Intent(this, NewChatActivity.class);
        intent.putExtra("ROOM_KEY", _currentRoomKey);
        intent.putExtra("IS_NEW_ROOM", false);
        intent.putExtra("SENDER_KEY", user.getUserKey());
        intent.putExtra("ID_RECIPIENT", ru.idEvtUser);
        intent.putExtra("RECIPIENT_KEY", ru.userKey);
        intent.putExtra("CHAT_TITLE", ru.fullName);
        NewNetworkingActivity.this.startActivity(intent);
    }

    /**
     * Like refreshChatRecenti, but with a wait dialog. The list is shown even without network, and
     * then the download-error toast is shown as well.
     */
    private void loadRooms() {
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        new Thread(() -> {
            try {
                _rooms = new RoomService(getDigiventsContext()).getAll();
                runOnUiThread(()-> {
                    progress.dismiss();
                    setRecentChatsAdapter();
                    if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                        Utility.showToast(NewNetworkingActivity.this, getString(R.string.download_error));
                    }
                });
            } catch (Throwable th) {
                th.printStackTrace();
                progress.dismiss();
                Utility.showToast(NewNetworkingActivity.this, getString(R.string.download_error));
            }
        }).start();
    }

    /**
     * Loads the event's participants on a worker thread, drops the current user from the list,
     * then builds or refreshes the list view on the UI thread.
     */
    private void loadUsers() {
        final String eventCode = getApplicationData().evento().getCodice();
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        new Thread(() -> {
            try {
                _users = new RoomUserService(getDigiventsContext()).load(eventCode, "", true);
                // The current user is not listed among the participants
                for (RoomUser u : _users) {
                    // The loop stops right after remove. A for-each over a java.util.ArrayList
                    // that keeps going after a remove throws ConcurrentModificationException.
                    if (u.idEvtUser == user.getId()) {
                        _users.remove(u);
                        break;
                    }
                }
                runOnUiThread(() -> {
                    progress.dismiss();
                    setUsersAdapter();
                    if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                        Utility.showToast(NewNetworkingActivity.this, getString(R.string.download_error));
                    }
                });
            } catch (Throwable th) {
                th.printStackTrace();
                progress.dismiss();
                Utility.showToast(NewNetworkingActivity.this, getString(R.string.download_error));
            }
        }).start();
    }

    /**
     * Loads exchanged business cards through ScambioBigliettiService behind a wait dialog that is
     * dismissed on success and on failure. On success the contacts tab is set up, and the
     * download-error toast is shown if there is no network.
     */
    final void loadLeads() {
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        getDigiventsContext().getService(ScambioBigliettiService.class).load(new TaskCompleteHandler<List<ScambioBiglietti>>() {
            @Override
            public void success(List<ScambioBiglietti> leads) {
                progress.dismiss();
                setMyContactsAdapter(leads);
                if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                    Utility.showToast(NewNetworkingActivity.this, getString(R.string.download_error));
                }
            }

            @Override
            protected void failure(Exception ex) {
                progress.dismiss();
            }
        });
    }

    /**
     * Header click handlers only select a page; onPageSelected then restyles the headers and loads
     * the data. Recent chats are page 1.
     */
    public void doShowChatRecenti(View v) {
        viewPager.setCurrentItem(1);
    }

    /**
     * Participants are page 0.
     */
    public void doShowPartecipanti(View v) {
        viewPager.setCurrentItem(0);
    }

    /**
     * Contacts are page 2, which getCount provides only when chat and lead retrieval are both on.
     */
    public void doShowMyContacts(View v) {
        viewPager.setCurrentItem(2);
    }

    /**
     * Menu for a participant whose chat flag is set, offering profile or chat; the chat item is
     * hidden when the NETWORKING config is off.
     */
    private void showMenu(View participantView, RoomUser selectedUser) {
        PopupMenu popupMenu = new PopupMenu(this, participantView);
        popupMenu.setOnMenuItemClickListener(new OnNetworkingMenuItemClickListener(selectedUser));
        popupMenu.inflate(R.menu.com_raltalix_partecipant);
        if (!getConfigConstants().NETWORKING) {
            MenuItem nm = popupMenu.getMenu().findItem(R.id.miChat);
            if (nm != null)
                nm.setVisible(false);
        }
        popupMenu.show();
    }

    /**
     * Opens the profile by user id. IS_NEW_CONTACT carries the flag, and every caller in this
     * activity passes false.
     */
    private void viewUserProfile(RoomUser selectedUser, boolean exchangeBussinessCard) {
        Intent intent = new Intent(this, ViewProfileActivity.class);
        intent.putExtra("idm", selectedUser.idEvtUser);
        intent.putExtra("IS_NEW_CONTACT", exchangeBussinessCard);
        startActivity(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The selected header gets the bold font at 15 sp and the shared indicator; the others get the
     * normal font at 12 sp and no background. Page 0 loads users only while _users is null,
     * because downloadData already loads them after login. Pages 1 and 2 reload every time they
     * are selected.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                tvChatRecenti.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
                tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                tvPartecipanti.setTypeface(FontSettings.getFontBold(getDigiventsContext()), Typeface.BOLD);
                tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                tvMyContacts.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
                tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                tvChatRecenti.setBackground(null);
                tvPartecipanti.setBackground(tabIndicator);
                tvMyContacts.setBackground(null);


                if (_users == null)
                    loadUsers();
                break;
            case 1:
                tvChatRecenti.setTypeface(FontSettings.getFontBold(getDigiventsContext()), Typeface.BOLD);
                tvPartecipanti.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
                tvMyContacts.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);

                tvChatRecenti.setBackground(tabIndicator);
                tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                tvPartecipanti.setBackground(null);
                tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                tvMyContacts.setBackground(null);
                tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                loadRooms();
                break;
            case 2:
                tvChatRecenti.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
                tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                tvPartecipanti.setTypeface(FontSettings.getFontNormal(getDigiventsContext()), Typeface.NORMAL);
                tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                tvMyContacts.setTypeface(FontSettings.getFontBold(getDigiventsContext()), Typeface.BOLD);
                tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                tvChatRecenti.setBackground(null);
                tvPartecipanti.setBackground(null);
                tvMyContacts.setBackground(tabIndicator);
                loadLeads();
                break;
        };
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Inflates the recent-chat page once and caches it; later calls return at once. It is inflated
     * with no parent so that TabPagerAdapter can add it to the pager.
     */
    private void inflateViewRecentsChat() {
        if (viewRecentsChat != null)
            return;

        LayoutInflater inflater = LayoutInflater.from(this);
        viewRecentsChat = (LinearLayout)inflater.inflate(R.layout.layout_tab_new_chat_recenti, null);

        EditText etSearch = (EditText) viewRecentsChat.findViewById(R.id.etSearch);
        // The first search visibility comes from the repository size, with the same ten-item
        // limit; setRecentChatsAdapter sets it again from the loaded rooms.
        if (EvtUserRecentChatsRepository.instance(getDigiventsContext()).getSize() <= 10)
            etSearch.setVisibility(View.GONE);
        else
            etSearch.setVisibility(View.VISIBLE);

        etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
        Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getDigiventsContext()));

        final RecyclerView lv = (RecyclerView) viewRecentsChat.findViewById(R.id.lv_chat_recenti);
        // A RecyclerView lays out no rows without a layout manager. Fixed size is off because the
        // row count changes with each load.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);
        lv.setHasFixedSize(false);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Inflates and caches the participants page once, then wires row clicks and the search box.
     */
    private void inflateViewParticipants() {
        if (viewParticipants != null)
            return;

        LayoutInflater inflater = LayoutInflater.from(this);
        viewParticipants = (LinearLayout)inflater.inflate(R.layout.layout_tab_partecipanti, null);

        EditText etSearch = (EditText) viewParticipants.findViewById(R.id.etSearch);
        etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
        Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getDigiventsContext()));

        final ListView lv = (ListView) viewParticipants.findViewById(R.id.lv_participants);
        // Users whose chat flag is set get the profile/chat menu; others open the profile
        // directly.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            RoomUser selectedUser = (RoomUser) parent.getItemAtPosition(position);
            if (selectedUser.chat)
                showMenu(view, selectedUser);
            else
                viewUserProfile(selectedUser, false);
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change filters the adapter's list. Before setUsersAdapter has set an
                // adapter, getAdapter returns null and the resulting exception is caught, so
                // typing then has no effect.
                try {
                    ArrayAdapter adapter = (ArrayAdapter) lv.getAdapter();
                    adapter.getFilter().filter(s);
                } catch (Throwable th) {

                }
            }
        });
    }

    /**
     * Inflates and caches the contacts page once. The search box shows only with more than ten
     * stored ScambioBiglietti rows, and that count is taken once, here.
     */
    private void inflateViewMyContacts() {
        if (viewMyContacts != null)
            return;

        DatabaseHelper helper = getDigiventsContext().getDbHelper();

        LayoutInflater inflater = LayoutInflater.from(this);
        viewMyContacts = (LinearLayout)inflater.inflate(R.layout.layout_tab_my_contacts, null);

        EditText etSearch = (EditText) viewMyContacts.findViewById(R.id.etSearch);
        if (helper.getCount(ScambioBiglietti.class) <= 10)
            etSearch.setVisibility(View.GONE);
        else
            etSearch.setVisibility(View.VISIBLE);

        etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
        Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getDigiventsContext()));

        ViewGroup btnNuovo = (ViewGroup) viewMyContacts.findViewById(R.id.btn_nuovo);

        final ListView lv = (ListView) viewMyContacts.findViewById(R.id.lv_my_contacts);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    ArrayAdapter adapter = (ArrayAdapter) lv.getAdapter();
                    adapter.getFilter().filter(s);
                } catch (Throwable th) {

                }
            }
        });

        Drawable drawableStates = ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext());
        // From API 23 the button background is set with setBackground; below that, with
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            btnNuovo.setBackground(drawableStates);
        else
            btnNuovo.setBackgroundDrawable(drawableStates);
        Utility.setViewGroupTextColor(btnNuovo, ThemeSettings.Buttons.textColor(getDigiventsContext()));

        // Rows are read as RoomUser and follow the same chat-or-profile rule as the participants
        // list.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomUser selectedUser = (RoomUser) parent.getItemAtPosition(position);
                if (selectedUser.chat)
                    showMenu(view, selectedUser);
                else
                    viewUserProfile(selectedUser, false);
            }
        });
    }

    /**
     * Starts ScambioBigliettinoActivity to add a new contact.
     */
    public void doNewContact(View v) {
        startActivity(new Intent(this, ScambioBigliettinoActivity.class));
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    /**
     * Serves the cached page views. The object returned for each page is the view itself, which
     * isViewFromObject relies on.
     */
    private class TabPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            View view;

            // Page 0 shows participants when chat is on and contacts otherwise; pages 1 and 2 are
            // recent chats and contacts. Any other index yields null.
            switch (i) {
                case 0:
                    if (chatEnabled) {
                        inflateViewParticipants();
                        container.addView(viewParticipants);
                        view = viewParticipants;
                    }
                    else {
                        inflateViewMyContacts();
                        container.addView(viewMyContacts);
                        view = viewMyContacts;
                    }
                    break;
                case 1:
                    inflateViewRecentsChat();
                    container.addView(viewRecentsChat);
                    view = viewRecentsChat;
                    break;
                case 2:
                    inflateViewMyContacts();
                    container.addView(viewMyContacts);
                    view = viewMyContacts;
                    break;
                default:
                    view = null;
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int i, Object view) {
            // The view stays cached in its field and is added again on the next instantiation.
            // addView throws IllegalStateException for a child that still has a parent, so it must
            // be removed here.
            container.removeView((View) view);
        }

        /**
         * Chat adds two pages and lead retrieval adds one: chat only gives 2, both give 3, lead
         * retrieval only gives 1, neither gives 0.
         */
        @Override
        public int getCount() {
            int c = 0;

            if (chatEnabled)
                c += 2;

            if (leadRetrievalEnabled)
                c += 1;

            return c;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Titles follow fixed positions and are upper-cased; any other position gives an empty
         * title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.partecipants_only).toUpperCase();
                case 1:
                    return getString(R.string.recent_messages).toUpperCase();
                case 2:
                    return getString(R.string.my_contacts).toUpperCase();
                default:
                    return "";
            }
        }
    }

    /**
     * The ArrayAdapter superclass is built with no items, so getCount and getItem read
     * filteredDataSource instead. dataSource is a private copy that serves as the unfiltered
     * source for search and status updates. filteredDataSource is the list passed in, so filtering
     * rewrites the caller's list.
     */
    class ParticipantsAdapter extends ArrayAdapter<RoomUser> {
        private List<RoomUser> dataSource = new ArrayList<>();
        private List<RoomUser> filteredDataSource;
        private Filter filter;

        ParticipantsAdapter(List<RoomUser> participants) {
            super(NewNetworkingActivity.this, 0);
            dataSource.addAll(participants);
            filteredDataSource = participants;
        }

        /**
         * MyContactListAdapter overrides this to use its own row layout.
         */
        protected int getLayoutResId() {
            return R.layout.com_raltalix_simple_tworow_layout;
        }

        /**
         * Finds the entry with the same userKey in the unfiltered copy and marks it online; an
         * unknown user changes nothing. The copy holds the same RoomUser objects as the shown
         * list, so the flag shows there too.
         */
        public void onUserIsOnLine(RoomUser ru) {
            RoomUser listed = null;
            for (RoomUser u : dataSource) {
                if (!u.userKey.equals(ru.userKey)) continue;
                listed = u;
                break;
            }
            if (listed == null) return;
            listed.isOnline = true;
            notifyDataSetChanged();
        }

        /**
         * Mirror of onUserIsOnLine that clears the online flag.
         */
        public void onUserIsOffline(RoomUser ru) {
            RoomUser listed = null;
            for (RoomUser u : dataSource) {
                if (!u.userKey.equals(ru.userKey)) continue;
                listed = u;
                break;
            }
            if (listed == null) return;
            listed.isOnline = false;
            notifyDataSetChanged();
        }

        /**
         * A new row is stored as its own tag, so a recycled convertView gives itself back through
         * getTag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = getLayoutInflater().inflate(getLayoutResId(), parent, false);
                view.setTag(view);
            } else
                view = (View) convertView.getTag();

            TextView tvDescrizione = (TextView) view.findViewById(R.id.tvSimpleDescrizione);
            TextView tvDescrizione2 = (TextView) view.findViewById(R.id.tvSimpleDescrizione2);
            final ImageView ivIcon = (ImageView) view.findViewById(R.id.ivSimpleIcon);
            final TextAwesome ta_icon = (TextAwesome) view.findViewById(R.id.ivFaIcon);
            TextAwesome ta_online = (TextAwesome) view.findViewById(R.id.ivCircle);

            view.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
            Utility.setViewGroupTextColor((ViewGroup)view, ThemeSettings.Cell.textColor(getDigiventsContext()));
            // The online dot uses the success color; its visibility is set at the end from
            // isOnline.
            ta_online.setTextColor(getDigiventsContext().getColor(R.color.successColor));

            RoomUser ru = getItem(position);
            // A profile field missing from the map counts as hidden, the same as one whose
            // isVisible is false.
            EvtUserProfileField pf_un = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
            EvtUserProfileField pf_ln = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
            EvtUserProfileField pf_fn = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
            EvtUserProfileField pf_cp = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
            EvtUserProfileField pf_rl = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

            // Only the profile fields visible in the networking profile are shown
            String fullName = (pf_ln != null && pf_ln.isVisible() ? ru.lastName : "");
            // Example: last name B and first name A both visible give "A B". With the first name
            // hidden, " B" trims to "B". With both hidden, the user name is used if that field is
            // visible.
            fullName = ((pf_fn != null && pf_fn.isVisible() ?  ru.firstName : "") + " " + fullName).trim();
            if (fullName.isEmpty())
                fullName = (pf_un != null && pf_un.isVisible() ? ru.userName : "");
            tvDescrizione.setText(fullName.trim());

            String company = (pf_cp != null && pf_cp.isVisible() && ru.company != null ? ru.company : "");
            String role = (pf_rl != null && pf_rl.isVisible() && ru.role != null ? ru.role : "");
            String detail = "";
            // Company C and role R give "C - R"; when only one is non-empty, that one is used
            // alone.
            if (!company.isEmpty() && !role.isEmpty())
                detail = company + " - " + role;
            else if (!company.isEmpty() && role.isEmpty())
                detail = company;
            else if (company.isEmpty() && !role.isEmpty())
                detail = role;

            // For event id 914 a non-empty tag is appended: "C - R - T", or " - T" when company
            // and role are both empty.
            if ((idEvento == 914) && (ru.tag != null && !ru.tag.isEmpty()))
                detail += " - " + ru.tag;

            // With no name, the detail goes on the first line and the second line is hidden; with
            // a name, the detail goes on the second line.
            if (!detail.isEmpty()) {
                if (fullName.isEmpty()) {
                    tvDescrizione.setText(detail);
                    if (tvDescrizione2 != null)
                        tvDescrizione2.setVisibility(View.GONE);
                } else if (tvDescrizione2 != null && !detail.isEmpty()) {
                    tvDescrizione2.setText(detail);
                    tvDescrizione2.setVisibility(View.VISIBLE);
                } else if (tvDescrizione2 != null)
                    tvDescrizione2.setVisibility(View.GONE);
            } else if (tvDescrizione2 != null)
                tvDescrizione2.setVisibility(View.GONE);

            String img = ru.avatar;
            // A path that does not start with https is prefixed with DIGIVENTS_API_URL, so
            // "/a.png" becomes DIGIVENTS_API_URL + "/a.png". A failed or cancelled load shows the
            // user glyph instead of the image; a completed load shows the bitmap.
            if (img != null && !img.isEmpty()) {
                if (!img.startsWith("https"))
                   img = ApplicationData_V2.DIGIVENTS_API_URL + img;

                ImageLoader.getInstance().displayImage(img, ivIcon, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ivIcon.setVisibility(View.GONE);
                        ta_icon.setText(R.string.fa_user);
                        ta_icon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ivIcon.setImageBitmap(loadedImage);
                        ivIcon.setVisibility(View.VISIBLE);
                        ta_icon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ivIcon.setVisibility(View.GONE);
                        ta_icon.setText(R.string.fa_user);
                        ta_icon.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // Without an avatar, only the glyph view is shown.
                ivIcon.setVisibility(View.GONE);
                ta_icon.setVisibility(View.VISIBLE);
            }

            if (ru.isOnline) {
                ta_online.setVisibility(View.VISIBLE);
            } else {
                ta_online.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public int getCount() {
            return filteredDataSource.size();
        }

        @Override
        public RoomUser getItem(int position) {
            return filteredDataSource.get(position);
        }

        @Override
        public Filter getFilter() {
            // One filter per adapter, so a newer query cancels an older one still pending.
            if (filter == null) filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults oReturn = new FilterResults();
                    if (constraint != null) {
                        List newValues = new ArrayList();
                        if (constraint.length() == 0)
                            newValues = dataSource;
                        else {
                            String query = Utility.stripAccent(constraint.toString()).toLowerCase();
                            for (RoomUser u : dataSource) {
                                String fullName = Utility.stripAccent(u.fullName);
                                String company = (u.company == null ? "" : u.company);
                                String role = (u.role == null ? "" : u.role);
                                String userName = (u.userName == null ? "" : u.userName);
                                if (fullName.toLowerCase().contains(query) || company.toLowerCase().contains(query) || role.toLowerCase().contains(query) || userName.toLowerCase().contains(query) || ((idEvento == 914) && (u.tag != null) && u.tag.toLowerCase().contains(query)))
                                    newValues.add(u);
                            }
                        }
                        oReturn.count = newValues.size();
                        oReturn.values = newValues;
                    }
                    return oReturn;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread. Empties the shown list and the ArrayAdapter's own
                    // item list, then refills the shown list from the results; a null or empty
                    // result leaves it empty. For example, query "ab" with one match among three
                    // users leaves one row.
                    List lst = (List) results.values;
                    filteredDataSource.clear();
                    clear();
                    if (lst != null && lst.size() > 0)
                        filteredDataSource.addAll(lst);
                    notifyDataSetChanged();
                }
            };
            return filter;
        }
    }

    /**
     * Handles the participant menu for one user and returns true for every item, so each click is
     * consumed.
     */
    private class OnNetworkingMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private RoomUser selectedUser;

        public OnNetworkingMenuItemClickListener(RoomUser selectedUser) {
            this.selectedUser = selectedUser;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.miProfile) {
                viewUserProfile(selectedUser, false);
            } else if (menuItem.getItemId() == R.id.miChat) {
                // The room key is derived from both user ids by RoomService.getRoomKey, and the
                // chat opens as a new room, unlike caseChat, which reopens a known room.
                _currentRoomKey = RoomService.getRoomKey(user.getId(), selectedUser.idEvtUser);
                Intent intent = new Intent(NewNetworkingActivity.this, NewChatActivity.class);
                intent.putExtra("ROOM_KEY", _currentRoomKey);
                intent.putExtra("IS_NEW_ROOM", true);
                intent.putExtra("SENDER_KEY", user.getUserKey());
                intent.putExtra("ID_RECIPIENT", selectedUser.idEvtUser);
                intent.putExtra("RECIPIENT_KEY", selectedUser.userKey);
                intent.putExtra("CHAT_TITLE", selectedUser.fullName);
                NewNetworkingActivity.this.startActivity(intent);
            }
            return true;
        }
    }

    /**
     * Participant rows with the contact layout. The row root must be a SwipeLayout, because
     * getView casts it.
     */
    class MyContactListAdapter extends ParticipantsAdapter {
        final NewNetworkingActivity activity = NewNetworkingActivity.this;

        MyContactListAdapter(List<RoomUser> lstParticipants) {
            super(lstParticipants);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.layout_list_view_item_mycontacts;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            final SwipeLayout swipeLayout = (SwipeLayout) view;
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // A recycled row already has its listener.
            if (convertView == null) swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });

            // Position and swipe layout are captured for this binding: yes hands them to
            // DeleteContactListener, no hands the layout to CloseSwipeListener.
            View btn_delete = view.findViewById(R.id.btn_delete);
            btn_delete.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The dialog cannot be cancelled, so the user must pick a button.
                builder.setCancelable(false)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.delete_contact_confirm)
                        .setPositiveButton(android.R.string.yes, new DeleteContactListener(this, position, swipeLayout))
                        .setNegativeButton(android.R.string.no, new CloseSwipeListener(this, swipeLayout));
                builder.create().show();
            });

            // The delete glyph is drawn in white.
            TextAwesome ta = view.findViewById(R.id.ta_ic_delete);
            ta.setTextColor(Color.WHITE);

            return view;
        }
    }
}
