package cn.taldelix.sdk.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay. Each scheduler has its own Handler, so
 * {@link #cancel(Runnable)} only removes tasks posted through this scheduler.
 */
public final class DelayedTaskScheduler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread once delayMillis have passed.
     */
    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Removes every pending run of the task posted through this scheduler.
     */
    public void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }
}
