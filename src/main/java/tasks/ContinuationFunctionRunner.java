/*
 * Applies an adapter's function to a finished task and completes the adapter's task with the value
 * it returns, including null. If the source task was canceled, the downstream task is canceled and
 * the function is never called. If the function throws, the downstream task fails, and a
 * ContinuationException is first unwrapped to its Exception cause.
 */
package tasks;

final class ContinuationFunctionRunner implements Runnable {
  final ContinuationFunctionAdapter owner;
  final Task task;

  ContinuationFunctionRunner(ContinuationFunctionAdapter owner, Task task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public final void run() {
    if (task.isCanceled()) {
      ContinuationFunctionAdapter.getTask(owner).setCanceled();
      return;
    }
    Object result;
    try {
      result = ContinuationFunctionAdapter.getContinuationFunction(owner).then(task);
    } catch (ContinuationException exception) {
      if (exception.getCause() instanceof Exception) {
        ContinuationFunctionAdapter.getTask(owner).setException((Exception) exception.getCause());
      } else {
        ContinuationFunctionAdapter.getTask(owner).setException(exception);
      }
      return;
    } catch (Exception exception) {
      ContinuationFunctionAdapter.getTask(owner).setException(exception);
      return;
    }
    ContinuationFunctionAdapter.getTask(owner).setResult(result);
  }
}
