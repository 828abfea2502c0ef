/*
 * Decides whether the user may switch events: always when EVENTO_SINGOLO is false or
 * DIGIVENTS_READY is true, otherwise only for IS_APP_ISTITUZIONALE apps outside a parent event.
 */
package com.raltalix.digivents.utils;

import com.raltalix.digivents.Digivents;

public class NavigationUtils {
    public static boolean allowChangeEvent( Digivents app ) {
        // non è un evento singolo
        if( !app.getConfigConstants().EVENTO_SINGOLO )
            return true;

        if( app.getConfigConstants().DIGIVENTS_READY )
            return true;

        return app.getConfigConstants().IS_APP_ISTITUZIONALE && !app.isParentEvent();
    }
}
