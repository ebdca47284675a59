// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The one SDK thread: every request is carried out here, in order, and every callback is made
 * from here, so handlers always run asynchronously with respect to the call that caused them.
 */
public final class SdkThread {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sdk-thread");
        t.setDaemon(true);
        return t;
    });

    private SdkThread() {
    }

    static void post(Runnable work) {
        EXECUTOR.execute(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /** Calls every handler in turn; one handler throwing does not keep the others from the event. */
    static <H> void deliver(Iterable<H> handlers, Consumer<H> call) {
        for (H h : handlers) {
            try {
                call.accept(h);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** Waits until the work queued before this call (and the callbacks it made) is done. */
    public static boolean awaitIdle(long timeoutMs) {
        try {
            EXECUTOR.submit(() -> { }).get(timeoutMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
