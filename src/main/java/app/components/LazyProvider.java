/*
 * Wraps a provider so the instance is created once, using double-checked locking on the volatile
 * delegate field.
 */
package app.components;

import app.inject.Provider;

/**
 * Asks its delegate only on the first get, from any thread, and keeps that instance.
 */
public class LazyProvider<T> implements Provider<T> {
    private volatile Provider<T> delegate;
    private volatile T instance;

    public LazyProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T get() {
        if (this.delegate != null) {
            synchronized (this) {
                if (this.delegate != null) {
                    this.instance = this.delegate.get();
                    // The delegate is cleared only after its get returns, so a delegate that
                    // throws is asked again on the next call; a null instance is kept and never
                    // asked for again.
                    this.delegate = null;
                }
            }
        }
        return this.instance;
    }
}
