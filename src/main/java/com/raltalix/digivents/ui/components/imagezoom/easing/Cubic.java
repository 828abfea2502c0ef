/*
 * Cubic easing curves: each method moves a value from start toward start plus change as elapsed
 * time runs over duration, following time cubed; easeInOut joins two half-curves at the midpoint.
 */
package com.raltalix.digivents.ui.components.imagezoom.easing;

public class Cubic implements Easing {
    public double easeIn(double time, double start, double change, double duration) {
        // With time 5 and duration 10, time becomes 0.5, so the result is start plus change times
        // 0.125.
        return change * (time /= duration) * time * time + start;
    }

    public double easeOut(double time, double start, double change, double duration) {
        return change * ((time = time / duration - 1) * time * time + 1) + start;
    }

    public double easeInOut(double time, double start, double change, double duration) {
        return ((time /= duration / 2) < 1) ? change / 2 * time * time * time + start : change / 2 * ((time -= 2) * time * time + 2) + start;
    }
}
