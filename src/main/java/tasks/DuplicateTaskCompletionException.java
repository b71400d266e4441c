/*
 * Describes how a completed task ended, as an IllegalStateException that carries any failure as
 * its cause. The checks run in order: failure, then success, then cancellation. Example: a task
 * that succeeded with 5 gives "Complete with: result 5". For a task that has not completed, create
 * returns a plain IllegalStateException instead.
 */
package tasks;

public final class DuplicateTaskCompletionException extends IllegalStateException {

  private DuplicateTaskCompletionException(String message, Throwable cause) {
    super(message, cause);
  }

  public static IllegalStateException create(Task task) {
    if (!task.isComplete()) {
      return new IllegalStateException(
          "DuplicateTaskCompletionException can only be created from completed Task.");
    }

    String summary;
    final Exception failure = task.getException();
    if (failure != null) {
      summary = "failure";
    } else if (task.isSuccessful()) {
      String valueStr = String.valueOf(task.getResult());
      summary = "result " + valueStr;
    } else if (task.isCanceled()) {
      summary = "cancellation";
    } else {
      summary = "unknown issue";
    }

    String msg = "Complete with: " + summary;
    return new DuplicateTaskCompletionException(msg, failure);
  }
}
