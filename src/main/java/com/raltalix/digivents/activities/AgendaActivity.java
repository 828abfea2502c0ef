/*
 * Looks up the appointment in the session's agenda and fills three text views, hiding any whose
 * HTML is blank.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.Appuntamento;

/** Shows the agenda appointment given by the "IdAppuntamento" extra: title, text and detail (HTML). */
public class AgendaActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_agenda_detail);
        // A missing extra reads as 0. An id not found in the agenda closes the screen before any
        // view is filled.
        Appuntamento app = getApplicationData().findAppuntamentoInAgenda(getIntent().getLongExtra("IdAppuntamento", 0));
        if (app == null) {
            finish();
            return;
        }
        show(R.id.tvAgendaTitolo, app.getTitolo());
        show(R.id.tvAgendaTesto, app.getTesto());
        show(R.id.tvAgendaDettaglio, app.getDettaglio());
    }

    /**
     * The HTML is flattened to plain text, so links and styling are lost; for example, "<b>Hall
     * A</b>" shows as "Hall A".
     */
    private void show(int id, String html) {
        TextView view = findViewById(id);
        if (html == null || html.trim().isEmpty())
            view.setVisibility(View.GONE);
        else
            view.setText(Html.fromHtml(html).toString().trim());
    }
}
