package app.components;

import java.util.Set;

/**
 * What a component's factory builds from, handed in by the caller that creates the component.
 */
public interface ComponentContainer {

    /** The instance of the type, or null when the container holds none. */
    <T> T get(Class<T> type);

    /** Every instance of the type that the container holds, perhaps none. */
    <T> Set<T> setOf(Class<T> type);
}
