package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * The Task that TaskCompletionSource and the continuations complete. It completes once: a second
 * set* call throws DuplicateTaskCompletionException, a second try* call returns false. Listeners
 * added before completion are told when it completes, later ones at once; each dispatcher then
 * runs its listener on the listener's executor.
 */
final class TaskImpl extends Task {

    private final Object lock = new Object();
    private final List<CompletionListener> listeners = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private Object result;
    private Exception exception;

    @Override
    public Task addOnCanceledListener(Executor executor, CancelListener listener) {
        return addListener(new CancelDispatcher(executor, listener));
    }

    @Override
    public Task addOnFailureListener(Executor executor, FailureListener listener) {
        return addListener(new FailureDispatcher(executor, listener));
    }

    @Override
    public Task addOnSuccessListener(Executor executor, SuccessListener listener) {
        return addListener(new SuccessDispatcher(executor, listener));
    }

    @Override
    public Task continueWith(Executor executor, ContinuationFunction function) {
        TaskImpl next = new TaskImpl();
        addListener(new ContinuationFunctionAdapter(executor, function, next));
        return next;
    }

    @Override
    public Task continueWith(ContinuationFunction function) {
        return continueWith(Tasks.mainThreadExecutor, function);
    }

    @Override
    public Task continueOn(Executor executor, ContinuationFunction function) {
        TaskImpl next = new TaskImpl();
        addListener(new ContinuationAdapter(executor, function, next));
        return next;
    }

    @Override
    public Task onSuccessTask(Executor executor, SuccessContinuation continuation) {
        TaskImpl next = new TaskImpl();
        addListener(new Continuation(executor, continuation, next));
        return next;
    }

    @Override
    public Task onSuccessTask(SuccessContinuation continuation) {
        return onSuccessTask(Tasks.mainThreadExecutor, continuation);
    }

    @Override
    public Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    /**
     * Throws IllegalStateException while pending, CancellationException when canceled and
     * ContinuationException with the failure as cause when failed.
     */
    @Override
    public Object getResult() {
        synchronized (this.lock) {
            if (!this.complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (this.canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            if (this.exception != null) {
                throw new ContinuationException(this.exception);
            }
            return this.result;
        }
    }

    @Override
    public boolean isCanceled() {
        synchronized (this.lock) {
            return this.canceled;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (this.lock) {
            return this.complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (this.lock) {
            return this.complete && !this.canceled && this.exception == null;
        }
    }

    public void setResult(Object result) {
        if (!complete(result, null, false)) {
            throw DuplicateTaskCompletionException.create(this);
        }
    }

    public void setException(Exception exception) {
        if (!complete(null, exception, false)) {
            throw DuplicateTaskCompletionException.create(this);
        }
    }

    public void setCanceled() {
        if (!complete(null, null, true)) {
            throw DuplicateTaskCompletionException.create(this);
        }
    }

    public boolean trySetResult(Object result) {
        return complete(result, null, false);
    }

    public boolean trySetException(Exception exception) {
        return complete(null, exception, false);
    }

    private Task addListener(CompletionListener listener) {
        synchronized (this.lock) {
            if (!this.complete) {
                this.listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    /**
     * Sets the outcome unless one is set already; the listeners are told outside the lock. Once
     * complete, the list is no longer changed.
     */
    private boolean complete(Object result, Exception exception, boolean canceled) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
        }
        for (CompletionListener listener : this.listeners) {
            listener.onComplete(this);
        }
        this.listeners.clear();
        return true;
    }
}
