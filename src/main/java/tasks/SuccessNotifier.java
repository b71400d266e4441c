/*
 * Runs on the dispatcher's executor and passes the task's result to the success listener, only if
 * the listener is still set when read under the dispatcher's lock.
 */
package tasks;

final class SuccessNotifier implements Runnable {
    final SuccessDispatcher owner;
    final Task task;

    SuccessNotifier(SuccessDispatcher owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (SuccessDispatcher.getLock(this.owner)) {
            SuccessDispatcher owner = this.owner;
            if (SuccessDispatcher.getListener(owner) != null) {
                SuccessDispatcher.getListener(owner).onSuccess(task.getResult());
            }
        }
    }
}
