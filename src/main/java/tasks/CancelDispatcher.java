/*
 * Reports cancellation of a finished task: when the task is canceled and a listener is set, a
 * CancelNotifier is queued on the given executor. The static accessors let that notifier read the
 * listener under this same lock.
 */
package tasks;

import java.util.concurrent.Executor;

final class CancelDispatcher implements CompletionListener {
    private final Object lock = new Object();
    private final Executor executor;
    private CancelListener listener;

    public CancelDispatcher(Executor executor, CancelListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        if (task.isCanceled()) {
            // Only the null check runs under the lock, and the executor is called after the lock
            // is released. The notifier runs later, possibly on another thread, so the listener is
            // not passed to it directly.
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            executor.execute(new CancelNotifier(this));
        }
    }

    static CancelListener getListener(CancelDispatcher dispatcher) {
        return dispatcher.listener;
    }

    static Object getLock(CancelDispatcher dispatcher) {
        return dispatcher.lock;
    }
}
