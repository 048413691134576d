/*
 * Holds Status values in a queue while no listener is registered, and posts them to every listener
 * through a Handler once one is. addListener flushes the queue when the dispatcher leaves the idle
 * state, and enqueue then dispatches directly until the listener set is empty again. A separate
 * list of BackgroundTask entries, guarded by its own lock, lets cancelMatching cancel tasks by id.
 */
package app.util;

import android.content.Context;
import android.os.Handler;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.dornezo.zflasherstm32.ZApp;

public class DeferredDispatcher {

    public interface Status {
		int getCode();
	}

    public interface ResultListener {
        void onResult(Status status);
    }

    public final List entries;
   
    /**
     * True while no listener is registered, so enqueue stores statuses instead of dispatching
     * them.
     */
    private volatile boolean idle = true;
    private final ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
    private final ListenerSet listeners = new ListenerSet();

    public DeferredDispatcher() {
        entries = new ArrayList(4);
    }

    private void dispatch(Status status, Context context) {
        if (status == null)
			return;

        Handler handler;
        // If ZApp has no Handler, one is built on the context's main looper. Without a context the
        // status is dropped, and enqueue always passes null here.
        try {
            handler = ZApp.getHandler();
        } catch (InvalidObjectException e) {
            if (context == null)
                return;
            handler = new Handler(context.getMainLooper());
        }

		for (final ResultListener listener : (Iterable<ResultListener>) listeners) {
            handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onResult(status);
				}
			});
		}
    }

    public void addListener(ResultListener listener, Context context) {
        // The queue is flushed only when add reports true and the dispatcher was idle.
        if (listeners.add(listener) && idle) {
            idle = false;
            while (queue.isEmpty() == false) {
                dispatch((Status) queue.poll(), context);
            }
        }
    }

    public void enqueue(Status status) {
        if (!idle) {
            dispatch(status, null);
            // If the listeners were removed meanwhile, idle turns true and the same status is also
            // queued below.
            idle = listeners.isEmpty();
        }
        if (idle) {
            queue.offer(status);
        }
    }

    public void removeListener(ResultListener listener) {
        listeners.remove(listener);
        idle = listeners.isEmpty();
    }

	void addEntry(BackgroundTask task) {
		// Tasks with id -1 are never tracked, so cancelMatching cannot cancel them.
		if (task.getTaskId() != -1)
			synchronized (entries) {
				entries.add(task);
			}
	}
	
	// matchType 0 cancels tasks with exactly this value, 1 cancels those below it
	public void cancelMatching(int taskId, int matchType) {
		BackgroundTask[] tasks;
		synchronized (entries) {
			// Takes a snapshot under the lock so that cancel() runs outside it while the list may
			// change.
			tasks = (BackgroundTask[])entries.toArray(new BackgroundTask[0]);
		}

		for (BackgroundTask task : tasks) {
			if (task == null) 
				continue;
			if ((matchType == 0 && task.getTaskId() == taskId) || 
                    (matchType == 1 && task.getTaskId() < taskId))
				task.cancel();
		}
	}
	
	void removeEntry(BackgroundTask task) {
		synchronized (entries) {
			entries.remove(task);
		}
	}

}
