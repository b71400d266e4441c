/*
 * Counts the outcomes of a fixed number of tasks and completes one combined task when all of them
 * have arrived. Each callback updates its counter under one lock, then checks whether the three
 * counts add up to totalTasks. At that point a failure takes priority over a cancellation, and a
 * cancellation over success.
 */
package tasks;

import java.util.concurrent.ExecutionException;

final class AllTasksListener implements
    TaskListener {

  private final int totalTasks;

  private final TaskImpl task;

  private final Object lock = new Object();

  private int successCount;
  private int failureCount;
  private int cancelCount;

  /**
   * Only the latest failure is kept, but failureCount still counts every failure.
   */
  private Exception exception;
  private boolean cancelled;

  public AllTasksListener(int totalTasks, TaskImpl task) {
    this.totalTasks = totalTasks;
    this.task = task;
  }

  private final void checkCompletion() {
    // Example: three tasks ending in a success, a cancellation and a failure give the message "1
    // out of 3 underlying tasks failed".
    if (successCount + failureCount + cancelCount == totalTasks) {
      if (exception != null) {
        task.setException(new ExecutionException(
            failureCount + " out of " + totalTasks + " underlying tasks failed", exception));
      } else if (cancelled) {
        task.setCanceled();
      } else {
        task.setResult(null);
      }
    }
  }

  @Override // CancelListener
  public final void onCancel() {
    synchronized (lock) {
      cancelCount++;
      cancelled = true;
      checkCompletion();
    }
  }

  @Override // FailureListener
  public final void onFailure(Exception failure) {
    synchronized (lock) {
      failureCount += 1;
      exception = failure;
      checkCompletion();
    }
  }

  @Override // SuccessListener
  public final void onSuccess(Object result) {
    synchronized (lock) {
      successCount += 1;
      checkCompletion();
    }
  }
}
