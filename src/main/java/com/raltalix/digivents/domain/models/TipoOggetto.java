/*
 * Read-only object type record: two ids, a sort order, a name, a base type name, a rating flag and
 * the objects of that type.
 */
package com.raltalix.digivents.domain.models;

import java.util.List;
import java.util.Map;

public class TipoOggetto {
    private long Id;
    private long IdTipoOggetto;
    private long Ordine;
    private String NomeTipoOggetto;
    private String TipoBaseTipoOggetto;
    private boolean Rating;
    /**
     * Each object is an untyped key-value map, so callers cast its values themselves; the list is
     * null when never set.
     */
    private List<Map<String, Object>> Oggetti;

    public TipoOggetto() {
    }

    public long getId() { return Id; }
    public long getIdTipoOggetto() { return IdTipoOggetto; }
    public long getOrdine() { return Ordine; }
    public String getNomeTipoOggetto() { return NomeTipoOggetto; }
    public String getTipoBaseTipoOggetto() { return TipoBaseTipoOggetto; }
    public boolean isRating() { return Rating; }
    public List<Map<String, Object>> getOggetti() { return Oggetti; }
}
