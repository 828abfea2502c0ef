/*
 * Builds the home list from the event's home functions and opens the one tapped, while keeping a
 * beacon manager for the event's active beacons in step with the screen's lifecycle. onCreate
 * reads the functions once into funzioni, and the list rows follow the same order, so a tapped
 * position maps straight back to its function. onStart creates the manager when it is first needed
 * and runs it in foreground mode. onStop switches it to background mode rather than stopping it,
 * and a granted beacon permission starts its service again.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.receivers.BackgroundBeaconDetected;
import com.raltalix.digivents.application.services.BeaconsManager;
import com.raltalix.digivents.domain.models.Beacon;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.ui.adapters.TypefacedSimpleAdapter;
import com.raltalix.digivents.ui.components.StatsManager;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen: the event's home functions. A function with one object type opens that type's
 * screen, any other its list of types.
 */
public class HomeActivity extends DeaActivity {

    /**
     * Same order and length as the adapter rows, so a list position indexes it directly.
     */
    private List<Funzione> funzioni;
    private BeaconsManager beaconsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_list);
        ((TextView) findViewById(R.id.tvTitoloList)).setText(getApplicationData().evento().getDenominazione());
        funzioni = getApplicationData().findFunzioniHome();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Funzione f : funzioni) {
            Map<String, Object> row = new HashMap<>();
            // The "Descrizione" key must match the from array given to the adapter below.
            row.put("Descrizione", f.getNome());
            rows.add(row);
        }
        ListView lv = findViewById(R.id.lvList);
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
        lv.setAdapter(new TypefacedSimpleAdapter(this, rows, R.layout.com_raltalix_simple_row_layout,
                new String[]{"Descrizione"}, new int[]{R.id.tvSimpleDescrizione}));
        // pos is the row index, which is also the function's index in funzioni.
        lv.setOnItemClickListener((parent, view, pos, id) -> apriFunzione(funzioni.get(pos)));
    }

    /**
     * With exactly one object type, the function opens that type's screen and the statistic
     * records the type's first object Id. With no types, several types or a null list, it opens
     * the type list for IdFunzione and records the function's own id, and tipoOggetto stays null.
     */
    private void apriFunzione(Funzione f) {
        TipoOggetto tipoOggetto = null;
        Statistica statistica;
        Intent i;
        if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1) {
            tipoOggetto = f.getTipiOggetto().get(0);
            i = createIntentForTO(this, tipoOggetto);
            Object idOggetto = tipoOggetto.getOggetti().isEmpty() ? null : tipoOggetto.getOggetti().get(0).get("Id");
            // Only a Long Id is recorded; an empty object list or an Id of any other type records
            // 0.
            statistica = new Statistica(getDigiventsContext(), idOggetto instanceof Long ? (Long) idOggetto : 0L,
                    StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);
        } else {
            statistica = new Statistica(getDigiventsContext(), f.getId(), StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);
            i = new Intent(this, TipoOggettoListaActivity.class);
            i.putExtra("IdFunzione", f.getId());
        }
        avviaActivity(this, statistica, tipoOggetto, i);
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        BeaconsManager.BeaconList beacons = new BeaconsManager.BeaconList();
        for (Beacon b : getApplicationData().getBeacons())
            if (b.isStato()) beacons.add(b.getUdid(), b.getMajor(), b.getMinor(), 0);
        // The manager is made at most once per activity instance. If no beacon with isStato true
        // exists at the first start, no manager is made and the steps below are skipped.
        if (beaconsManager == null && !beacons.isEmpty()) {
            beaconsManager = new BeaconsManager(this, beacons);
            beaconsManager.setOnBeaconDetected(BackgroundBeaconDetected.instance(this)::beaconDetected);
        }
        if (beaconsManager != null) {
            beaconsManager.startService(false);
            beaconsManager.setBackgroundMode(false);
        }
    }

    @Override
    protected void onStop() {
        if (beaconsManager != null) beaconsManager.setBackgroundMode(true);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the service only for the beacon request code, when the grant succeeded and a
        // manager already exists.
        if (requestCode == PermissionsUtils.REQUEST_CODE_FOR_PERMISSION_BEACON && beaconsManager != null
                && grantResults.length > 0 && PermissionsUtils.checkGrantResults(permissions, grantResults))
            beaconsManager.startService(false);
    }
}
