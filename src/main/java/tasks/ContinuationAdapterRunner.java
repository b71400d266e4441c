/*
 * Applies an adapter's function to a finished task and expects another Task back. If the function
 * throws, the downstream task fails at once. A null return fails it with a NullPointerException.
 * Otherwise the adapter listens on the returned task through the background executor, so that
 * task's outcome is passed on.
 */
package tasks;

import java.util.concurrent.Executor;

final class ContinuationAdapterRunner implements Runnable {
  final ContinuationAdapter owner;
  final Task task;

  ContinuationAdapterRunner(ContinuationAdapter owner, Task task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public final void run() {
    Task next;
    try {
      // A return value that is not a Task throws ClassCastException inside the try block, and that
      // also fails the downstream task.
      next = (Task) ContinuationAdapter.getContinuationFunction(owner).then(task);
    } catch (ContinuationException exception) {
      // A ContinuationException is unwrapped, so the task fails with the Exception underneath it.
      // If the cause is not an Exception, the wrapper itself is used.
      if (exception.getCause() instanceof Exception) {
        ContinuationAdapter.getTask(owner).setException((Exception) exception.getCause());
      } else {
        ContinuationAdapter.getTask(owner).setException(exception);
      }
      return;
    } catch (Exception exception) {
      ContinuationAdapter.getTask(owner).setException(exception);
      return;
    }
    if (next == null) {
      owner.onFailure(new NullPointerException("Continuation returned null"));
      return;
    }
    Executor executor = Tasks.backgroundExecutor;
    next.addOnSuccessListener(executor, owner);
    next.addOnFailureListener(executor, owner);
    next.addOnCanceledListener(executor, owner);
  }
}
