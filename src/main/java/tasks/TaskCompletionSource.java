/*
 * Owns a TaskImpl and hands out its Task view, which has no methods for completing it, so only
 * this class completes the task. The try variants report through their boolean whether completion
 * succeeded.
 */
package tasks;

public class TaskCompletionSource {

  private final TaskImpl task = new TaskImpl();

  public Task getTask() {
    return task;
  }

  public void setException(Exception exception) {
    task.setException(exception);
  }

  public void setResult(Object result) {
    task.setResult(result);
  }

  public boolean trySetException(Exception exception) {
    return task.trySetException(exception);
  }

  public boolean trySetResult(Object result) {
    return task.trySetResult(result);
  }
}
