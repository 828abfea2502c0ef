package com.raltalix.digivents.common.types;

/**
 * A one-argument callback.
 */
public interface Callback<T> {
    void execute(T arg);
}
