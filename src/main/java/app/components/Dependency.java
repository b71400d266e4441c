/*
 * Value naming a type that a component depends on, made only by the two factories: required sets
 * the flag, and setOf clears it to mean a set.
 */
package app.components;

/**
 * A type that a component takes from its container: one required instance, or a set of any size.
 */
public final class Dependency {
    private final Class<?> type;
    private final boolean required;

    private Dependency(Class<?> type, boolean required) {
        this.type = type;
        this.required = required;
    }

    public static Dependency required(Class<?> type) {
        return new Dependency(type, true);
    }

    public static Dependency setOf(Class<?> type) {
        return new Dependency(type, false);
    }
}
