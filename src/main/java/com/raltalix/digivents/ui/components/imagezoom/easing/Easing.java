package com.raltalix.digivents.ui.components.imagezoom.easing;

/**
 * An easing curve: the value at a time between start and start plus change.
 */
public interface Easing {
    double easeIn(double time, double start, double change, double duration);

    double easeOut(double time, double start, double change, double duration);

    double easeInOut(double time, double start, double change, double duration);
}
