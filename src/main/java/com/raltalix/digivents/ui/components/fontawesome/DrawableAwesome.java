/*
 * Draws one icon-font string centred in its bounds, with the size used both as text size and as
 * intrinsic width and height, so the drawable is square by default. Instances come only from the
 * Builder, which resolves the string resource at once and defaults to 32 pixels in black.
 */
package com.raltalix.digivents.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * An icon glyph of the icon font drawn as a drawable of a given size and colour.
 */
public class DrawableAwesome extends Drawable {
    private final String icon;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DrawableAwesome(Context context, String icon, int size, int color) {
        this.icon = icon;
        this.size = size;
        paint.setTypeface(TextAwesome.getFont(context));
        paint.setTextSize(size);
        paint.setColor(color);
        // Centre alignment makes the x passed to drawText the glyph's horizontal centre.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Rect text = new Rect();
        paint.getTextBounds(icon, 0, icon.length(), text);
        // The glyph's own bounds shift the baseline so that its visual centre sits at the bounds'
        // centre: a glyph spanning -24 to 0 has centre -12, so its baseline is drawn 12 pixels
        // below the centre.
        canvas.drawText(icon, bounds.exactCenterX(), bounds.exactCenterY() - text.exactCenterY(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the glyph stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final Context context;
        private final String icon;
        private int size = 32;
        private int color = Color.BLACK;

        public Builder(Context context, int iconStringRes) {
            this.context = context;
            this.icon = context.getString(iconStringRes);
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public DrawableAwesome build() {
            return new DrawableAwesome(context, icon, size, color);
        }
    }
}
