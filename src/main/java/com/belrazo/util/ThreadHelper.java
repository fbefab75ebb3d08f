/*
 * Runs a Task's doInBackground on a pooled thread and posts onSuccess, onFail or onCancel to the
 * main thread through one shared Handler. Each submission records the task's Future in RUNNING,
 * which cancel uses to stop it. One-shot runs remove their entry and mark the task done when they
 * finish; repeating runs keep their entry until cancelled. The task's cancelled flag is checked
 * before the work starts and again before each callback, so a cancel that lands in between
 * suppresses the result.
 */
package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link Task}s off the main thread and reports their outcome on the main thread.
 */
public final class ThreadHelper {

    private static final String TAG = "ThreadHelper";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * At least two threads, else one per core: 8 cores give 8 threads, a single core gives 2.
     */
    private static final ScheduledExecutorService CPU =
            Executors.newScheduledThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
    /**
     * One entry per task; submitting the same task again replaces its entry, so cancel reaches
     * only the latest submission.
     */
    private static final Map<Task<?>, Future<?>> RUNNING = new ConcurrentHashMap<>();

    private ThreadHelper() {
    }

    public static <T> void executeByIo(Task<T> task) {
        // Clearing the flag lets a task cancelled earlier be run again.
        task.cancelled = false;
        // The put happens under the task's lock, which run also takes to remove the entry, so a
        // task that finishes at once cannot remove its entry before it has been put and leave a
        // stale Future behind.
        synchronized (task) {
            RUNNING.put(task, IO.submit(() -> run(task, false)));
        }
    }

    public static <T> void executeByCpu(Task<T> task) {
        task.cancelled = false;
        synchronized (task) {
            RUNNING.put(task, CPU.submit(() -> run(task, false)));
        }
    }

    public static <T> void executeByCpuWithDelay(Task<T> task, long delay, TimeUnit unit) {
        task.cancelled = false;
        synchronized (task) {
            RUNNING.put(task, CPU.schedule(() -> run(task, false), delay, unit));
        }
    }

    public static <T> void executeByCpuAtFixRate(Task<T> task, long period, TimeUnit unit) {
        task.cancelled = false;
        // Starts at once, then once every period; run catches every Throwable, so a failing run
        // posts onFail and the repetition goes on until cancel.
        RUNNING.put(task, CPU.scheduleAtFixedRate(() -> run(task, true), 0, period, unit));
    }

    /** Stops a task that is waiting or repeating; its onCancel runs on the main thread. */
    public static void cancel(Task<?> task) {
        // A second cancel of the same task posts no second onCancel.
        if (task == null || task.cancelled) {
            return;
        }
        // Set before the Future is cancelled so a run that has not started returns early and
        // callbacks already posted skip onSuccess and onFail.
        task.cancelled = true;
        Future<?> future = RUNNING.remove(task);
        if (future != null) {
            // true interrupts a thread already inside doInBackground.
            future.cancel(true);
        }
        // Posted even when no Future is left, as for a one-shot task that already finished.
        MAIN.post(task::onCancel);
    }

    public static void runOnUiThread(Runnable runnable) {
        // Already on the main thread, the runnable runs inline; elsewhere it is queued on the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    private static <T> void run(Task<T> task, boolean repeating) {
        if (task.cancelled) {
            return;
        }
        try {
            T result = task.doInBackground();
            // A repeating run keeps its RUNNING entry and leaves done false, so cancel can still
            // stop it.
            if (!repeating) {
                synchronized (task) {
                    RUNNING.remove(task);
                }
                task.done = true;
            }
            // The result is delivered later on the main thread, so the cancelled flag is read
            // again at that point.
            MAIN.post(() -> {
                if (!task.cancelled) {
                    task.onSuccess(result);
                }
            });
        } catch (Throwable e) {
            if (!repeating) {
                synchronized (task) {
                    RUNNING.remove(task);
                }
                task.done = true;
            }
            // The Throwable as last argument makes Log append its stack trace.
            Log.w(TAG, "task failed", e);
            MAIN.post(() -> {
                if (!task.cancelled) {
                    task.onFail(e);
                }
            });
        }
    }

    /** Work done by {@link #doInBackground()} off the main thread; the callbacks run on the main thread. */
    public abstract static class Task<T> {

        /**
         * Volatile because pool threads, the main thread and cancel all read or write it.
         */
        volatile boolean cancelled;

        /** A one-shot run of the task has finished (successfully or not). */
        volatile boolean done;

        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onCancel();

        public abstract void onFail(Throwable t);

        public boolean isCanceled() {
            return cancelled;
        }

        public boolean isDone() {
            return done;
        }
    }
}
