/*
 * Downloads the back end's event list on a worker thread and shows the event names. A tap logs
 * out, stores the chosen event id and restarts the app at SplashActivity in a cleared task. The
 * names list and eventi share the same order, so the tapped position picks the event.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.services.EvtUserService;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The event choice: lists the back end's events; picking one logs out, makes it the current
 * event and restarts the app at SplashActivity for it.
 */
public class OptionsActivity extends DeaActivity {

    /**
     * Opens the event choice in a new task, apart from the screen that asks for it.
     */
    public static void cambiaEvento(Activity activity) {
        // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK
        // drops the task's earlier screens.
        activity.getApplicationContext().startActivity(new Intent(activity, OptionsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_list);
        ((TextView) findViewById(R.id.tvTitoloList)).setText(R.string.change_event);
        new Thread(() -> {
            try {
                // The path is appended directly, so DIGIVENTS_API_URL is expected to end with a
                // slash.
                List<Evento> eventi = Utility.GSON.fromJson(IoUtils.getJson(ApplicationData_V2.DIGIVENTS_API_URL + "api/events", null),
                        new TypeToken<List<Evento>>() {}.getType());
                runOnUiThread(() -> showEventi(eventi));
            } catch (Exception e) {
                // On any download or parse failure the list stays empty.
                Utility.showToast(this, getString(R.string.download_error));
            }
        }).start();
    }

    private void showEventi(final List<Evento> eventi) {
        List<String> nomi = new ArrayList<>();
        for (Evento e : eventi) nomi.add(e.getDenominazione());
        ListView lv = findViewById(R.id.lvList);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomi));
        lv.setOnItemClickListener((parent, view, pos, id) -> {
            // Logout comes first. ID_EVENTO then also empties the loaded content, so
            // SplashActivity loads the new event's content.
            EvtUserService.logout(getDigiventsContext());
            getApplicationData().ID_EVENTO(eventi.get(pos).getId());
            startActivity(new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
    }
}
