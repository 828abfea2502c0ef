/*
 * A TextView whose typeface is the icon font, loaded from assets once and kept in a static field
 * shared by all instances and by DrawableAwesome.
 */
package com.raltalix.digivents.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view showing icon glyphs with the icon font in assets.
 */
public class TextAwesome extends TextView {
    private static Typeface font;

    static Typeface getFont(Context context) {
        // Loaded on first use; later calls return the cached font whatever context they pass.
        if (font == null) font = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        return font;
    }

    public TextAwesome(Context context) {
        super(context);
        setTypeface(getFont(context));
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getFont(context));
    }
}
