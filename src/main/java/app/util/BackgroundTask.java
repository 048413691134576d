/*
 * Runs a subclass's compute on a shared thread pool and reports its status through an optional
 * DeferredDispatcher. execute calls onPrepare on the calling thread, registers the task with the
 * dispatcher, and submits a FutureTask. call renames the worker thread while compute runs and
 * deregisters the task afterwards, and the FutureTask's done hook passes the status to onResult,
 * which enqueues it on the dispatcher. cancel interrupts the future and also deregisters the task.
 */
package app.util;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask implements Callable<DeferredDispatcher.Status> {
    public static final Executor executor;

    static {
        // The pool has no core threads and at most four, and idle threads exit after three
        // seconds. The SynchronousQueue holds nothing, so a fifth concurrent task is rejected and
        // reaches onRejected.
        executor = new ThreadPoolExecutor(0, 4,
                3L, TimeUnit.SECONDS,
                new SynchronousQueue<>());
    }


    private FutureTask future;
    private DeferredDispatcher callback;
    private final AtomicBoolean cancelled = new AtomicBoolean();

    @Override
    public DeferredDispatcher.Status call() {
        Thread current = Thread.currentThread();
        String name = current.getName();
        try {
            // The worker is named after getTaskId, which is -1 unless overridden. The old name is
            // restored in finally because pool threads are reused.
            current.setName("ZAsyncTask[" + getTaskId() + "]");
            return compute();
        } finally {
            current.setName(name);
            DeferredDispatcher cb = callback;
            if (cb != null) cb.removeEntry(this);
        }
    }

    protected abstract DeferredDispatcher.Status compute();

    public void cancel() {
        cancelled.set(true);
        FutureTask f = future;
        if (f != null) f.cancel(true);
        DeferredDispatcher cb = callback;
        if (cb != null) cb.removeEntry(this);
    }

    public BackgroundTask execute(@Nullable Context context, @Nullable DeferredDispatcher callback) {
        try {
            this.callback = callback;
            this.future = new FutureTask(this) {
                @Override
                protected void done() {
                    try {
                        // done runs after completion, cancellation or failure. get throws for
                        // cancelled or failed tasks, so onResult only sees the status of a normal
                        // completion.
                        BackgroundTask.this.onResult((DeferredDispatcher.Status) get());
                    } catch (Exception ignored) {
                    }
                }
            };
            // onPrepare runs on the caller's thread. If it throws, the exception is swallowed and
            // the task is neither registered nor submitted.
            onPrepare(context);
            // Added before submission, so a task that finishes at once is still removed by call().
            DeferredDispatcher cb = this.callback;
            if (cb != null) cb.addEntry(this);
            executor.execute(this.future);
        } catch (RejectedExecutionException e) {
            // Undoes the addEntry made just above, so a rejected task does not stay registered
            // with the dispatcher.
            if (callback != null) callback.removeEntry(this);
            onRejected();
        } catch (Exception ignored) {
        }
        return this;
    }

    public BackgroundTask execute(@Nullable DeferredDispatcher callback) {
        return execute(null, callback);
    }

    public int getTaskId() {
        return -1;
    }

    protected void onRejected() {
    }

    protected void onPrepare(@Nullable Context context) {
    }

    protected void onResult(DeferredDispatcher.Status status) {
        DeferredDispatcher cb = this.callback;
        // A null status from compute is not forwarded to the dispatcher.
        if (cb != null && status != null) cb.enqueue(status);
    }
}
