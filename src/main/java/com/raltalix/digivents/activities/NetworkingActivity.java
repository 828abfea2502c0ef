/*
 * Builds an event networking screen as a ViewPager of up to three lists: participants, recent
 * chats and the user's exchanged contacts (lead retrieval), each with a search box. onCreate
 * decides which pages exist from intent extras, configuration, the signed-in user and the help
 * desk record. It then starts a background download that refreshes participants, recent chats and
 * contacts before the lists are bound from local data. Selecting a page restyles the tab labels
 * and reloads that page. Chat push broadcasts and the start of the screen refresh the chat data
 * and the unread badges. The page views are inflated once into fields and shared by the pager
 * adapter and the list binders, so the inflate helpers must run before any lookup inside them.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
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
import android.os.AsyncTask;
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.swipe.SwipeLayout;
import com.goapp.pushnotifications.callbacks.AsyncCallback;
import com.goapp.pushnotifications.dto.MessagesCount;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.EvtUserProfile;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.domain.services.EvtUserRecentChatsService;
import com.raltalix.digivents.domain.services.ScambioBigliettiService;
import com.raltalix.digivents.repositories.EvtUserRecentChatsRepository;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.ui.dialogs.EditMultilineDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own pager, so onPageSelected can restyle the labels and load data for whichever
 * page becomes current.
 */
public class NetworkingActivity extends DeaActivity implements ViewPager.OnPageChangeListener {

    /**
     * Holds at most three pages. Position 0 is the participants view when chat is on and the
     * contacts view otherwise.
     */
    private ViewPager viewPager;
    private RelativeLayout rlChatRecenti;
    private TextView tvChatRecenti;
    private TextView tvPartecipanti;
    private TextView tvMyContacts;
    private LinearLayout viewRecentsChat;
    private LinearLayout viewParticipants;
    /**
     * Typed as ViewGroup but holds the LinearLayout built by inflateViewMyContacts. It stays null
     * until that helper or the pager first needs the contacts page.
     */
    private ViewGroup viewMyContacts;
    /**
     * Fixed in onCreate. It decides whether the participants and recent chats pages exist, feeds
     * TabPagerAdapter.getCount, and chooses which view position 0 shows.
     */
    private boolean chatEnabled;
    private EvtUser user;
    /**
     * Kept so onStop can dismiss the header popup. The per-row participant menus built by showMenu
     * are not stored here.
     */
    private PopupMenu mPopupMenu;
    /**
     * Adds the contacts page to the pager count and enables both the header share button and the
     * export menu.
     */
    private boolean leadRetrievalEnabled;
    /**
     * Read once in onCreate. The row binders and the filter compare it with 914 to decide whether
     * participant tags are shown and searched.
     */
    private long idEvento;
    /**
     * Networking profile fields keyed by custom field key. The row binders read it to decide which
     * of name, surname, username, company and role are shown. It stays null if the database query
     * in onCreate throws before the map is created.
     */
    private Map<String, EvtUserProfileField> evtProfileFields;
    /**
     * One drawable moved between the three labels. Whichever label holds it as background is the
     * one drawn as selected.
     */
    private LayerDrawable tabIndicator;

    /**
     * Non-null result of findToLeadRetrieval makes onCreate leave lead retrieval off for this
     * screen, unless an intent extra decides it.
     */
    private boolean isLeadRetrievalAsModule() {
        return getApplicationData().findToLeadRetrieval() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before getIntent and the application data are read, as with any Activity.
        super.onCreate(savedInstanceState);

        // Both extras default to false. If both are true, lead retrieval and chat both end up
        // enabled: onlyLeads wins the first expression and onlyChat forces chat on in the next.
        final boolean onlyLeads = getIntent().getBooleanExtra("ONLY_LEAD_RETRIEVAL", false);
        final boolean onlyChat = getIntent().getBooleanExtra("ONLY_CHAT", false);

        // May be null when no full user is stored. The chat flag, help desk ownership and the
        // participant filter all read it.
        user = getApplicationData().USER_FULL();
        idEvento = getApplicationData().ID_EVENTO();
        // lead retrieval is not shown here when it is available as a module
        leadRetrievalEnabled = (onlyLeads || onlyChat) ? onlyLeads : getConfigConstants().LEAD_RETRIEVAL && !isLeadRetrievalAsModule();
        // ONLY_CHAT forces chat on. Otherwise chat is off in lead-only mode or when NETWORKING is
        // off in configuration, is off without a user, and otherwise follows the user's own chat
        // flag. The help desk check below can still override this.
        chatEnabled = (onlyChat ? true : ((onlyLeads || !getConfigConstants().NETWORKING) ? false : ((user == null) ? false : user.isChat())));

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.com_raltalix_networking);

        viewPager = findViewById(R.id.view_pager);
        tvChatRecenti = findViewById(R.id.tv_chat_recenti);
        rlChatRecenti = findViewById(R.id.rl_chat_recenti);
        tvPartecipanti = findViewById(R.id.tv_partecipanti);
        tvMyContacts = findViewById(R.id.tv_my_contacts);

        // Event 591 gets its own participants label. The uppercasing below also applies to this
        // replacement text.
        if (getApplicationData().ID_EVENTO() == 591)
            tvPartecipanti.setText(R.string.partecipants_591);

        // The stroke is 2.5 dp turned into pixels and rounded. At density 2.0 that is 5 px, and at
        // 1.5 it is 3.75, which rounds to 4.
        float density = Utility.getDensity(NetworkingActivity.this);
        int strokeWidthMarginPx = Math.round(2.5f * density);

