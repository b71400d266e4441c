package app.measurement;

/**
 * Type of the listeners that are registered with the measurement client.
 */
public interface EventListenerBase {
}
