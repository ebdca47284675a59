package com.lanvino.common.util;

public interface IObservable<T> {

    /**
     * Attaching an observer a second time is meant to leave it attached only once.
     */
    void attachObserver(T observer);

    /**
     * The observer is held weakly: it is dropped once nothing else keeps it.
     */
    void attachWeakObserver(T observer);

    void detachObserver(T observer);
}
