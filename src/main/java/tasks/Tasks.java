package tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class Tasks {
  /**
   * Public so callers can target the UI thread.
   */
  public static final Executor mainThreadExecutor = new MainThreadExecutor();
  /**
   * Used to forward the outcome of tasks returned by continuations.
   */
  static final Executor backgroundExecutor = new InternalExecutor();

  /**
   * Runs callable on executor; the returned task completes with its result or its exception.
   */
  public static Task call(Executor executor, Callable callable) {
    TaskImpl task = new TaskImpl();
    executor.execute(new CallableRunnable(task, callable));
    return task;
  }

  /**
   * A task that completes once all tasks have: failed if any failed, else canceled if any was
   * canceled, else with a null result.
   */
  public static Task whenAll(Task... tasks) {
    TaskImpl all = new TaskImpl();
    if (tasks.length == 0) {
      all.setResult(null);
    }
    AllTasksListener listener = new AllTasksListener(tasks.length, all);
    for (Task task : tasks) {
      task.addOnSuccessListener(backgroundExecutor, listener);
      task.addOnFailureListener(backgroundExecutor, listener);
      task.addOnCanceledListener(backgroundExecutor, listener);
    }
    return all;
  }

  /**
   * Blocks until task completes or the time runs out, then gives its result. Not to be called on
   * the thread that is to complete the task.
   */
  public static Object await(Task task, long timeout, TimeUnit unit)
      throws ExecutionException, InterruptedException, TimeoutException {
    if (!task.isComplete()) {
      BlockingTaskListener listener = new BlockingTaskListener(null);
      task.addOnSuccessListener(backgroundExecutor, listener);
      task.addOnFailureListener(backgroundExecutor, listener);
      task.addOnCanceledListener(backgroundExecutor, listener);
      if (!listener.await(timeout, unit)) {
        throw new TimeoutException("Timed out waiting for Task");
      }
    }
    if (task.isSuccessful()) {
      return task.getResult();
    }
    if (task.isCanceled()) {
      throw new CancellationException("Task is already canceled");
    }
    throw new ExecutionException(task.getException());
  }
}
