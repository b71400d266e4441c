/*
 * Runs the callable on whichever thread executes this Runnable and passes the outcome to the task.
 * A return value becomes the result, and a thrown Exception becomes the failure. Any other
 * Throwable is wrapped in a RuntimeException.
 */
package tasks;

import java.util.concurrent.Callable;

/** Runs a {@link Callable} and completes a {@link TaskImpl} with its outcome. */
final class CallableRunnable implements Runnable {
  final Callable callable;
  final TaskImpl task;

  CallableRunnable(TaskImpl task, Callable callable) {
    this.task = task;
    this.callable = callable;
  }

  @Override
  public final void run() {
    Exception error;
    try {
      task.setResult(callable.call());
      // If setResult itself throws, the catch blocks below still catch it.
      return;
    } catch (Exception caught) {
      error = caught;
    } catch (Throwable caughtThrowable) {
      error = new RuntimeException(caughtThrowable);
    }
    task.setException(error);
  }
}
