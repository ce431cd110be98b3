/*
 * One-method listener that takes the result of an asynchronous load, as ShoutcastInfoTask uses it.
 */
package com.mivorio.dev137436.app443465;

/** Receives the result of a background task on the main thread. */
public interface Callback<T> {
    void loaded(T result);
}
