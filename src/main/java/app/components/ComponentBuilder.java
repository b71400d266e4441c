/*
 * Describes one component fluently: component picks the type, add collects dependencies, factory
 * sets how to build, and create runs that factory against a caller's container and checks the
 * result against the type.
 */
package app.components;

import java.util.ArrayList;
import java.util.List;

/**
 * A component: the interface that it provides, the dependencies that it takes from a container,
 * and the factory that builds its instance from them.
 */
public final class ComponentBuilder {
    private final Class<?> type;
    private final List<Dependency> dependencies = new ArrayList<>();
    private Factory factory;

    /** Builds the component's instance from a container. */
    public interface Factory {
        Object create(ComponentContainer container);
    }

    private ComponentBuilder(Class<?> type) {
        this.type = type;
    }

    public static ComponentBuilder component(Class<?> type) {
        return new ComponentBuilder(type);
    }

    public ComponentBuilder add(Dependency dependency) {
        this.dependencies.add(dependency);
        return this;
    }

    public ComponentBuilder factory(Factory factory) {
        this.factory = factory;
        return this;
    }

    /**
     * Returns the same object, not a copy, so later add or factory calls still change the built
     * component.
     */
    public ComponentBuilder build() {
        return this;
    }

    /**
     * Builds the instance from the caller's container.
     */
    public Object create(ComponentContainer container) {
        // factory must be set first, or this throws NullPointerException; a result that is not of
        // type throws ClassCastException, while a null result passes the cast.
        return this.type.cast(this.factory.create(container));
    }
}
