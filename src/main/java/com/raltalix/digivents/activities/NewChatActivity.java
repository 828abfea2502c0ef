/*
 * Shows one chat room as a paged message list and sends new messages to it. Pages are fetched on
 * worker threads by RoomMessageService, with page 0 holding the latest messages. Each older page
 * is put in front of the shared _messages list that ChatAdapter renders, and scrolling near the
 * top asks for the next page. Between onStart and onStop the activity is registered with the live
 * server, so messages arriving for this room are appended on the UI thread. The intent supplies
 * the room, sender and recipient keys, and _isLoading with _currentPage and _totalePages keeps
 * page loads one at a time and within range.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.DigiventsDateUtils;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.DigiventsLiveServer;
import com.raltalix.digivents.data.digichat.dto.RoomMessage;
import com.raltalix.digivents.data.digichat.services.RoomMessageService;
import com.raltalix.digivents.data.digichat.services.RoomService;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.ui.components.StatsManager;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NewChatActivity extends DeaActivity implements DigiventsLiveServer.NewMessageListener {

    /**
     * Intent actions the push handlers below compare against, ignoring case; any other action is
     * dropped.
     */
    public static final String ACTION_CHAT_MESSAGE_OPENED = "com.digivents.action.CHAT_MESSAGE_OPENED";
    public static final String ACTION_CHAT_MESSAGE_RECEIVED = "com.digivents.action.CHAT_MESSAGE_RECEIVED";
	
	private TextView tvTitolo;
    private ListView lvChat;
    /**
     * Stays null until the first page arrives and buildList runs.
     */
    private ChatAdapter _chatAdapter;
    /**
     * Zero-based; each increment goes one page further back in the history.
     */
    private int _currentPage;
    private LinearLayout layoutSend;
    private TextAwesome btnSend;
    private EditText etMessage;
    private InputMethodManager inputMethodManager;
    private ViewGroup llMain;
    private Object sync = new Object();

    /**
     * ChatAdapter is built over this same list, so every change here must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private List<RoomMessage> _messages;

    /**
     * Set only from the page-0 response; it keeps onScroll from asking past the last page.
     */
    private int _totalePages;
    /**
     * True from the start of loadChats until its result, or its failure, is applied on the UI
     * thread.
     */
    private boolean _isLoading;
    private String _roomKey;
    /**
     * From IS_NEW_ROOM; when true, send asks RoomService to get or create the room before sending
     * each message.
     */
    private boolean _isNew;
    /**
     * The current user's key; ChatAdapter compares each message's sender with it to choose the
     * sent or received bubble.
     */
    private String _senderKey;
    private long _idRecipient;
    /**
     * Used only together with _senderKey, to get or create the room when it is new.
     */
    private String _recipientKey;
    private String _chatTitle;

    @Override
    protected void onPushMessageReceived(Context context, Intent intent) {
        if (!intent.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_RECEIVED)) {
            return;
        }

        // Only the received-message action gets here; the notification named by the notificationId
        // extra is deleted, and without that extra nothing happens.
        if (intent.hasExtra("notificationId")) {
            int id = intent.getIntExtra("notificationId", 0);
            Utility.deleteNotification(getDigiventsContext(), id);
        }
    }

    @Override
    protected void onPushMessageOpened(Context context, Intent intent) {
        if (!intent.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_OPENED)) {
            return;
        }

        // Opening a chat notification drops the loaded pages and reloads from page 0.
        refreshChat();
    }




    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_chat);
        this.tvTitolo =  findViewById(R.id.tvTitoloList);
		this.lvChat = findViewById(R.id.lvChat);
        this.layoutSend = findViewById(R.id.layout_send);
        this.etMessage = findViewById(R.id.etMessage);
        this.llMain = findViewById(R.id.llMain);

        // A missing ROOM_KEY makes the first loadChats finish the activity; ID_RECIPIENT is -1
        // when absent.
        this._roomKey = getIntent().getStringExtra("ROOM_KEY");
        this._isNew = getIntent().getBooleanExtra("IS_NEW_ROOM", false);
        this._senderKey = getIntent().getStringExtra("SENDER_KEY");
        this._idRecipient = getIntent().getLongExtra("ID_RECIPIENT", -1);
        this._recipientKey = getIntent().getStringExtra("RECIPIENT_KEY");
        this._chatTitle = getIntent().getStringExtra("CHAT_TITLE");

        this.tvTitolo.setText(_chatTitle);
        this._messages = new ArrayList<>();
        this._currentPage = 0;

        // Only event 548 keeps the layout's own background; every other event gets plain white.
        if(getDigiventsContext().getApplicationData().ID_EVENTO() != 548)
            llMain.setBackground(new ColorDrawable(Color.WHITE));

        View profileButton = this.findViewById(R.id.button_profile);
        profileButton.setVisibility(View.VISIBLE);
        // Opens the recipient's profile with its id in the idm extra, the same as profile(View).
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewProfileIntent = new Intent(NewChatActivity.this, ViewProfileActivity.class);
                viewProfileIntent.putExtra("idm", _idRecipient);
                startActivity(viewProfileIntent);
            }
        });

        setLayoutSend();

        lvChat.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState = SCROLL_STATE_IDLE;
            private int previousVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount,
                                 final int totalItemCount) {
                // While a page is in flight, further scroll events are ignored, so fast scrolling
                // cannot ask for the same page twice.
                if (_isLoading)
                    return;

                // Within six rows of the top (rows 0 to 5) the next older page is asked for if one
                // remains: with _totalePages 3 and _currentPage 1, page 2 loads; at page 2 nothing
                // more happens.
                if (firstVisibleItem <= 5) {
                    if(_currentPage + 1 < _totalePages) {
                        _currentPage++;
                        // The row selected afterwards is firstVisibleItem plus the rows the page
                        // added. For example row 3 becomes row 28 after 25 rows, or row 8 after
                        // a last page of 5, which keeps the same message in view.
                        loadChats(firstVisibleItem);
                        previousVisibleItem = firstVisibleItem;
                    }
                }
            }
        });



	}

	@Override
	public void onBackPressed() {
		
		// Without OPEN_HOME_ON_BACK, back behaves as usual; with it, the app goes to a home screen
		// instead of the previous activity.
		if (!this.getIntent().hasExtra("OPEN_HOME_ON_BACK")) {
			super.onBackPressed();
			return;
		}

		List<Funzione> funzioni = getApplicationData().findFunzioniHome();
		// With zero or several home functions, HomeActivity opens on a fresh task that replaces
		// the current one.
		if (funzioni.size() != 1) {
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			return;
		}

		Funzione f = funzioni.get(0);
		TipoOggetto tipoOggetto = null;
		Statistica statistica;
		Intent i;
		// A function with exactly one object type opens that type directly and logs the statistic
		// against its first object's Id. The Id stays 0 if there is no object or the Id is not a
		// Long. Otherwise the function's type list opens and the statistic uses the function id.
		if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1) {
			tipoOggetto = f.getTipiOggetto().get(0);
			i = DeaActivity.createIntentForTO(this, tipoOggetto);
			Long idoggetto = 0L;
			try {
				idoggetto = (Long) tipoOggetto.getOggetti().get(0).get("Id");
			} catch (Exception ignored) {
			}
			statistica = new Statistica((Digivents) getApplicationContext(), idoggetto, StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME); 
			
		} else {
			statistica = new Statistica((Digivents) getApplicationContext(), f.getId(), StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);
			i = new Intent(this, TipoOggettoListaActivity.class);
			i.putExtra("IdFunzione", f.getId());
		}
		
		avviaActivity(this, statistica, tipoOggetto, i);
	}

    @Override
    protected void onActionBarBuildComplete(ViewGroup actionbarGroup) {
        super.onActionBarBuildComplete(actionbarGroup);

        Intent i = getIntent();

        // HIDE_MENU_BUTTON hides the action bar's menu button; the header image is hidden whenever
        // the action bar container exists.
        if (i.getBooleanExtra("HIDE_MENU_BUTTON", false)) {
            View view = actionbarGroup
                    .findViewById(R.id.menu_button);
            view.setVisibility(View.GONE);
        }

        ViewGroup actionbarContainer = findViewById(R.id.actionbar_container);
		if (actionbarContainer != null) {
			View logoImage = actionbarContainer.findViewById(R.id.header_image);
            logoImage.setVisibility(View.GONE);
        }
	}

    private void setLayoutSend() {
        // Besides theming, this fetches inputMethodManager and btnSend, which addMessage uses, so
        // it must run in onCreate before any message can arrive.
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        btnSend = findViewById(R.id.btnSend);

        Drawable bg = ThemeSettings.Chat.getLayoutSendBackgroundDrawable(getDigiventsContext());
        layoutSend.setBackground(bg);

        btnSend.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));

        bg = ThemeSettings.Chat.getEditTextBackgroundDrawable(getDigiventsContext());
        etMessage.setBackground(bg);
        etMessage.setTextColor(ThemeSettings.Chat.textColor());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start rebuilds from page 0, so on returning to the activity the older pages already
        // loaded are dropped and the latest messages show.
        this._currentPage = 0;
        this._messages.clear();
        loadChats(0);

        // Live messages are received only between here and onStop, which unregisters before the
        // superclass call.
        getDigiventsContext().getDigiventsLiveServer().registerNewMessageListener(this);

    }

    @Override
    protected void onStop() {
        getDigiventsContext().getDigiventsLiveServer().unregisterNewMessageListener(this);
        super.onStop();
    }

    @Override
    public void onNewMessage(RoomMessage message) {
        // addMessage changes the list and views, so it is posted to the UI thread.
        runOnUiThread (() -> {
            addMessage(message);
        });
    }



    /**
     * position is the first visible row when an older page is asked for; the row that shows the
     * same message is selected after the page is put in front. It is ignored for page 0, which
     * scrolls to the newest message.
     */
    private void loadChats(final int position) {
        // Without a room key nothing can be shown, so the activity closes and no request is made.
        if(_roomKey == null || _roomKey.isEmpty()) {
            finish();
            return;
        }

        final ProgressDialog dialog = Utility.showWaitDialog(this, true);
        _isLoading = true;

        new Thread(() -> {
            // The network call runs off the UI thread; a null result counts as a failure.
            RoomMessageService.GetMessagesModel messagesModel = new RoomMessageService(getDigiventsContext())
                    .getMessages(_roomKey, _currentPage);

            dialog.dismiss();

            if (messagesModel != null) {
                // Each page holds older messages than those already shown, so it goes at index 0.
                // The adapter reads the list on the UI thread, so it is changed there too.
                runOnUiThread(() -> _messages.addAll(0, messagesModel.data.list));

                if (_currentPage == 0) {
                    _totalePages = messagesModel.data.paginationMeta.totalPages;

                    runOnUiThread (() -> {
                        // The first page creates the adapter; later pages reuse it and only notify
                        // it.
                        buildList();
                        _isLoading = false;
                    });

                } else {
                    runOnUiThread (() -> {
                        _chatAdapter.notifyDataSetChanged();
                        lvChat.setSelection(position + messagesModel.data.list.size());
                        _isLoading = false;
                    });
                }
            } else
                runOnUiThread(() -> {
                    // A failed page is asked for again on the next scroll.
                    if (_currentPage > 0)
                        _currentPage--;
                    _isLoading = false;
                });


        }).start();

    }

	/**
	 * Creates the adapter over _messages and jumps to the last row, the newest message; an empty
	 * list gets no selection.
	 */
	private void buildList() {
        _chatAdapter = new ChatAdapter(this, _senderKey, _messages);
		lvChat.setAdapter(_chatAdapter);
        if(!_messages.isEmpty())
            lvChat.setSelection(_messages.size() - 1);
	}

	/**
	 * layoutChat, textViewDate and textViewMessage point at either the sent or the received set of
	 * views in one inflated row, depending on the message's sender.
	 */
	static class ViewHolder {
		public View parent;
		public TextView textViewDate;
		public TextView textViewMessage;
		public LinearLayout layoutChat;
		
	}

	static class ChatAdapter extends ArrayAdapter<RoomMessage> {

        private String _senderKey;

		/**
		 * One holder per list position, created by getView on first use and reused for that
		 * position on later calls, whatever convertView is.
		 */
		private SparseArray<ViewHolder> mViews;
        private Digivents digiventsContext;
        private SimpleDateFormat dateParser;
        private SimpleDateFormat dateFormatter;


        ChatAdapter(Context context, String senderKey, List<RoomMessage>  messages) {
            super(context, 0, messages);
            this.digiventsContext = (Digivents) context.getApplicationContext();
            this._senderKey = senderKey;
            this.mViews = new SparseArray<>();
            // The pattern ends in Z, so the parser needs a numeric offset such as +0000;
            // setChatItem rewrites the server string into that form.
            this.dateParser = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ssZ");
        }

		/**
		 * An empty or missing dateUtc hides the date, and so does any failure while parsing or
		 * formatting it; the bubble and text are set after that either way.
		 */
		private void setChatItem(ViewHolder holder, GradientDrawable gd, RoomMessage msg){

			try {
                if(msg.dateUtc == null || msg.dateUtc.isEmpty()){
                    holder.textViewDate.setVisibility(View.GONE);
                } else {
                    // trasformo una stringa ISO8601 in una data UTC
                    String date = msg.dateUtc;
                    // A value shaped like yyyy-MM-ddTHH:mm:ss.fffZ keeps only what comes before
                    // the dot, and one like yyyy-MM-ddTHH:mm:ssZ loses the Z. Both then get +0000
                    // appended, so they are read as UTC.
                    if (date.contains(".")) {
                        String parts[] = date.split("\\.");
                        date = parts[0];
                    } else
                        date = date.replace("Z", "");

                    date = date + "+0000";

                    String formattedDate;
                    Date msgDate =  dateParser.parse(date);
                    // Messages later than Utility.truncDate of the current time show only a time;
                    // older ones show a date.
                    if (Utility.truncDate(new Date()).before(msgDate)){
                        formattedDate = DigiventsDateUtils.formatTime(getContext(), msgDate, true);
                    } else
                        formattedDate = DigiventsDateUtils.formatDate(getContext(), msgDate, true);

                    holder.textViewDate.setText(formattedDate);
                    holder.textViewDate.setVisibility(View.VISIBLE);

                    // Event 548 uses the default theme text color for dates; all others use the
                    // chat text color.
                    if(digiventsContext.getApplicationData().ID_EVENTO() == 548)
                        holder.textViewDate.setTextColor(ThemeSettings.textColorDefault(digiventsContext));
                    else
                        holder.textViewDate.setTextColor(ThemeSettings.Chat.textColor());
                }

            } catch (Exception ex) {
                holder.textViewDate.setVisibility(View.GONE);
			}

			holder.textViewMessage.setBackground(gd);
            if(digiventsContext.getApplicationData().ID_EVENTO() == 548)
                holder.textViewMessage.setTextColor(Color.WHITE);
            else
                holder.textViewMessage.setTextColor(ThemeSettings.Chat.textColor());
			holder.textViewMessage.setText(msg.data.text);
			holder.layoutChat.setVisibility(View.VISIBLE);

		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = mViews.get(position);
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.parent = LayoutInflater.from(getContext()).inflate(R.layout.com_raltalix_chat_row_layout, parent, false);
            }

            // A new rounded background is made per call; corners are 5 times the density, so on a
            // density of 3 the radius is 15 px.
            GradientDrawable gd = new GradientDrawable();
            final float density = Utility.getDensity((Activity) getContext());
            gd.setCornerRadius(5 * density);

            RoomMessage msg = getItem(position);

            int fillColor;
            // Both bubble layouts exist in each row; the one not used for this sender is hidden,
            // and the chosen one is made visible in setChatItem.
            if (msg.sender.userKey.equals(this._senderKey)) {
                viewHolder.layoutChat = viewHolder.parent.findViewById(R.id.layout_chat_sent);
                viewHolder.parent.findViewById(R.id.layout_chat_received).setVisibility(View.GONE);
                viewHolder.textViewDate = viewHolder.parent.findViewById(R.id.textview_date_time_sent);
                viewHolder.textViewMessage = viewHolder.parent.findViewById(R.id.textview_message_sent);
                if(digiventsContext.getApplicationData().ID_EVENTO() == 548)
                    fillColor = Color.parseColor("#003399");
                else
                    fillColor = ThemeSettings.Chat.sentItemsFillColor();
            } else {
                viewHolder.layoutChat = viewHolder.parent.findViewById(R.id.layout_chat_received);
                viewHolder.parent.findViewById(R.id.layout_chat_sent).setVisibility(View.GONE);
                viewHolder.textViewDate = viewHolder.parent.findViewById(R.id.textview_date_time_received);
                viewHolder.textViewMessage = viewHolder.parent.findViewById(R.id.textview_message_received);
                if(digiventsContext.getApplicationData().ID_EVENTO() == 548)
                    fillColor = Color.parseColor("#ffc000");
                else
                    fillColor = ThemeSettings.Chat.receivedItemsFillColor();
            }

            gd.setColor(fillColor);
            setChatItem(viewHolder, gd, msg);

            mViews.put(position, viewHolder);
            return viewHolder.parent;
        }


	}

	/**
	 * Opens the recipient's profile, the same as the action bar button set up in onCreate.
	 */
	public void profile(View view) {
		Intent viewProfileIntent = new Intent(this, ViewProfileActivity.class);
		viewProfileIntent.putExtra("idm", this._idRecipient);
		startActivity(viewProfileIntent);
	}


    public void send(View view) {
        final String text =  etMessage.getText().toString();
        // The input is cleared before sending; a failed send puts the text back and shows the error.
        etMessage.setText("");

        // Empty text sends nothing, though the input has already been cleared.
        if(!text.isEmpty()) {
            final ProgressDialog dialog = Utility.showWaitDialog(this, true);

            new Thread(() -> {
                try {
                    // If getOrCreateRoom throws, sendMessage is skipped and the alert shows that
                    // error.
                    if(_isNew) {
                        String eventCode = getApplicationData().evento().getCodice();
                        // se è una nuova chat la creo
                        new RoomService(getDigiventsContext()).getOrCreateRoom(eventCode, _senderKey, _recipientKey);
                    }

                    new RoomMessageService(getDigiventsContext()).sendMessage(_roomKey, text);
                    // On success only the wait dialog closes here; send itself does not change the
                    // list.
                    dialog.dismiss();

                } catch (Throwable th) {
                    th.printStackTrace();
                    dialog.dismiss();
                    runOnUiThread(() -> {
                        etMessage.setText(text);
                        Utility.showAlert(this, th.getMessage());
                    });
                }
            }).start();
        }
    }


    /**
     * Must run on the UI thread. A null message, or one of another room, is ignored. Otherwise it
     * appends, scrolls to the bottom, hides the keyboard and clears the input. Before page 0 has
     * loaded there is no adapter yet, and the list built then holds the message.
     */
    public void addMessage(RoomMessage message) {
        if (message != null && message.roomKey.equals(_roomKey)) {
            _messages.add(message);
            if (_chatAdapter != null)
                _chatAdapter.notifyDataSetChanged();
            lvChat.setSelection(_messages.size() - 1);
            // Uses the btnSend window token, which setLayoutSend fetched, to hide the keyboard.
            inputMethodManager.hideSoftInputFromWindow(btnSend.getWindowToken(), 0);
            etMessage.setText("");
        }
    }


	@Override
	public void onDestroy() {
        super.onDestroy();
	}

    /**
     * Same reset as onStart, without registering the live listener again.
     */
    private void refreshChat() {
        this._currentPage = 0;
        this._messages.clear();
        loadChats(0);
    }

}
