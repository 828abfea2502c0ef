/*
 * Sends the entered user key to the ScambioBiglietti endpoint on a background thread and stores
 * the returned exchange locally. It then reports on the UI thread whether the contact was new or
 * already known. The key comes from the text field, which the USER_KEY extra can prefill.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.domain.services.NetworkingApi;
import com.raltalix.digivents.domain.services.ScambioBigliettiService;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * New contact: takes another attendee's user key, as read from their QR code (typed here, or given
 * as the USER_KEY extra), and records the card exchange on the back end and locally.
 */
public class ScambioBigliettinoActivity extends DeaActivity {
    private EditText etUserKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_scambio_bigliettino);
        etUserKey = findViewById(R.id.etUserKey);
        // A missing extra leaves the field empty.
        etUserKey.setText(getIntent().getStringExtra("USER_KEY"));
        findViewById(R.id.btnAdd).setOnClickListener(v -> add());
    }

    private void add() {
        final String userKey = etUserKey.getText().toString().trim();
        // Blank input is ignored without a message.
        if (userKey.isEmpty()) return;
        final ProgressDialog progress = Utility.showWaitDialog(this, false);
        new Thread(() -> {
            try {
                // A missing connection throws into the catch below, as do failures of the post or
                // of parsing.
                IoUtils.checkInternetConnection(this);
                Map<String, Object> body = new HashMap<>();
                body.put("UserKey", userKey);
                ScambioBiglietti sc = Utility.GSON.fromJson(NetworkingApi.post(getDigiventsContext(), "ScambioBiglietti", body), ScambioBiglietti.class);
                ScambioBigliettiService service = getDigiventsContext().getService(ScambioBigliettiService.class);
                // Checked before add, since after it the contact would always be found.
                boolean already = service.alreadyAddedInContactList(sc.getIdUtenteLetto());
                // The exchange is stored even when the contact was already known; only the message
                // differs.
                service.add(sc);
                runOnUiThread(() -> {
                    progress.dismiss();
                    // A known contact shows an alert and keeps the screen open; a new one shows a
                    // toast and closes it.
                    if (already) {
                        Utility.showAlert(this, R.string.contact_already_added);
                    } else {
                        Utility.showToast(this, R.string.contact_added);
                        finish();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(progress::dismiss);
                Utility.showAlert(this, e.getMessage());
            }
        }).start();
    }
}
