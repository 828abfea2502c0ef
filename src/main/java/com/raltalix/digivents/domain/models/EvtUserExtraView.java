/*
 * One extra profile value with labels keyed by language, plus flags telling whether the value can
 * be edited and whether it is required.
 */
package com.raltalix.digivents.domain.models;

import java.util.Map;

public class EvtUserExtraView {
    private long Id;
    private Map<String, String> Label;
    private String Value;
    private boolean Editable;
    private boolean Required;

    public EvtUserExtraView() {
    }

    public long getId() { return Id; }
    public String getValue() { return Value; }
    public void setValue(String value) { Value = value; }
    public boolean canEdit() { return Editable; }
    public boolean isRequired() { return Required; }

    /**
     * Returns the label for the given language key. When that key is missing or maps to null, it
     * falls back to whichever value the map's iterator yields first, and it returns null only when
     * the map is null or empty.
     */
    public String getLabel(String lingua) {
        if (Label == null || Label.isEmpty()) return null;
        String label = Label.get(lingua);
        return label != null ? label : Label.values().iterator().next();
    }
}
