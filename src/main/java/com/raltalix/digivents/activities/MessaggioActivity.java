/*
 * Fills three text views from intent extras: the subject as plain text, the body rendered from
 * HTML, and the optional EXTRA_DATA line, whose view is hidden when that extra is absent.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.raltalix.digivents.R;

/**
 * Shows a message: its subject, body and, when given, the EXTRA_DATA text (place and times).
 */
public class MessaggioActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_messaggio);
        ((TextView) findViewById(R.id.tvSubject)).setText(getIntent().getStringExtra("subject"));
        String body = getIntent().getStringExtra("body");
        ((TextView) findViewById(R.id.tvBody)).setText(body == null ? null : Html.fromHtml(body));
        String extra = getIntent().getStringExtra("EXTRA_DATA");
        TextView tvExtra = findViewById(R.id.tvExtraData);
        if (extra == null) tvExtra.setVisibility(View.GONE);
        else tvExtra.setText(extra);
    }
}
