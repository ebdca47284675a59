/*
 * Callback that TimeoutTask runs each time its timer fires.
 */
package com.lanvino.common.util.timer;

public interface ITimerTask {
    void onTimeout();
}
