package com.lanvino.common.util.timer;

import java.util.TimerTask;

/**
 * A TimerTask that hands each run to its ITimerTask.
 */
public class TimeoutTask extends TimerTask {

    private final ITimerTask mTask;

    public TimeoutTask(ITimerTask task) {
        // The same task is called on every run, so it keeps its own state between runs.
        mTask = task;
    }

    @Override
    public void run() {
        mTask.onTimeout();
    }
}
