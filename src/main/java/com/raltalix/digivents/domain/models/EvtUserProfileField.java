/*
 * One profile field, giving its CustomFieldKey and whether it is visible. ContentDownloader loads
 * the list through a plain DomainService, which uses the path api/EvtUserProfileField.
 */
package com.raltalix.digivents.domain.models;

public class EvtUserProfileField {
    public enum FieldKeys {
        DGV_PROFILEFIELD_USERNAME, DGV_PROFILEFIELD_LASTNAME, DGV_PROFILEFIELD_FIRSTNAME,
        DGV_PROFILEFIELD_COMPANY, DGV_PROFILEFIELD_ROLE
    }

    private long Id;
    private String evtUserProfileName;
    private String CustomFieldKey;
    private boolean Visible;

    public EvtUserProfileField() {
    }

    public String getCustomFieldKey() { return CustomFieldKey; }
    public boolean isVisible() { return Visible; }
}
