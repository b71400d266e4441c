/*
 * Runs one step of a success continuation. It passes the finished task's result to the owner's
 * continuation and turns anything thrown into the owner's failure or cancel handler. Otherwise it
 * subscribes the owner to the returned task, so that task's outcome reaches the owner. The thread
 * it runs on is chosen by whoever executes it.
 */
package tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class ContinuationRunner implements Runnable {
    final Continuation owner;
    final Task task;

    ContinuationRunner(Continuation owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        Task next;
        try {
            // getResult is called inside the try, so an exception from it goes through the same
            // handlers as one from the continuation.
            next = Continuation.getSuccessContinuation(owner).then(task.getResult());
        } catch (ContinuationException e) {
            // A cause that is an Exception is reported unwrapped. An Error cause or a null cause
            // reports the wrapper itself, since instanceof is false for null.
            if (e.getCause() instanceof Exception) {
                owner.onFailure((Exception) e.getCause());
                return;
            }
            owner.onFailure(e);
            return;
        } catch (CancellationException e) {
            owner.onCancel();
            return;
        } catch (Exception e) {
            owner.onFailure(e);
            return;
        }
        // A null next task becomes a failure rather than a NullPointerException thrown on the
        // executor thread.
        if (next == null) {
            owner.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        Executor executor = Tasks.backgroundExecutor;
        // owner receives the next task's success, failure or cancel, all delivered on
        // Tasks.backgroundExecutor.
        next.addOnSuccessListener(executor, owner);
        next.addOnFailureListener(executor, owner);
        next.addOnCanceledListener(executor, owner);
    }
}
