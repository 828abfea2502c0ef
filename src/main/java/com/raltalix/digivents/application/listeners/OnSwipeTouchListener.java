/*
 * Feeds each touch event to a GestureDetector and turns qualifying flings into the onSwipeLeft and
 * onSwipeRight hooks, which do nothing unless overridden. onTouch records the touched view before
 * the detector runs, so the tap callback can look for a RecyclerView child under the finger.
 */
package com.raltalix.digivents.application.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports horizontal flings as onSwipeLeft/onSwipeRight. On a RecyclerView it also hands a tap on to
 * the child under the finger (performClick), since it consumes the whole gesture.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Minimum horizontal travel in pixels and minimum horizontal fling speed in pixels per second
     * for a swipe.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;
    private View view;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes onTouchEvent return true, so onTouch claims the
                // gesture and later events, taps and flings reach the detector.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = view instanceof RecyclerView ? ((RecyclerView) view).findChildViewUnder(e.getX(), e.getY()) : null;
                return child != null && child.performClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                // A fling counts only when it is mostly horizontal, at least 100 px long and at
                // least 100 px/s across; for example, dx = -150, dy = 40 and velocityX = -800 call
                // onSwipeLeft.
                if (Math.abs(dx) < Math.abs(e2.getY() - e1.getY()) || Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY)
                    return false;
                if (dx > 0)
                    onSwipeRight();
                else
                    onSwipeLeft();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // view is read by the detector's callbacks, which run inside onTouchEvent for this same
        // event.
        view = v;
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }
}
