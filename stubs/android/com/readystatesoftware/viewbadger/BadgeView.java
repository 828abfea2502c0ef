// Stand-in for the android-viewbadger library (not the library): a text badge drawn over a target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    public BadgeView(Context context, View target) {
        super(context);
        // A flat red fill here, where android-viewbadger draws a rounded red badge shape with
        // white text by default.
        setBackgroundColor(Color.RED);
        setVisibility(GONE);
        setBadgePosition(POSITION_TOP_RIGHT);
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, lp);
        container.addView(target);
        container.addView(this);
    }

    public void setBadgePosition(int position) {
        int h = position == POSITION_TOP_LEFT || position == POSITION_BOTTOM_LEFT ? Gravity.LEFT : Gravity.RIGHT;
        int v = position <= POSITION_TOP_RIGHT ? Gravity.TOP : Gravity.BOTTOM;
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, h | v));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
