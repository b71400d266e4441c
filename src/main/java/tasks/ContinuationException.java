package tasks;

/**
 * Unchecked wrapper of a task's failure: {@link Task#getResult()} throws it for a failed task, and
 * a continuation may throw it to fail with a checked exception. The continuation runners unwrap
 * its cause.
 */
public class ContinuationException extends RuntimeException {

    public ContinuationException(Throwable cause) {
        super(cause);
    }
}
