/*
 * Runs a task on a shared cached thread pool while a second pooled thread waits up to
 * timeoutSeconds for it, then reports back to the listener on the main looper. onStart is posted
 * before the task is submitted. After the wait, one main-thread message calls either onCancelled
 * or onResult and then onEnd. A timeout cancels the task with interruption and reports false, and
 * a task that throws is logged and also reports false.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a task off the main thread and tells a listener, on the main thread, whether it finished
 * within the given number of seconds.
 */
public final class BackgroundExecutor {

    private static final String TAG = "BackgroundExecutor";
    /**
     * Each call takes two threads, one for the task and one for its watcher, and a cached pool
     * starts new threads as needed.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    /**
     * Every listener call is posted through this handler, so callbacks run on the main thread in
     * the order they were posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BackgroundExecutor() {
    }

    /** Told when the task starts, whether it completed in time, and when it ends. */
    public interface Listener {
        default void onStart() {
        }

        default void onResult(boolean completed) {
        }

        default void onCancelled() {
        }

        default void onEnd() {
        }
    }

    public interface TaskCallback extends Listener {
    }

    /** The same listener under the names onPreExecute / onPostExecute. */
    public interface Callback extends Listener {
        default void onPreExecute() {
        }

        default void onPostExecute(boolean completed) {
        }

        /**
         * Callback routes the generic start and result hooks to its own names; onCancelled and
         * onEnd keep the Listener defaults.
         */
        @Override
        default void onStart() {
            onPreExecute();
        }

        @Override
        default void onResult(boolean completed) {
            onPostExecute(completed);
        }
    }

    public static void execute(Runnable task, Listener listener, int timeoutSeconds) {
        if (listener != null) {
            // This is posted rather than called, so onStart may run after the task has already
            // started.
            MAIN.post(listener::onStart);
        }
        Future<?> future = WORKERS.submit(task);
        WORKERS.execute(() -> {
            boolean completed;
            boolean cancelled = false;
            try {
                // Example: with timeoutSeconds 5 and a task taking 8 s, TimeoutException is thrown
                // here after 5 s; with 0 it is thrown at once unless the task has already
                // finished.
                future.get(timeoutSeconds, TimeUnit.SECONDS);
                completed = true;
            } catch (TimeoutException e) {
                // true interrupts the task's thread; a task that ignores interruption keeps
                // running, but it is no longer waited for.
                future.cancel(true);
                completed = false;
            } catch (InterruptedException e) {
                // Only reached when the watcher thread itself is interrupted; it is reported
                // through onCancelled, not onResult(false).
                cancelled = true;
                completed = false;
            } catch (Exception e) {
                Log.w(TAG, "execute: task failed", e);
                completed = false;
            }
            if (listener != null) {
                final boolean done = completed;
                final boolean wasCancelled = cancelled;
                MAIN.post(() -> {
                    if (wasCancelled) {
                        listener.onCancelled();
                    } else {
                        listener.onResult(done);
                    }
                    listener.onEnd();
                });
            }
        });
    }
}
