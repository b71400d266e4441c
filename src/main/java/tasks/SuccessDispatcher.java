/*
 * Reports a successful task. If a success listener is set, it queues a SuccessNotifier on the
 * given executor. The static accessors let the notifier read the listener under this dispatcher's
 * lock.
 */
package tasks;

import java.util.concurrent.Executor;

final class SuccessDispatcher implements CompletionListener {
    private final Object lock = new Object();
    private final Executor executor;
    private SuccessListener listener;

    public SuccessDispatcher(Executor executor, SuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        // Failed and canceled tasks are ignored here, and the check runs before the lock is taken.
        if (task.isSuccessful()) {
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            executor.execute(new SuccessNotifier(this, task));
        }
    }

    static SuccessListener getListener(SuccessDispatcher dispatcher) {
        return dispatcher.listener;
    }

    static Object getLock(SuccessDispatcher dispatcher) {
        return dispatcher.lock;
    }
}
