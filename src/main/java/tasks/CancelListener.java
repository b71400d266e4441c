package tasks;

/**
 * Called when a task was canceled.
 */
public interface CancelListener {

    void onCancel();
}
