/*
 * Reports a finished task that neither succeeded nor was canceled. If a failure listener is set,
 * it queues a FailureNotifier on the given executor. The static accessors let the notifier read
 * the listener under this dispatcher's lock.
 */
package tasks;

import java.util.concurrent.Executor;

final class FailureDispatcher implements CompletionListener {
    private final Object lock = new Object();
    private final Executor executor;
    private FailureListener listener;

    public FailureDispatcher(Executor executor, FailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        // Canceled tasks are excluded here, so a cancellation does not reach the failure listener.
        if (!task.isSuccessful() && !task.isCanceled()) {
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            executor.execute(new FailureNotifier(this, task));
        }
    }

    static FailureListener getListener(FailureDispatcher dispatcher) {
        return dispatcher.listener;
    }

    static Object getLock(FailureDispatcher dispatcher) {
        return dispatcher.lock;
    }
}
