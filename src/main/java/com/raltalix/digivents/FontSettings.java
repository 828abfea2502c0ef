/*
 * Caches each typeface in a static field on first request, so later calls share one Typeface per
 * style; the asset paths come from Digivents.
 */
package com.raltalix.digivents;

import android.graphics.Typeface;

/**
 * The app's regular and bold fonts, loaded once from assets.
 */
public class FontSettings {
    private static Typeface normal, bold;

    public static Typeface getFontNormal(Digivents app) {
        if (normal == null) normal = Typeface.createFromAsset(app.getAssets(), app.getFontRegularName());
        return normal;
    }

    public static Typeface getFontBold(Digivents app) {
        if (bold == null) bold = Typeface.createFromAsset(app.getAssets(), app.getFontBoldName());
        return bold;
    }
}
