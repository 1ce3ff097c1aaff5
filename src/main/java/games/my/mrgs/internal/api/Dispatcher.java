/*
 * Queues asynchronous calls and runs at most 64 at once on a thread pool with no fixed size.
 * enqueue adds to the ready deque and finished removes from the running deque, and both then call
 * promoteAndExecute. That method moves calls in FIFO order under the lock and starts them after
 * releasing it. Each started call must report back through finished, or its slot is never freed.
 */
package games.my.mrgs.internal.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Dispatcher {
    private final ExecutorService executorService;

    /** Ready async calls in the order they'll be run. */
    private final Deque readyAsyncCalls = new ArrayDeque<>();

    /** Running asynchronous calls. */
    private final Deque runningAsyncCalls = new ArrayDeque<>();

    Dispatcher() {
        // The pool has no core threads and no upper thread limit, and idle threads exit after 60
        // s; a SynchronousQueue holds nothing, so each submitted call gets a thread at once.
        this.executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    void enqueue(CallImpl.AsyncCall call) {
        synchronized (this) {
            readyAsyncCalls.add(call);
        }
        promoteAndExecute();
    }

    /**
     * Moves eligible calls from {@link #readyAsyncCalls} into {@link #runningAsyncCalls} while
     * fewer than 64 calls are running, and executes them.
     */
    private void promoteAndExecute() {
        List<CallImpl.AsyncCall> executableCalls = new ArrayList<>();

        synchronized (this) {

            for (Iterator i = readyAsyncCalls.iterator(); i.hasNext(); ) {
                CallImpl.AsyncCall asyncCall = (CallImpl.AsyncCall) i.next();

                // The loop stops rather than skips, so the waiting calls keep their order for the
                // next promotion.
                if (runningAsyncCalls.size() >= 64) {
                    break; // Max capacity
                }

                i.remove();
                executableCalls.add(asyncCall);
                runningAsyncCalls.add(asyncCall);
            }
        }

        // Calls are started outside the lock, so executeOn never runs while holding the
        // dispatcher's monitor.
        for (int i = 0, size = executableCalls.size(); i < size; i++) {
            CallImpl.AsyncCall asyncCall = executableCalls.get(i);
            asyncCall.executeOn(executorService);
        }
    }

    /** Signals that {@code call} has finished. */
    void finished(CallImpl.AsyncCall call) {
        synchronized (this) {
            runningAsyncCalls.remove(call);
        }

        promoteAndExecute();
    }
}
