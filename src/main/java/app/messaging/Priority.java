/*
 * Has only one value, so any non-null priority is HIGHEST.
 */
package app.messaging;

/**
 * Priority that a Message is delivered with.
 */
public enum Priority {
    HIGHEST
}
