/*
 * Runs submitted light work on one shared background thread, one task at a time, in submission
 * order.
 */
package com.lanvino.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadExecutors {

    private static final ExecutorService sLightWork = Executors.newSingleThreadExecutor();

    public static void scheduleLightWork(Runnable work) {
        sLightWork.execute(work);
    }
}