        // The layer with id li_tab_indicator is restroked in the action bar text color, so the
        // underline matches the label text colored below.
        tabIndicator = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.sliding_tab_indicator);
        GradientDrawable indicator = (GradientDrawable) tabIndicator.findDrawableByLayerId(R.id.li_tab_indicator);
        indicator.setStroke(strokeWidthMarginPx, ThemeSettings.ActionBar.textColor(getDigiventsContext()));

        // Participants starts as the selected label, bold with the indicator, to match pager
        // position 0. onPageSelected keeps the labels in step from then on.
        tvPartecipanti.setTypeface(null, Typeface.BOLD);
        tvPartecipanti.setBackground(tabIndicator);
        tvChatRecenti.setBackground(null);
        tvMyContacts.setBackground(null);

        // Uppercasing is done on whatever text each label has at this point, including the event
        // 591 replacement.
        tvPartecipanti.setText(tvPartecipanti.getText().toString().toUpperCase());
        tvChatRecenti.setText(tvChatRecenti.getText().toString().toUpperCase());
        tvMyContacts.setText(tvMyContacts.getText().toString().toUpperCase());

        Utility.setTextViewTypeface(tvPartecipanti);
        Utility.setTextViewTypeface(tvChatRecenti);
        Utility.setTextViewTypeface(tvMyContacts);

        // The button bar takes the action bar fill, and every text view inside it takes the action
        // bar text color, so the labels read like part of the header.
        LinearLayout buttonsLayout = findViewById(R.id.ll_buttons);
        buttonsLayout.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
        Utility.setViewGroupTextColor(buttonsLayout, ThemeSettings.ActionBar.textColor(getDigiventsContext()));

        boolean isOwnerOfHelpdesk = false;
        // the owner of the help desk record gets chat only, without lead retrieval
        final TipoOggetto tipoHelpdesk = getApplicationData().findToHelpDesk();
        // Only the first record of the help desk type is checked, and only when it has an "ID EVT
        // USER" entry. That entry is parsed as a long and compared with the current user's id; no
        // user owns nothing.
        if (tipoHelpdesk != null) {
            if (tipoHelpdesk.getOggetti() != null && !tipoHelpdesk.getOggetti().isEmpty()) {
                Map<String, Object> helpDeskRecord = tipoHelpdesk.getOggetti().get(0);
                if (helpDeskRecord.containsKey("ID EVT USER")) {
                    long idEvtUserOwner = Long.parseLong(helpDeskRecord.get("ID EVT USER").toString());
                    isOwnerOfHelpdesk = user != null && user.getId() == idEvtUserOwner;
                }
            }
        }

        // Runs after the first two flags are computed, so ownership overrides both the intent
        // extras and the configuration.
        if (isOwnerOfHelpdesk) {
            this.leadRetrievalEnabled = false;
            this.chatEnabled = true;
        }

        // With lead retrieval off, the contacts label is hidden. In lead-only mode the other two
        // labels go and contacts is styled as selected, because it is then the single pager page.
        if (!leadRetrievalEnabled)
            tvMyContacts.setVisibility(View.GONE);
        else if (onlyLeads) {
            rlChatRecenti.setVisibility(View.GONE);
            tvPartecipanti.setVisibility(View.GONE);
            tvMyContacts.setTypeface(FontSettings.getFontBold(getDigiventsContext()), Typeface.BOLD);
            tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tvMyContacts.setBackground(tabIndicator);
        }
        // Without chat the pager has no participants or recent chats pages, so their labels are
        // hidden even when lead-only mode did not already hide them.
        if (!chatEnabled) {
            rlChatRecenti.setVisibility(View.GONE);
            tvPartecipanti.setVisibility(View.GONE);
        }

        // getCount is computed from chatEnabled and leadRetrievalEnabled, so both flags must be
        // final before the adapter is set, or the page count would not match the labels.
        final TabPagerAdapter pagerAdapter = new TabPagerAdapter();
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);

        // Selects the profile fields of the networking profile only. The field visibility flags of
        // that profile drive what each row displays.
        Map<String, Object> evtProfileFilter = new HashMap<String, Object>();
        evtProfileFilter.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());

        try {
            List<EvtUserProfileField> profileFields = getDigiventsContext().getDbHelper()
                    .find(EvtUserProfileField.class, evtProfileFilter);

            // Keyed by custom field key. A later field with the same key replaces an earlier one.
            this.evtProfileFields = new HashMap<>();
            for (EvtUserProfileField profileField : profileFields)
                this.evtProfileFields.put(profileField.getCustomFieldKey(), profileField);
        } catch (Exception e) {
        }

        // Started last, because its completion binds adapters into the page views that the pager
        // has just begun to create.
        downloadData();
    }

    private void downloadData() {

        // The result is true or the caught exception. onPostExecute does not look at it: it binds
        // from local data either way and only warns when the device is offline.
        new AsyncTask<Void, Void, Object>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // The dialog is kept in the task so onPostExecute can dismiss it after the loads
                // finish or fail.
                progressDialog = Utility.showWaitDialog(NetworkingActivity.this, true);
            }

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Participants are refreshed unconditionally, even in lead-only mode, although
                    // the participants list is bound only when chat is on.
                    getDigiventsContext().getService(EvtUserMinimalService.class)
                            .load();

                    // The recent chats refresh is skipped when chat is off, because that page does
                    // not exist then.
                    if (chatEnabled)
                        EvtUserRecentChatsService.load(NetworkingActivity.this);

                    // Tests the configuration flag, not leadRetrievalEnabled, so contacts are
                    // refreshed even when this screen hides the contacts page.
                    if (getConfigConstants().LEAD_RETRIEVAL)
                        getDigiventsContext().getService(ScambioBigliettiService.class)
                                .load();

                    return true;
                } catch (Exception e) {
                    // The exception is returned instead of thrown, so a failed load still reaches
                    // onPostExecute and the dialog is closed.
                    return e;
                }

            }

            @Override
            protected void onPostExecute(Object result) {
                progressDialog.dismiss();

                // Both binders inflate their page if the pager has not yet done so, and then read
                // from the local database.
                if (chatEnabled)
                    setUsersAdapter();

                if (getConfigConstants().LEAD_RETRIEVAL)
                    setMyContactsAdapter();

                // A failed download is reported only as an offline toast. Other errors show
                // nothing, and the lists show whatever was stored before.
                if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                    Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
                }
            }
        }.execute();
    }

    private void setRecentChatsAdapter() {
        // A chat push can arrive before the recent chats page was ever shown (or, in lead-only
        // mode, when it never is), so the view is inflated here.
        inflateViewRecentsChat();
        ListView recentsUserChatListView = viewRecentsChat.findViewById(R.id.lv_chat_recenti);

        // The list and the placeholder label are toggled against each other, so exactly one of
        // them is visible after this method.
        final TextView lblNoRecentsChatAvailable = viewRecentsChat.findViewById(R.id.lbl_no_recents_chat_available);

        // Tests the repository as it is now. refreshChatRecenti calls this method after a load, so
        // an empty result swaps the list for the placeholder.
        if (EvtUserRecentChatsRepository.instance(getDigiventsContext()).isEmpty()) {
            recentsUserChatListView.setVisibility(View.GONE);
            lblNoRecentsChatAvailable.setVisibility(View.VISIBLE);
            lblNoRecentsChatAvailable.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
        } else {

            // Has no effect here, since the view was already inflated at the top of the method.
            inflateViewRecentsChat();

            EditText etSearch = (EditText) viewRecentsChat.findViewById(R.id.etSearch);

            // The search box appears only above ten chats. With exactly 10 it stays hidden, and
            // with 11 it shows.
            if (EvtUserRecentChatsRepository.instance(getDigiventsContext()).getSize() <= 10) {
                etSearch.setVisibility(View.GONE);
            } else {
                etSearch.setVisibility(View.VISIBLE);
            }

            List<EvtUserMinimal> users = EvtUserRecentChatsRepository.instance(getDigiventsContext()).getData();
            // For events 588 and 591 the list is ordered by stripAccent of the surname, with ties
            // broken by stripAccent of the first name. Other events keep the repository order.
            if (getApplicationData().ID_EVENTO() == 588 || getApplicationData().ID_EVENTO() == 591) {
                Collections.sort(users, new Comparator<EvtUserMinimal>() {
                    @Override
                    public int compare(EvtUserMinimal u1, EvtUserMinimal u2) {
                        int result = Utility.stripAccent(u1.getCognome()).compareTo(Utility.stripAccent(u2.getCognome()));
                        if (result == 0) {
                            result = Utility.stripAccent(u1.getNome()).compareTo(Utility.stripAccent(u2.getNome()));
                        }
                        return result;
                    }
                });
            }

            // The adapter copies the list for searching and shows the passed list itself, so
            // filtering changes this list too.
            recentsUserChatListView.setAdapter(new RecentsUserChatAdapter(users));
            lblNoRecentsChatAvailable.setVisibility(View.GONE);
            recentsUserChatListView.setVisibility(View.VISIBLE);
        }
        Utility.setTextViewTypeface(lblNoRecentsChatAvailable);
    }

    /**
     * Binds the participants page from the local database, not the server. downloadData, onStart
     * and onPageSelected call it after refreshing or when the page becomes current.
     */
    private void setUsersAdapter() {
        inflateViewParticipants();
        ListView participantsListView = viewParticipants.findViewById(R.id.lv_participants);

        this.getDigiventsContext()
                .getService(EvtUserMinimalService.class)
                .loadFromDb(new TaskCompleteHandler<List<EvtUserMinimal>>() {
                    @Override
                    protected void success(List<EvtUserMinimal> users) {
                        // Walks backwards so that each removal does not shift the indexes still to
                        // visit. Users without chat, the signed-in user and hostesses are dropped.
                        for (int i = users.size() - 1; i >= 0; i--) {
                            if (!users.get(i).isChat() || users.get(i).getId() == user.getId() ||
                                    users.get(i).isHostess()) {
                                users.remove(i);
                            }
                        }

                        EditText etSearch = (EditText) viewParticipants.findViewById(R.id.etSearch);

                        // Above ten remaining users the box is shown and cleared, so a query typed
                        // for an earlier list is not left in the box over a fresh, unfiltered
                        // list.
                        if (users.size() <= 10) {
                            etSearch.setVisibility(View.GONE);
                        } else {
                            etSearch.setText("");
                            etSearch.setVisibility(View.VISIBLE);
                        }

                        // Same surname-then-first-name order as the recent chats for events 588
                        // and 591. It runs after the removals, so the count used for the search
                        // box is unaffected.
                        if (getApplicationData().ID_EVENTO() == 588 || getApplicationData().ID_EVENTO() == 591) {
                            Collections.sort(users, new Comparator<EvtUserMinimal>() {
                                @Override
                                public int compare(EvtUserMinimal u1, EvtUserMinimal u2) {
                                    int result = Utility.stripAccent(u1.getCognome()).compareTo(Utility.stripAccent(u2.getCognome()));
                                    if (result == 0) {
                                        result = Utility.stripAccent(u1.getNome()).compareTo(Utility.stripAccent(u2.getNome()));
                                    }
                                    return result;
                                }
                            });
                        }

                        // A new adapter is built on every call, so any filter state from before is
                        // discarded.
                        participantsListView.setAdapter(new ParticipantsAdapter(users));
                    }

                    @Override
                    protected void failure(Exception error) {
                        // A failed local participants load closes the whole screen.
                        finish();
                    }
                });
    }

    /**
     * Binds the contacts page from the users that ScambioBigliettiService returns. Callers first
     * refresh the card exchanges from the server when they need current data.
     */
    private void setMyContactsAdapter() {
        inflateViewMyContacts();
        ListView myContactsListView = viewMyContacts.findViewById(R.id.lv_my_contacts);

        this.getDigiventsContext()
                .getService(ScambioBigliettiService.class)
                .getEvtUserList(new TaskCompleteHandler<List<EvtUserMinimal>>() {
                    @Override
                    protected void success(List<EvtUserMinimal> users) {
                        if (getApplicationData().ID_EVENTO() == 588 || getApplicationData().ID_EVENTO() == 591) {
                            Collections.sort(users, new Comparator<EvtUserMinimal>() {
                                @Override
                                public int compare(EvtUserMinimal u1, EvtUserMinimal u2) {
                                    int result = Utility.stripAccent(u1.getCognome()).compareTo(Utility.stripAccent(u2.getCognome()));
                                    if (result == 0) {
                                        result = Utility.stripAccent(u1.getNome()).compareTo(Utility.stripAccent(u2.getNome()));
                                    }
                                    return result;
                                }
                            });
                        }

                        EditText etSearch = (EditText) viewMyContacts.findViewById(R.id.etSearch);

                        // Same ten-row threshold as the other pages. It replaces the visibility
                        // that inflateViewMyContacts set from the database count.
                        if (users.size() <= 10) {
                            etSearch.setVisibility(View.GONE);
                        } else {
                            etSearch.setVisibility(View.VISIBLE);
                        }

                        // If building the adapter throws, the error is only printed and the list
                        // keeps its previous adapter.
                        try
                        {
                            myContactsListView.setAdapter(new MyContactListAdapter(users));
                        }
                        catch(Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }

                    @Override
                    protected void failure(Exception error) {
                        // A failure is reported through the shared error helper, and the screen
                        // stays open, unlike a participants failure.
                        Utility.traceAndNotifyError(getDigiventsContext(), error, false);
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The unread chat badge on the tab is fetched only when chat is on. With chat off, the tab
        // is hidden anyway.
        if (chatEnabled) {
            getDigiventsContext()
                    .getPushProvider()
                    .getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
                        // A count above 99 shows "99+", so 150 reads "99+" and 7 reads "7". Zero
                        // or less hides the badge.
                        private void formatBadgeView(long counter) {
                            TextView badgeView = ((TextView) findViewById(R.id.tv_badge_networking));
                            if (counter > 0) {
                                if (counter > 99)
                                    badgeView.setText("99+");
                                else
                                    badgeView.setText("" + counter);

                                badgeView.setVisibility(View.VISIBLE);
                            } else if (badgeView != null) {
                                badgeView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void done(MessagesCount result) {
                            // Only the chats count of MessagesCount is used for this badge.
                            formatBadgeView(result.chats);
                        }
                    });
        }

        // Rebinds the page that is showing when the screen becomes visible again. Page 0 means
        // participants with chat and contacts without. Page 1, recent chats, is not reloaded here.
        if (viewPager.getCurrentItem() == 0) {
            if (chatEnabled)
                setUsersAdapter();
            else
                setMyContactsAdapter();
        } else if (viewPager.getCurrentItem() == 2) {
            setMyContactsAdapter();
        }
    }

    @Override
    protected void onStop() {
        // Closes the header menu so it is not left attached to a screen that is no longer visible.
        if (mPopupMenu != null)
            mPopupMenu.dismiss();
        super.onStop();
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    @Override
    protected boolean showShareButton() {
        // Re-reads the stored user instead of the field, so the button follows the current
        // session.
        EvtUser user = getDigiventsContext().getApplicationData().USER_FULL();
        return leadRetrievalEnabled && user != null;
    }

    @Override
    protected void buildPopupMenu(View view) {
        // Without lead retrieval the header menu is never built, which matches showShareButton
        // hiding the button.
        if (!leadRetrievalEnabled)
            return;

        // Reuses the shared share menu. Bookmarking and sharing are hidden, and the download entry
        // is relabeled as lead export.
        mPopupMenu = new PopupMenu(this, view);
        mPopupMenu.inflate(R.menu.share_button_menu);
        MenuItem menuItem = mPopupMenu.getMenu().findItem(R.id.add_to_bookmarks);
        if (menuItem != null)
            menuItem.setVisible(false);
        menuItem = mPopupMenu.getMenu().findItem(R.id.share);
        if (menuItem != null)
            menuItem.setVisible(false);

        menuItem = mPopupMenu.getMenu().findItem(R.id.download);
        if (menuItem != null)
            menuItem.setTitle(getString(R.string.export_leads));

        // Download opens a multiline edit dialog whose listener exports the leads for the user's
        // key. The user's email is passed as the fragment tag.
        mPopupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.download) {
                EvtUser user = getDigiventsContext().getApplicationData().USER_FULL();
                String user_key = user.getUserKey();
                EditMultilineDialogFragment ediFragment = new EditMultilineDialogFragment();
                ediFragment.setListener(new NetworkingExportListener(NetworkingActivity.this, user_key));
                ediFragment.show(getFragmentManager(), user.getEmail());
                return true;
            }
            return false;
        });
        mPopupMenu.show();
    }

    @Override
    protected void onPushMessageReceived(Context context, Intent intent) {
        // Other push actions reaching this screen are ignored. The match ignores case.
        if (!intent.getAction().equalsIgnoreCase("com.digivents.action.CHAT_MESSAGE_RECEIVED"))
            return;

        // The system notification for the message is removed, because the recent chats list is
        // reloaded right after.
        if (intent.hasExtra("notificationId"))
            Utility.deleteNotification(
                    getDigiventsContext(),
                    intent.getIntExtra("notificationId", 0));

        // Rebinds recent chats even when another page is showing, so the list is current when that
        // page is next opened.
        refreshChatRecenti();
    }

    @Override
    protected void onPushMessageOpened(Context context, Intent intent) {
        // Opening a chat notification only reloads the list. No notification is deleted here.
        if (!intent.getAction().equalsIgnoreCase("com.digivents.action.CHAT_MESSAGE_OPENED"))
            return;

        refreshChatRecenti();
    }

    private void refreshChatRecenti() {
        // Reloads recent chats through the service and rebinds once it reports done.
        // setRecentChatsAdapter inflates the page if needed.
        EvtUserRecentChatsService.load(
                this,
                new com.raltalix.digivents.synchro.AsyncCallback<Boolean>() {
                    @Override
                    public void done(Boolean result) {
                        setRecentChatsAdapter();
                    }
                });
    }

    private void caseChat(Long idUtenteChat) {
        Intent intent = new Intent(this, ChatActivity.class);
        // Stored as a primitive long under "idUser", the same key and type the participant menu
        // uses for ChatActivity.
        intent.putExtra("idUser", idUtenteChat.longValue());
        startActivity(intent);
    }

    /**
     * Page indexes are fixed: 0 participants, 1 recent chats, 2 contacts. ViewPager clamps an
     * index past its count, so with a single page any index lands on 0.
     */
    public void doShowChatRecenti(View view) {
        viewPager.setCurrentItem(1);
    }

    public void doShowPartecipanti(View view) {
        viewPager.setCurrentItem(0);
    }

    public void doShowMyContacts(View view) {
        viewPager.setCurrentItem(2);
    }

    /**
     * Built per menu and bound to one user id. Profile opens the profile screen not marked as a
     * new contact, and chat opens ChatActivity for that user.
     */
    private class OnNetworkingMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private long mSelectedIdUser = 0;

        public OnNetworkingMenuItemClickListener(long idUserSel) {
            this.mSelectedIdUser = idUserSel;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.miProfile) {
                viewUserProfile(mSelectedIdUser, false);
            } else if (item.getItemId() == R.id.miChat) {
                Intent intent = new Intent(NetworkingActivity.this, ChatActivity.class);
                intent.putExtra("idUser", mSelectedIdUser);
                startActivity(intent);
            }
            // Reports every item as handled, including ones that match neither id.
            return true;
        }
    }

    /**
     * Inflates the participant menu anchored to the tapped row, with a listener that carries that
     * row's user id.
     */
    private void showMenu(View view, Long idUser) {
        PopupMenu popupmenu = new PopupMenu(this, view);
        popupmenu.setOnMenuItemClickListener(new OnNetworkingMenuItemClickListener(idUser));
        popupmenu.inflate(R.menu.com_raltalix_partecipant);

        // and show it
        popupmenu.show();
    }

    /**
     * The profile screen reads the id from "idm". Every caller here passes false for
     * IS_NEW_CONTACT.
     */
    private void viewUserProfile(long idUser, boolean contactToAdd) {
        Intent intent = new Intent(this, ViewProfileActivity.class);
        intent.putExtra("idm", idUser);
        intent.putExtra("IS_NEW_CONTACT", contactToAdd);
        startActivity(intent);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Each case sets all three labels: the selected one gets 15 sp bold and the indicator, the
     * other two 12 sp normal with no background. Then the page's data is reloaded.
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
                // Participants are rebound from local data only. No server refresh is made on this
                // switch.
                setUsersAdapter();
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

                // The dialog belongs to the load below and is closed in both its done and error
                // callbacks.
                final ProgressDialog progressDialog = Utility.showWaitDialog(NetworkingActivity.this, true);
                // Starts a load of its own and rebinds when it finishes, independent of the
                // dialog-bound load that follows.
                refreshChatRecenti();
                EvtUserRecentChatsService.load(
                        this,
                        new com.raltalix.digivents.synchro.AsyncCallback<Boolean>() {
                            @Override
                            public void done(Boolean result) {
                                progressDialog.dismiss();
                                setRecentChatsAdapter();
                                // After rebinding, an offline device gets the download error
                                // toast, and the list shows cached chats.
                                if(!IoUtils.isNetworkConnected(getDigiventsContext())) {
                                    Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
                                }
                            }
                            // On error only the dialog closes, and the list keeps its current
                            // contents.
                            @Override
                            public void error(Exception error) {
                                progressDialog.dismiss();
                            }
                        });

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

                final ProgressDialog progressDialogMyContacts = Utility.showWaitDialog(NetworkingActivity.this, true);
                // Contacts are fetched from the server first. On success the list is rebound and
                // an offline warning is shown if needed. On failure only the dialog is closed.
                getDigiventsContext().getService(ScambioBigliettiService.class)
                        .load(new TaskCompleteHandler<List<ScambioBiglietti>>() {
                    @Override
                    public void success(List<ScambioBiglietti> result) {
                        progressDialogMyContacts.dismiss();
                        setMyContactsAdapter();
                        if(!IoUtils.isNetworkConnected(getDigiventsContext())) {
                            Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
                        }
                    }

                    @Override
                    protected void failure(Exception error) {
                        progressDialogMyContacts.dismiss();
                    }
                });

                break;
        }
    }

    /**
     * Maps positions to the three shared page views. With chat off, position 0 is the contacts
     * view, and getCount of 1 keeps positions 1 and 2 from being requested.
     */
    private class TabPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            switch (position) {
                case 0:
                    // Without chat the contacts view takes the first slot, since it is then the
                    // only page.
                    if (chatEnabled) {
                        inflateViewParticipants();
                        container.addView(viewParticipants);
                        return viewParticipants;
                    } else {
                        inflateViewMyContacts();
                        container.addView(viewMyContacts);
                        return viewMyContacts;
                    }
                case 1:
                    inflateViewRecentsChat();
                    container.addView(viewRecentsChat);
                    return viewRecentsChat;
                case 2:
                    inflateViewMyContacts();
                    container.addView(viewMyContacts);
                    return viewMyContacts;
            }
            // Reached only for positions outside 0 to 2, which getCount never allows.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page views live in fields and are reused, so they must be detached here before
            // instantiateItem adds them to the container again.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Chat adds two pages and lead retrieval one. Both on gives 3, lead-only gives 1, and
            // neither gives 0, an empty pager.
            int length = 0;
            if (chatEnabled)
                length += 2;
            if (leadRetrievalEnabled)
                length++;
            return length;
        }

        /**
         * Titles follow the fixed position scheme, so with chat off position 0 is still titled as
         * participants.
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
            }
            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the match.
            return view == object;
        }
    }

    /**
     * Recent chats rows. The base ArrayAdapter gets an empty list, because getCount and getItem
     * read filteredDataSource instead.
     */
    private class RecentsUserChatAdapter extends ArrayAdapter<EvtUserMinimal> {
        /**
         * Full copy of the rows that the filter searches. It is not changed by filtering.
         */
        private List<EvtUserMinimal> dataSource = new ArrayList<>();
        /**
         * The very list passed in, not a copy, so publishResults clears and refills the caller's
         * list.
         */
        private List<EvtUserMinimal> filteredDataSource;
        /**
         * Created lazily in getFilter and reused for every query.
         */
        private Filter filter;

        RecentsUserChatAdapter(List<EvtUserMinimal> data) {
            super(NetworkingActivity.this, 0, new ArrayList<EvtUserMinimal>());
            dataSource.addAll(data);
            filteredDataSource = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // The tag is the row itself, so a recycled row resolves back to convertView and the
            // child lookups below work on it.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.com_raltalix_simple_row_layout, parent, false);
                view.setTag(view);
            } else {
                view = (View) convertView.getTag();
            }

            final TextView descrizione = (TextView) view.findViewById(R.id.tvSimpleDescrizione);
            final TextView descrizione2 = (TextView) view.findViewById(R.id.tvSimpleDescrizione2);
            final ImageView imgIcon = (ImageView) view.findViewById(R.id.ivSimpleIcon);
            final TextAwesome faIcon = (TextAwesome) view.findViewById(R.id.ivFaIcon);
            final TextAwesome ivFrecciaLista = (TextAwesome) view.findViewById(R.id.ivFrecciaLista);

            // Background and text colors are reapplied on every bind, because recycled rows may
            // come from any position.
            view.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
            Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor(getDigiventsContext()));

            EvtUserMinimal partecipant = this.getItem(position);

            // A value is shown only when its profile field exists and is visible. A missing field
            // hides the value.
            EvtUserProfileField usernameField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
            EvtUserProfileField lastnameField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
            EvtUserProfileField firstnameField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
            EvtUserProfileField companyField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
            EvtUserProfileField roleField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

            String cognome = "";
            String nome;
            String nomeCognome = "";
            if (lastnameField != null && lastnameField.isVisible())
                cognome = partecipant.getCognome();

            if (firstnameField != null && firstnameField.isVisible())
                nome = partecipant.getNome();
            else
                nome = "";

            // With first name "Anna" visible and surname hidden this gives "Anna " (it is not
            // trimmed here). With both hidden it is " ", which trims to empty and falls back to
            // the username if visible, or otherwise to an empty line.
            nomeCognome = (nome + " " + cognome);
            if (nomeCognome.trim().isEmpty()) {
                if (usernameField != null && usernameField.isVisible())
                    nomeCognome = partecipant.getUser();
                else
                    nomeCognome = "";
            }
            descrizione.setText(nomeCognome);

            String azienda = "";
            if (companyField != null && companyField.isVisible())
                azienda = partecipant.getAzienda();

            String ruolo = "";
            if (roleField != null && roleField.isVisible())
                ruolo = partecipant.getRuolo();

            // Company "Alfa" with role "Buyer" gives "Alfa - Buyer". With just one of them it is
            // that value alone. With neither, the second line is hidden.
            String aziendaRuolo = "";
            if (!azienda.isEmpty() && !ruolo.isEmpty())
                aziendaRuolo = azienda + " - " + ruolo;
            else if (!azienda.isEmpty() && ruolo.isEmpty())
                aziendaRuolo = azienda;
            else if (azienda.isEmpty() && !ruolo.isEmpty())
                aziendaRuolo = ruolo;

            if (descrizione2 != null && !aziendaRuolo.isEmpty()) {
                descrizione2.setText(aziendaRuolo);
                descrizione2.setVisibility(View.VISIBLE);
            } else if (descrizione2 != null) {
                descrizione2.setVisibility(View.GONE);
            }

            // The placeholder icon is hidden before loading starts and shown again on failure,
            // cancellation or a missing URL.
            faIcon.setVisibility(View.GONE);
            imgIcon.setVisibility(View.VISIBLE);
            // The picture URL is used exactly as stored. Unlike the participants rows, no API base
            // URL is added.
            if (partecipant.getPictureUrl() != null && !partecipant.getPictureUrl().isEmpty()) {
                ImageLoader.getInstance().displayImage(partecipant.getPictureUrl(), imgIcon, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        faIcon.setText(R.string.fa_user);
                        faIcon.setVisibility(View.VISIBLE);
                        imgIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imgIcon.setImageBitmap(loadedImage);
                        imgIcon.setVisibility(View.VISIBLE);
                        faIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        faIcon.setText(R.string.fa_user);
                        faIcon.setVisibility(View.VISIBLE);
                        imgIcon.setVisibility(View.GONE);
                    }
                });
            } else {
                faIcon.setText(R.string.fa_user);
                faIcon.setVisibility(View.VISIBLE);
                imgIcon.setVisibility(View.GONE);
            }

            // The counter is asked for messages between this row's user and the signed-in user.
            // When the row is the signed-in user, 0 is passed as the sender instead.
            long idUtenteRicevente = partecipant.getId(); // idEvtUserReceiver
            long idUtenteMittente = getApplicationData().ID_USER(); // idEvtUserSender
            if (idUtenteRicevente == idUtenteMittente)
                idUtenteMittente = 0;

            // The row keeps one badge, in the arrow's tag, hidden until the count of the user the
            // row still shows arrives.
            if (ivFrecciaLista.getTag() == null)
                ivFrecciaLista.setTag(new BadgeView(NetworkingActivity.this, ivFrecciaLista));
            // One badge per row is kept in the arrow's tag. It is hidden on each bind, so a reused
            // row does not show the previous user's count.
            final BadgeView countBadge = (BadgeView) ivFrecciaLista.getTag();
            countBadge.hide();
            countBadge.setTag(partecipant);

            getDigiventsContext()
                    .getPushProvider()
                    .getChatMessagesPendingCountAsync(idUtenteRicevente, idUtenteMittente, new AsyncCallback<Integer>() {
                        @Override
                        public void done(Integer counter) {

                            // The badge next to the row arrow shows only a positive count, and it
                            // is capped at "99+".
                            if (counter > 0 && countBadge.getTag() == partecipant) {

                                countBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                                if (counter > 99)
                                    countBadge.setText("99+");
                                else
                                    countBadge.setText("" + counter);
                                countBadge.setTextColor(Color.WHITE);
                                countBadge.show();
                            }
                        }
                    });


            return view;
        }

        @Override
        public int getCount() {
            // Count and items come from the filtered list, so the ListView shows only the current
            // matches.
            return filteredDataSource.size();
        }

        @Override
        public EvtUserMinimal getItem(int index) {
            return filteredDataSource.get(index);
        }

        @Override
        public Filter getFilter() {
            // One filter per adapter, so a newer query cancels an older one still pending.
            if (filter == null) filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // results.values is null when the constraint was null, which leaves the list
                    // empty after the clears below.
                    List<EvtUserMinimal> result = (List<EvtUserMinimal>) results.values;

                    // Clears both the shown list and the empty base list before refilling, then
                    // notifies once, so the ListView redraws from the new matches.
                    filteredDataSource.clear();
                    clear();

                    if (result != null && result.size() > 0)
                        filteredDataSource.addAll(result);
                    notifyDataSetChanged();

                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();

                    if (constraint != null) {

                        List<EvtUserMinimal> dataSourceFiltered = new ArrayList<EvtUserMinimal>();

                        // An empty query returns dataSource itself, and publishResults copies it
                        // back, restoring all rows.
                        if (constraint.length() == 0) {
                            dataSourceFiltered = dataSource;
                        } else {

                            // Matching is a substring test of stripAccent of the full name,
                            // lowercased, against stripAccent of the query, lowercased. The query
                            // is not trimmed, so a trailing space must match too.
                            String constraintString = constraint.toString();
                            constraintString = (Utility.stripAccent(constraintString));

                            for (EvtUserMinimal partecipant : dataSource) {
                                if (Utility.stripAccent(partecipant.getFullName()).toLowerCase().contains(constraintString.toLowerCase())) {
                                    dataSourceFiltered.add(partecipant);
                                }
                            }
                        }
                        // Runs on the filter's worker thread. Only this result object is handed to
                        // publishResults on the UI thread.
                        results.count = dataSourceFiltered.size();
                        results.values = dataSourceFiltered;

                    }
                    return results;

                }
            };
            return filter;
        }
    }

    /**
     * Creates the recent chats page once. Later calls return at once, so listeners are attached
     * only the first time.
     */
    private void inflateViewRecentsChat() {
        if (viewRecentsChat != null)
            return;

        LayoutInflater inflater = LayoutInflater.from(this);
        viewRecentsChat = (LinearLayout) inflater.inflate(R.layout.layout_tab_chat_recenti, null);
        final EditText etSearch = ((EditText) viewRecentsChat.findViewById(R.id.etSearch));

        // Visibility here is set from the repository size at inflation time. setRecentChatsAdapter
        // sets it again on each rebind.
        if (EvtUserRecentChatsRepository.instance(getDigiventsContext()).getSize() <= 10) {
            etSearch.setVisibility(View.GONE);
        } else {
            etSearch.setVisibility(View.VISIBLE);
        }

        etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
        Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getDigiventsContext()));

        final ListView lv = (ListView) viewRecentsChat.findViewById(R.id.lv_chat_recenti);

        // Tapping a recent chat opens that chat directly, without the participant menu.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                EvtUserMinimal usr = (EvtUserMinimal) parent.getItemAtPosition(position);
                caseChat(usr.getId());
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Each keystroke runs the current adapter's filter, so a query typed before an
                    // adapter is set has no list to act on.
                    ArrayAdapter<EvtUserMinimal> adapter = ((ArrayAdapter<EvtUserMinimal>) lv.getAdapter());
                    Filter filter = adapter.getFilter();
                    filter.filter(s);
                } catch (Throwable t) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

    }

    /**
     * Creates the participants page once. The search box visibility is set later by
     * setUsersAdapter, once the filtered user count is known.
     */
    private void inflateViewParticipants() {
        if (viewParticipants != null)
            return;

        LayoutInflater inflater = LayoutInflater.from(this);

        viewParticipants = (LinearLayout) inflater.inflate(R.layout.layout_tab_partecipanti, null);
        final EditText etSearch = ((EditText) viewParticipants.findViewById(R.id.etSearch));
        etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
        Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getDigiventsContext()));

        final ListView lv = (ListView) viewParticipants.findViewById(R.id.lv_participants);

        // Users with chat get the profile-or-chat menu, and others open their profile directly.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                EvtUserMinimal partecipant = (EvtUserMinimal) parent.getItemAtPosition(position);
                if (partecipant.isChat()) {
                    showMenu(view, partecipant.getId());
                } else {
                    viewUserProfile(partecipant.getId(), false);
                }
            }
        });

        // Filters whatever ParticipantsAdapter is currently set, so a rebind starts a new filter
        // from its own full list.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    ArrayAdapter<EvtUserMinimal> adapter = ((ArrayAdapter<EvtUserMinimal>) lv.getAdapter());
                    Filter filter = adapter.getFilter();
                    filter.filter(s);
                } catch (Throwable t) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

    }

    /**
     * Searchable participant rows. MyContactListAdapter reuses it with another layout, so getView
     * must work with both layouts.
     */
    class ParticipantsAdapter extends ArrayAdapter<EvtUserMinimal> {
        /**
         * Full copy searched by the filter. The filter never modifies it.
         */
        private List<EvtUserMinimal> dataSource = new ArrayList<>();
        private List<EvtUserMinimal> filteredDataSource;
        private Filter filter;

        ParticipantsAdapter(List<EvtUserMinimal> data) {
            // Unlike the recent chats adapter, the base ArrayAdapter gets the passed list, and the
            // shown rows are a separate copy.
            super(NetworkingActivity.this, 0, data);
            dataSource.addAll(data);
            filteredDataSource = new ArrayList<>();
            filteredDataSource.addAll(data);
        }

        /**
         * Hook for subclasses. The returned layout must contain the same view ids that getView
         * looks up.
         */
        protected int getLayoutResId() {
            return R.layout.com_raltalix_simple_tworow_layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = getLayoutInflater().inflate(getLayoutResId(), parent, false);
                view.setTag(view);
            } else {
                view = (View) convertView.getTag();
            }

            final TextView descrizione = (TextView) view.findViewById(R.id.tvSimpleDescrizione);
            final TextView descrizione2 = (TextView) view.findViewById(R.id.tvSimpleDescrizione2);
            final ImageView imgIcon = (ImageView) view.findViewById(R.id.ivSimpleIcon);
            final TextAwesome faIcon = (TextAwesome) view.findViewById(R.id.ivFaIcon);

            view.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
            Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor(getDigiventsContext()));

            // Reads from filteredDataSource through the getItem override below.
            EvtUserMinimal partecipant = this.getItem(position);

            EvtUserProfileField usernameField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
            EvtUserProfileField lastnameField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
            EvtUserProfileField firstnameField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
            EvtUserProfileField companyField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
            EvtUserProfileField roleField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

            String cognome = "";
            if (lastnameField != null && lastnameField.isVisible())
                cognome = partecipant.getCognome();

            String nome;
            if (firstnameField != null && firstnameField.isVisible())
                nome = partecipant.getNome();
            else
                nome = "";

            // The name is built as in the recent chats rows, but trimmed when set, so "Anna "
            // shows as "Anna".
            String nomeCognome = (nome + " " + cognome);
            if (nomeCognome.trim().isEmpty()) {
                if (usernameField != null && usernameField.isVisible())
                    nomeCognome = partecipant.getUser();
                else
                    nomeCognome = "";
            }
            descrizione.setText(nomeCognome.trim());

            String azienda = "";
            if (companyField != null && companyField.isVisible()) {
                azienda = partecipant.getAzienda();
            }

            String ruolo = "";
            if (roleField != null && roleField.isVisible()) {
                ruolo = partecipant.getRuolo();
            }

            String aziendaRuolo = "";
            if (!azienda.isEmpty() && !ruolo.isEmpty()) {
                aziendaRuolo = azienda + " - " + ruolo;
            } else if (!azienda.isEmpty() && ruolo.isEmpty()) {
                aziendaRuolo = azienda;
            } else if (azienda.isEmpty() && !ruolo.isEmpty()) {
                aziendaRuolo = ruolo;
            }

            // event 914 also shows the participant tag
            if (idEvento == 914 && !partecipant.getTag().isEmpty())
                aziendaRuolo += (aziendaRuolo.isEmpty() ? "" : " - ") + partecipant.getTag();

            // When no name is shown but company or role is, that text moves to the first line and
            // the second line is hidden.
            if (!aziendaRuolo.isEmpty()) {
                if (nomeCognome.isEmpty()) {
                    descrizione.setText(aziendaRuolo);
                    if (descrizione2 != null)
                        descrizione2.setVisibility(View.GONE);
                } else {
                    if (descrizione2 != null && !aziendaRuolo.isEmpty()) {
                        descrizione2.setText(aziendaRuolo);
                        descrizione2.setVisibility(View.VISIBLE);
                    } else if (descrizione2 != null) {
                        descrizione2.setVisibility(View.GONE);
                    }
                }
            } else if (descrizione2 != null) {
                descrizione2.setVisibility(View.GONE);
            }

            String picture = partecipant.getPictureUrl();

            if (picture != null && !picture.isEmpty()) {

                if (!picture.startsWith("https"))
                    picture = ApplicationData_V2.DIGIVENTS_API_URL + picture;

                ImageLoader.getInstance().displayImage(picture, imgIcon, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        imgIcon.setVisibility(View.GONE);
                        faIcon.setText(R.string.fa_user);
                        faIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imgIcon.setImageBitmap(loadedImage);
                        imgIcon.setVisibility(View.VISIBLE);
                        faIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        imgIcon.setVisibility(View.GONE);
                        faIcon.setText(R.string.fa_user);
                        faIcon.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // Without a picture, the icon view is shown with whatever text it already has,
                // since none is set on this branch.
                imgIcon.setVisibility(View.GONE);
                faIcon.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public int getCount() {
            return filteredDataSource.size();
        }

        @Override
        public EvtUserMinimal getItem(int index) {
            return filteredDataSource.get(index);
        }

        /**
         * Built once and reused. It matches on more fields than the recent chats filter.
         */
        @Override
        public Filter getFilter() {
            // One filter per adapter, so a newer query cancels an older one still pending.
            if (filter == null) filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // A null constraint yields null values, so the list empties, as in the recent
                    // chats filter.
                    List<EvtUserMinimal> result = (List<EvtUserMinimal>) results.values;

                    filteredDataSource.clear();
                    clear();

                    if (result != null && result.size() > 0)
                        filteredDataSource.addAll(result);
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();

                    if (constraint != null) {

                        List<EvtUserMinimal> dataSourceFiltered = new ArrayList<>();

                        // An empty query puts the full list back through publishResults.
                        if (constraint.length() == 0) {
                            dataSourceFiltered = dataSource;
                        } else {
                            // The query is accent-stripped and lowercased once. Company, email,
                            // role and tag are compared only lowercased, without stripAccent.
                            String constraintString = (Utility.stripAccent(constraint.toString()).toLowerCase());

                            // A row matches on name, company, email or role, and for event 914
                            // also on its tag. A query found only in the email still keeps the
                            // row.
                            for (EvtUserMinimal partecipant : dataSource) {
                                if (Utility.stripAccent(partecipant.getFullName()).toLowerCase().contains(constraintString) ||
                                        partecipant.getAzienda().toLowerCase().contains(constraintString) ||
                                        partecipant.getEmail().toLowerCase().contains(constraintString) ||
                                        partecipant.getRuolo().toLowerCase().contains(constraintString) ||
                                        (idEvento == 914 && partecipant.getTag().toLowerCase().contains(constraintString))) {
                                    dataSourceFiltered.add(partecipant);
                                }

                            }
                        }
                        results.count = dataSourceFiltered.size();
                        results.values = dataSourceFiltered;
                    }
                    return results;
                }
            };
            return filter;
        }
    }

    /**
     * Creates the contacts page once, with its search box, a themed new-contact button and the row
     * click handling.
     */
    private void inflateViewMyContacts() {
        if (viewMyContacts != null)
            return;

        DatabaseHelper dbhScambioBiglietti = getDigiventsContext().getDbHelper();

        LayoutInflater inflater = LayoutInflater.from(this);
        viewMyContacts = (LinearLayout) inflater.inflate(R.layout.layout_tab_my_contacts, null);
        final EditText etSearch = ((EditText) viewMyContacts.findViewById(R.id.etSearch));

        // The first visibility comes from the number of stored card exchanges.
        // setMyContactsAdapter later resets it from the list size it binds.
        if (dbhScambioBiglietti.getCount(ScambioBiglietti.class) <= 10) {
            etSearch.setVisibility(View.GONE);
        } else {
            etSearch.setVisibility(View.VISIBLE);
        }

        etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext()));
        Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getDigiventsContext()));

        ViewGroup btnNuovo = (ViewGroup) viewMyContacts.findViewById(R.id.btn_nuovo);

        final ListView listMyContacts = (ListView) viewMyContacts.findViewById(R.id.lv_my_contacts);
        // Filters through MyContactListAdapter, which inherits the participants filter.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    ArrayAdapter<EvtUserMinimal> adapter = ((ArrayAdapter<EvtUserMinimal>) listMyContacts.getAdapter());
                    Filter filter = adapter.getFilter();
                    filter.filter(s);
                } catch (Throwable t) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        Drawable drawableBtnNuovo = ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext());
        // On versions before M the older background setter is used for the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnNuovo.setBackground(drawableBtnNuovo);
        } else {
            btnNuovo.setBackgroundDrawable(drawableBtnNuovo);
        }
        Utility.setViewGroupTextColor(btnNuovo, ThemeSettings.Buttons.textColor(getDigiventsContext()));

        // Same as the participants rows: users with chat get the menu, and others open their
        // profile.
        listMyContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                EvtUserMinimal partecipant = (EvtUserMinimal) parent.getItemAtPosition(position);
                if (partecipant.isChat()) {
                    showMenu(view, partecipant.getId());
                } else {
                    viewUserProfile(partecipant.getId(), false);
                }
            }
        });
    }

    /**
     * Contact rows whose layout root is a SwipeLayout. Pulling a row out reveals a delete button
     * that removes the contact on the server, then locally, then reloads the list.
     */
    private class MyContactListAdapter extends ParticipantsAdapter {
        MyContactListAdapter(List<EvtUserMinimal> data) {
            super(data);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.layout_list_view_item_mycontacts;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The parent binds the text and picture first, so this method only adds swipe and
            // delete handling.
            final View view = super.getView(position, convertView, parent);
            // The cast requires layout_list_view_item_mycontacts to have a SwipeLayout root.
            // PullOut slides the hidden delete area in with the row.
            final SwipeLayout swipeView = (SwipeLayout) view;
            swipeView.setShowMode(SwipeLayout.ShowMode.PullOut);
            // A recycled row already has its listener.
            if (convertView == null) swipeView.addSwipeListener(new SwipeLayout.SwipeListener() {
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

            // The inner listeners need this adapter's getItem, so a named reference is captured.
            final MyContactListAdapter self = this;

            View btnDelete = view.findViewById(R.id.btn_delete);

            // A new listener replaces the old one on each bind, so a recycled row deletes the
            // contact now bound at its position.
            btnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.delete_contact_confirm)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The request body carries the event id, the signed-in user
                                    // and the contact's user id, under the keys the delete call
                                    // reads.
                                    LinkedTreeMap<String, Object> postData = new LinkedTreeMap<String, Object>();
                                    postData.put("ID_E", getApplicationData().ID_EVENTO());
                                    postData.put("ID_UR", getApplicationData().ID_USER());
                                    postData.put("ID_UO", self.getItem(position).getId());

                                    // Read on the UI thread and passed to the task as its first
                                    // argument, with the body as the second.
                                    final String authCookie = Utility.loadUserPreference(NetworkingActivity.this, "AUTH_COOKIE");

                                    new AsyncTask<Object, Void, Object>() {
                                        private ProgressDialog progressDialog;

                                        @Override
                                        protected void onPreExecute() {
                                            progressDialog = ProgressDialog.show(NetworkingActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                                        }

                                        @Override
                                        protected Object doInBackground(Object... args) {
                                            try {
                                                // Without network the delete request is never
                                                // sent and the bookmark is kept.
                                                if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                                                    throw new Exception(getString(R.string.download_error));
                                                }
                                                // The request is made inside doInBackground, so it
                                                // runs off the UI thread.
                                                ServiceResponse response = (ServiceResponse) ServiceFactory.getService()
                                                        .deleteContact((String) args[0], (LinkedTreeMap) args[1]).execute().body();
                                                // A non-empty error from the server becomes an
                                                // exception, so the local bookmark and card are
                                                // kept.
                                                if (response.error != null && !response.error.isEmpty())
                                                    throw new Exception(response.error);

                                                // remove the bookmark of the contact, once the
                                                // server has deleted it
                                                EvtUserBookmarkService.setBookmark(
                                                        getDigiventsContext(),
                                                        EvtUserBookmarkType.Oggetto,
                                                        "" + self.getItem(position).getId(),
                                                        false,
                                                        null);

                                                // Removes the stored card exchange whose
                                                // IdUtenteLetto is the deleted contact. A missing
                                                // card is simply skipped.
                                                Map<String, Object> filter = new HashMap<>();
                                                filter.put("IdUtenteLetto", self.getItem(position).getId());
                                                ScambioBiglietti card = getDigiventsContext().getDbHelper().findFirst(ScambioBiglietti.class, filter);
                                                if (card != null)
                                                    getDigiventsContext().getDbHelper().delete(card);

                                                // Any result that is not an exception, null
                                                // included, counts as success in onPostExecute.
                                                return response.result;
                                            } catch (Exception error) {
                                                return error;
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(Object result) {
                                            // The row closes in both cases. On success a toast
                                            // is shown and the list reloaded; a failure shows its
                                            // message.
                                            progressDialog.dismiss();
                                            swipeView.close();
                                            if (!(result instanceof Exception)) {
                                                Utility.showToast(NetworkingActivity.this, R.string.contact_deleted);
                                                setMyContactsAdapter();
                                            } else
                                                Utility.traceAndNotifyError(getDigiventsContext(), (Exception) result, true);
                                        }
                                    }.execute(authCookie, postData);
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Cancelling closes the row again, so the delete button is not
                                // left showing.
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    swipeView.close();
                                }
                            });
                    builder.create().show();
                }
            });

            // The delete icon is made white.
            TextAwesome tvDelete = (TextAwesome) view.findViewById(R.id.ta_ic_delete);
            tvDelete.setTextColor(Color.WHITE);
            return view;
        }
    }

    /**
     * Opens the card exchange screen for adding a contact. The list is rebound from onStart when
     * this screen is visible again.
     */
    public void doNewContact(View view) {
        startActivity(new Intent(this, ScambioBigliettinoActivity.class));
    }
}
