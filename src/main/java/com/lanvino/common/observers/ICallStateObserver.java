package com.lanvino.common.observers;

/**
 * Hears call state changes; here only the state type, which BIAnalytics names.
 */
public interface ICallStateObserver {

    /**
     * No constants exist, so null is the only value this type can take.
     */
    enum ECallStates {
    }
}
