/*
 * An Executor that posts each command to a handler on the main looper. Commands therefore run
 * later, on the main thread, in the order they were posted.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import os.LooperHandler;

final class MainThreadExecutor implements Executor {

  private final Handler handler = new LooperHandler(
      Looper.getMainLooper());

  public MainThreadExecutor() {
  }

  @Override // Executor
  public final void execute(Runnable command) {
    handler.post(command);
  }
}
