/*
 * Runs on the dispatcher's executor and hands the task's exception to the listener, re-reading the
 * listener under the dispatcher's lock.
 */
package tasks;

final class FailureNotifier implements Runnable {
    final FailureDispatcher owner;
    final Task task;

    FailureNotifier(FailureDispatcher owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (FailureDispatcher.getLock(this.owner)) {
            FailureDispatcher owner = this.owner;
            if (FailureDispatcher.getListener(owner) != null) {
                // requireNonNull throws instead of passing a null exception to the listener.
                FailureDispatcher.getListener(owner).onFailure(java.util.Objects.requireNonNull(task.getException()));
            }
        }
    }
}
