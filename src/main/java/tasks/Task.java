/*
 * The abstract contract for one asynchronous operation that ends in success, failure or
 * cancellation. Each listener is registered together with the executor it runs on. continueWith,
 * continueOn and onSuccessTask each build a new task from this task's outcome. The overloads
 * without an executor leave that choice to the implementation. The getters report the outcome.
 */
package tasks;

import java.util.concurrent.Executor;

public abstract class Task {

  public abstract Task addOnCanceledListener(Executor executor,
      CancelListener listener);

  public abstract Task addOnFailureListener(Executor executor,
      FailureListener listener);

  public abstract Task addOnSuccessListener(Executor executor,
      SuccessListener listener);

  public abstract Task continueWith(Executor executor,
      ContinuationFunction function);

  public abstract Task continueWith(
      ContinuationFunction function);

  public abstract Task continueOn(Executor executor,
                                         ContinuationFunction function);

  public abstract Task onSuccessTask(Executor executor,
      SuccessContinuation continuation);

  public abstract Task onSuccessTask(
      SuccessContinuation continuation);

  public abstract Exception getException();

  public abstract Object getResult();

  public abstract boolean isCanceled();

  public abstract boolean isComplete();

  public abstract boolean isSuccessful();
}
