package tasks;

import java.util.concurrent.Executor;

public abstract class Tasks {
  /**
   * Public so callers can target the UI thread.
   */
  public static final Executor mainThreadExecutor = new MainThreadExecutor();
  /**
   * Used to forward the outcome of tasks returned by continuations.
   */
  static final Executor backgroundExecutor = new InternalExecutor();
}
