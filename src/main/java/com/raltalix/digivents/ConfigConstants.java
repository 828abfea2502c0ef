/*
 * Builds a set of public boolean flags from bool resources in its constructor. The fields are
 * plain and writable, so they keep whatever values they held when the instance was made.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's feature flags, read once from res/values/settings.xml.
 */
public class ConfigConstants {
    public boolean EVENTO_SINGOLO;
    public boolean DIGIVENTS_READY;
    public boolean IS_APP_ISTITUZIONALE;
    public boolean USE_PRIVACY_WEB;
    public boolean LOGIN_WITH_PASSWORD;
    public boolean CAN_SKIP_AUTHENTICATION;
    public boolean ASSIFIERA;
    public boolean LEAD_RETRIEVAL;
    public boolean NETWORKING;

    /**
     * Each field takes the bool resource of the same name, so the resource qualifiers of the given
     * context (locale, configuration) decide the values.
     */
    public ConfigConstants(Context context) {
        Resources r = context.getResources();
        EVENTO_SINGOLO = r.getBoolean(R.bool.EVENTO_SINGOLO);
        DIGIVENTS_READY = r.getBoolean(R.bool.DIGIVENTS_READY);
        IS_APP_ISTITUZIONALE = r.getBoolean(R.bool.IS_APP_ISTITUZIONALE);
        USE_PRIVACY_WEB = r.getBoolean(R.bool.USE_PRIVACY_WEB);
        LOGIN_WITH_PASSWORD = r.getBoolean(R.bool.LOGIN_WITH_PASSWORD);
        CAN_SKIP_AUTHENTICATION = r.getBoolean(R.bool.CAN_SKIP_AUTHENTICATION);
        ASSIFIERA = r.getBoolean(R.bool.ASSIFIERA);
        LEAD_RETRIEVAL = r.getBoolean(R.bool.LEAD_RETRIEVAL);
        NETWORKING = r.getBoolean(R.bool.NETWORKING);
    }
}
