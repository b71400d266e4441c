package tasks;

import java.util.concurrent.Executor;

/**
 * Chains a function whose return value becomes task's result. onComplete runs the function on
 * executor through ContinuationFunctionRunner.
 */
final class ContinuationFunctionAdapter implements CompletionListener {
    private final Executor executor;
    private final ContinuationFunction continuationFunction;
    private final TaskImpl task;

    public ContinuationFunctionAdapter(Executor executor, ContinuationFunction continuationFunction, TaskImpl task) {
        this.executor = executor;
        this.continuationFunction = continuationFunction;
        this.task = task;
    }

    @Override // CompletionListener
    public final void onComplete(Task task) {
        this.executor.execute(new ContinuationFunctionRunner(this, task));
    }

    /**
     * Static accessors used by ContinuationFunctionRunner.
     */
    static ContinuationFunction getContinuationFunction(ContinuationFunctionAdapter adapter) {
        return adapter.continuationFunction;
    }

    static TaskImpl getTask(ContinuationFunctionAdapter adapter) {
        return adapter.task;
    }
}
