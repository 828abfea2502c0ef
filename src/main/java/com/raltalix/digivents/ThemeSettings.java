/*
 * Builds colours and drawables for the screens from colour resources, grouped by part of the UI in
 * nested classes. Every rounded drawable comes from one private helper, and each call returns a
 * new object, so a caller can change one without affecting the others. Colours are read through
 * app.getColor, so they follow the current configuration's resources.
 */
package com.raltalix.digivents;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The app's colours and backgrounds, taken from res/values/colors.xml.
 */
public class ThemeSettings {

    private static Drawable rounded(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        // The corner radius and stroke width are raw pixels, not density-scaled, so they look
        // smaller on dense screens.
        d.setCornerRadius(8);
        // A stroke colour of 0 means no border, so a fully transparent border cannot be requested.
        if (stroke != 0) d.setStroke(2, stroke);
        return d;
    }

    public static int textColorDefault(Digivents app) {
        return app.getColor(R.color.text_default);
    }

    public static String textColorHexDefault(Digivents app) {
        // Drops the alpha byte and pads to six hex digits. For example, 0xFF3A3A3A gives "#3A3A3A"
        // and 0xFF000FFF gives "#000FFF".
        return String.format("#%06X", textColorDefault(app) & 0xFFFFFF);
    }

    public static Drawable getGradientDrawable(Digivents app, int color) {
        // Fades from the given colour at the top into the window background at the bottom.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, app.getColor(R.color.window_background)});
    }

    /**
     * Same look as Cell.getBackgroundDrawable: the cell colour with a dark border.
     */
    public static Drawable getTextBackgroundDrawable(Digivents app) {
        return rounded(app.getColor(R.color.cell_background), app.getColor(R.color.cell_background_dark));
    }

    public static class Cell {
        public static Drawable getBackgroundDrawable(Digivents app) {
            return rounded(app.getColor(R.color.cell_background), app.getColor(R.color.cell_background_dark));
        }

        public static Drawable getBackgroundDrawableDark(Digivents app) {
            return rounded(app.getColor(R.color.cell_background_dark), 0);
        }

        public static int textColor(Digivents app) {
            return app.getColor(R.color.text_default);
        }
    }

    public static class Buttons {
        public static Drawable getBackgroundDrawable(Digivents app) {
            return rounded(app.getColor(R.color.button_background), 0);
        }

        public static Drawable getBackgroundDrawableDefault(Digivents app) {
            return rounded(app.getColor(R.color.button_background), 0);
        }

        public static int textColor(Digivents app) {
            return app.getColor(R.color.button_text);
        }

        /**
         * Fixed white, unlike textColor, which reads the button_text resource.
         */
        public static int textColorDefault() {
            return Color.WHITE;
        }
    }

    public static class ActionBar {
        public static int textColor(Digivents app) {
            // The title colour is fixed white whatever the colour resources hold.
            return Color.WHITE;
        }

        public static int fillColor(Digivents app) {
            return app.getColor(R.color.actionbar_background);
        }
    }

    public static class Chat {
        public static Drawable getLayoutSendBackgroundDrawable(Digivents app) {
            return rounded(app.getColor(R.color.cell_background_dark), 0);
        }

        public static Drawable getEditTextBackgroundDrawable(Digivents app) {
            return rounded(app.getColor(R.color.cell_background), app.getColor(R.color.cell_background_dark));
        }

        public static int textColor() {
            return Color.BLACK;
        }

        public static int sentItemsFillColor() {
            // Fixed opaque ARGB values that are not taken from resources, so they do not follow
            // colour overrides.
            return 0xFFBBDEFB;
        }

        public static int receivedItemsFillColor() {
            return 0xFFEEEEEE;
        }
    }
}
