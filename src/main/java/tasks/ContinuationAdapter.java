/*
 * Pairs a ContinuationFunction with the TaskImpl that will carry the final outcome. onComplete
 * schedules a ContinuationAdapterRunner on the executor. That runner registers this adapter on the
 * task the function returns, so the three listener callbacks copy that task's success, failure or
 * cancellation into the stored TaskImpl.
 */
package tasks;

import java.util.concurrent.Executor;

final class ContinuationAdapter implements
        SuccessListener, FailureListener, CancelListener, CompletionListener {
    private final Executor executor;
    private final TaskImpl task;
    private final ContinuationFunction continuationFunction;

    public ContinuationAdapter(Executor executor, ContinuationFunction continuationFunction, TaskImpl task) {
        this.executor = executor;
        this.continuationFunction = continuationFunction;
        this.task = task;
    }

    @Override // CompletionListener
    public final void onComplete(Task task) {
        executor.execute(new ContinuationAdapterRunner(this, task));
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

    static ContinuationFunction getContinuationFunction(ContinuationAdapter adapter) {
        return adapter.continuationFunction;
    }

    static TaskImpl getTask(ContinuationAdapter adapter) {
        return adapter.task;
    }
}
