/*
 * Supplies instances on demand; LazyProvider wraps one to create once.
 */
package app.inject;

/**
 * Hands out an instance of T when asked.
 */
public interface Provider<T> {
    T get();
}
