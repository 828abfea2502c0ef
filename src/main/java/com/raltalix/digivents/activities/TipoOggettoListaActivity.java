/*
 * Builds a tappable list of content types or objects for one function, or for a comma-separated
 * set of type ids passed in the intent. Either way each row is a map keyed by "id", "Descrizione"
 * and optionally "idModulo", "Ordine", "idList" and "img". The rows are sorted and bound to a
 * TypefacedSimpleAdapter. A tap resolves the row's "id" back to a TipoOggetto, records a
 * Statistica and hands off to HomeActivity to open it. Any exception while building the list is
 * reported with the download_error toast.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.ui.adapters.TypefacedSimpleAdapter;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TipoOggettoListaActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_list);

        try {

            // A missing extra yields 0, which selects the idList branch below instead of the
            // function branch.
            long idFunzione = getIntent().getLongExtra("IdFunzione", 0);

            final List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

            if (idFunzione > 0) {

                Funzione f = this.getApplicationData().findFunzione(idFunzione);

                TextView tv = (TextView) this.findViewById(R.id.tvTitoloList);
                tv.setText(f.getNome());

                // With exactly one type, its individual objects become the rows; otherwise each
                // type is one row.
                if (f.getTipiOggetto().size() == 1) {

                    for (Map<String, Object> oggetto : f.getTipiOggetto().get(0).getOggetti()) {

                        HashMap<String, Object> hm = new HashMap<String, Object>();

                        // Rows built here carry their type's id, which a tap opens with the row's
                        // idList, and no "idModulo" or "Ordine", so they sort by description and
                        // log with module id 0.
                        hm.put("id", f.getTipiOggetto().get(0).getIdTipoOggetto());

                        String titolo = (String) oggetto.get("Titolo");

                        // A blank or whitespace-only Titolo falls back to the Title field.
                        if (titolo != null && titolo.trim().length() > 0) {
                            hm.put("Descrizione", titolo);
                        } else {
                            hm.put("Descrizione", (String) oggetto.get("Title"));
                        }

                        hm.put("idList", (String) oggetto.get("idList"));

                        values.add(hm);
                    }

                } else {

                    for (TipoOggetto to : f.getTipiOggetto()) {

                        HashMap<String, Object> hm = new HashMap<String, Object>();

                        hm.put("id", to.getIdTipoOggetto());

                        hm.put("idModulo", to.getId());

                        hm.put("Descrizione", to.getNomeTipoOggetto());
                        hm.put("Ordine", to.getOrdine() );

                        // For list-based types the first object's idList, if there is an object, is
                        // copied onto the row.
                        if (to.getTipoBaseTipoOggetto().equals("Lista") && to.getOggetti() != null && !to.getOggetti().isEmpty())
                            hm.put("idList", to.getOggetti().get(0).get("idList"));

                        // With a single object, use its first image field as the row icon
                        if (null != to.getOggetti() && to.getOggetti().size() == 1)
                        {
                            String key;
                            Iterator it;
                            for (Map<String, Object> m : to.getOggetti()) {


                                it = m.keySet().iterator();
                                boolean stop = false;
                                while (it.hasNext() && !stop) {

                                    key = (String)it.next();

                                    if (key.contains("@@"))
                                        continue;

                                    // An image field is a plain key whose companions key@@type and
                                    // key@@preview both exist and whose type is "immagine" in any
                                    // case. For keys Foto, Foto@@type = Immagine and
                                    // Foto@@preview, the row's img is the value of Foto.
                                    if (m.containsKey(key + "@@type") && m.containsKey(key + "@@preview") && m.get(key + "@@type").toString().equalsIgnoreCase("immagine")) {
                                        hm.put("img", m.get(key));
                                        stop = true;
                                    }
                                }
                                // Stops after the first image found, so only one icon is taken.
                                if(stop)  break;

                            }
                        }
                        if (getApplicationData().ID_EVENTO() == 222) {
                            hm.put("color", 0xFFFFFFFF);
                        }

                        values.add(hm);
                    }
                }

            } else {

                String titolo = this.getIntent().getStringExtra("titolo");

                TextView tv = (TextView) this.findViewById(R.id.tvTitoloList);
                tv.setText(titolo);

                // Each entry must parse as a long; a non-numeric or empty entry throws and ends in
                // the outer catch's toast.
                String[] idTipiOggetto = this.getIntent().getStringExtra("idList").split(",");

                for (String s : idTipiOggetto) {

                    HashMap<String, Object> hm = new HashMap<String, Object>();

                    final long idTipoOggetto = Long.parseLong(s);

                    TipoOggetto to = this.getApplicationData().findTipoOggetto(idTipoOggetto);

                    // Ids with no matching type are skipped rather than shown as empty rows.
                    if (to == null) {
                        continue;
                    }

                    hm.put("id", to.getIdTipoOggetto());

                    hm.put("idModulo", to.getId());

                    hm.put("Descrizione", to.getNomeTipoOggetto());
                    hm.put("Ordine", to.getOrdine() );
                    values.add(hm);
                }

            }

            // Rows are ordered numerically by Ordine when both have it, else alphabetically by
            // Descrizione ignoring case. Ordine 2 against 5 returns -1, so 2 comes first. The cast
            // at 160 requires Ordine to be stored as a Long.
            Collections.sort(values, new Comparator<Map<String, Object>>() {

                @Override
                public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {

                    if (lhs.containsKey("Ordine") && rhs.containsKey("Ordine"))
                    {
                        long left   = (Long)lhs.get("Ordine");
                        long right  = (Long)rhs.get("Ordine");

                        if (left > right)
                            return 1;
                        if (left < right)
                            return -1;

                        return 0;
                    }

                    return lhs.get("Descrizione").toString().compareToIgnoreCase(rhs.get("Descrizione").toString());
                }
            });

            ListView lv = (ListView) this.findViewById(R.id.lvList);

            // Descrizione fills the text view and img the icon view; other row keys are not
            // displayed.
            String[] from = {"Descrizione", "img"};
            int[] to = {R.id.tvSimpleDescrizione, R.id.ivSimpleIcon};
            Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
            lv.setAdapter(new TypefacedSimpleAdapter(this, values,
                    R.layout.com_raltalix_simple_row_layout, from, to));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                    String idList = (String) ((Map<String, Object>) parent.getItemAtPosition(pos))
                            .get("idList");

                    long idTipoOggetto = (Long) ((Map<String, Object>) parent.getAdapter().getItem(
                            pos)).get("id");

                    long idModulo = 0;

                    // Rows from the single-type branch have no idModulo, leaving the statistic's
                    // module id at 0.
                    if (((Map<String, Object>) parent.getAdapter().getItem(pos)).containsKey("idModulo")) {
                        idModulo = (Long) ((Map<String, Object>) parent.getAdapter().getItem(
                                pos)).get("idModulo");
                    }

                    Statistica statistica = new Statistica(getDigiventsContext(),
                            idModulo,
                            StatsManager.StatsType.MODULO,
                            0,
                            StatsManager.StatsType.UNKNOWN);

                    // The row's id is looked up as a type id; a tap does nothing if no type
                    // matches.
                    TipoOggetto to = getApplicationData().findTipoOggetto(idTipoOggetto);

                    if (to == null) {
                        return;
                    }

                    Intent intent;

                    try {

                        intent = HomeActivity.createIntentForTO(TipoOggettoListaActivity.this, to);
                        // The row's own idList, if any, replaces the one of the type's first object.
                        if (idList != null && intent != null) intent.putExtra("idList", idList);

                        HomeActivity.avviaActivity(TipoOggettoListaActivity.this, statistica, to, intent);

                    }
                    catch (Exception e) {

                        e.printStackTrace();
                        Utility.showToast(TipoOggettoListaActivity.this, R.string.open_error);
                    }
                }
            });

        } catch (Exception ex) {

            ex.printStackTrace();

            Utility.showToast(this, this.getString(R.string.download_error));

        }

    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }
}
