/*
 * Shows one conversation as plain-text rows in a list. A new message is posted first, then the
 * whole thread is read again. Network work runs on a new background thread on each call; rows are
 * built there, and only the adapter update and the clearing of the field go back to the UI thread.
 * The other person's name is looked up once from the local database in onCreate and used for every
 * row they sent.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.digivents.DigiventsDateUtils;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.domain.services.NetworkingApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversation with one user ("idUser") through the back end (api/chat/messages): the
 * messages, oldest first, and sending a new one.
 */
public class ChatActivity extends DeaActivity {
    private long idUser;
    private String otherName = "";
    private ArrayAdapter<String> adapter;
    private EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_old_chat);
        idUser = getIntent().getLongExtra("idUser", 0);
        try {
            // If the lookup fails or the user is unknown, the name stays empty, so their rows
            // start with an empty sender.
            EvtUserMinimal other = getDigiventsContext().getService(EvtUserMinimalService.class).findByIdInDb(idUser);
            if (other != null) otherName = other.getFullName();
        } catch (Exception ignore) {
            // the title stays empty
        }
        ((TextView) findViewById(R.id.tvTitoloList)).setText(otherName);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.lvMessages)).setAdapter(adapter);
        etMessage = findViewById(R.id.etMessage);
        findViewById(R.id.btnSend).setOnClickListener(v -> send());
        // Passing null loads the conversation without sending anything.
        load(null);
    }

    /**
     * Sends the message, when given, then reloads the conversation.
     */
    private void load(final String text) {
        // The query is built on the calling thread, read by the worker thread, and not changed
        // afterwards.
        Map<String, Object> query = new HashMap<>();
        query.put("idOther", idUser);
        // Each call starts its own thread, so network I/O stays off the UI thread.
        new Thread(() -> {
            try {
                if (text != null) {
                    Map<String, Object> message = new HashMap<>();
                    message.put("IdDestinatario", idUser);
                    message.put("Testo", text);
                    // The post runs before the read, so the new list includes the message just
                    // sent. If posting throws, no reload happens and the text stays in the field.
                    NetworkingApi.post(getDigiventsContext(), "chat/messages", message);
                }
                List<String> rows = new ArrayList<>();
                for (JsonElement e : NetworkingApi.get(getDigiventsContext(), "chat/messages", query).getAsJsonArray()) {
                    JsonObject m = e.getAsJsonObject();
                    Date date = Utility.GSON.fromJson(m.get("Data"), Date.class);
                    // A row belongs to the other user when its sender id equals idUser; any other
                    // sender is labelled as the current user.
                    String sender = m.get("IdMittente").getAsLong() == idUser ? otherName : getString(R.string.chat_me);
                    // Each row is the sender, " · ", the short date, a space, the time without
                    // seconds, a newline and then the message text.
                    rows.add(sender + " · " + DigiventsDateUtils.formatDate(this, date, false) + " " + DigiventsDateUtils.formatTime(this, date, false) + "\n" + m.get("Testo").getAsString());
                }
                // The field is cleared only after both the post and the reload succeed, and the
                // adapter's rows are replaced as a whole.
                runOnUiThread(() -> {
                    if (text != null) etMessage.setText("");
                    adapter.clear();
                    adapter.addAll(rows);
                });
            } catch (Exception e) {
                // Any failure, including a missing JSON field, shows its message as an alert;
                // showAlert moves to the main thread itself.
                Utility.showAlert(this, e.getMessage());
            }
        }).start();
    }

    private void send() {
        String text = etMessage.getText().toString().trim();
        // Blank or whitespace-only input sends nothing, and the trimmed text is what gets posted.
        if (!text.isEmpty()) load(text);
    }
}
