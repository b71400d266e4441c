package app.messaging;

/**
 * Priority that a Message2 is delivered with.
 */
public enum Priority {
    HIGHEST
}
