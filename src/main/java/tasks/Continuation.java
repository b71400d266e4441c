/*
 * Chains a SuccessContinuation onto a task and passes the outcome into its own TaskImpl.
 * onComplete sends a ContinuationRunner for the finished task to the executor. The success,
 * failure and cancel callbacks copy an outcome straight into the stored TaskImpl.
 */
package tasks;

import java.util.concurrent.Executor;

final class Continuation implements
    SuccessListener, FailureListener, CancelListener, CompletionListener {
  private final Executor executor;
  private final SuccessContinuation successContinuation;
  private final TaskImpl task;

  public Continuation(Executor executor,
      SuccessContinuation successContinuation, TaskImpl task) {
    this.executor = executor;
    this.successContinuation = successContinuation;
    this.task = task;
  }

  @Override // CompletionListener
  public final void onComplete(Task task) {
    executor.execute(new ContinuationRunner(this, task));
  }

  @Override // CancelListener
  public final void onCancel() {
    task.setCanceled();
  }

  @Override // FailureListener
  public final void onFailure(Exception error) {
    task.setException(error);
  }

  @Override // SuccessListener
  public final void onSuccess(Object result) {
    task.setResult(result);
  }

  /**
   * Static accessor used by the runner that executes this continuation.
   */
  static SuccessContinuation getSuccessContinuation(Continuation continuation) {
    return continuation.successContinuation;
  }
}
