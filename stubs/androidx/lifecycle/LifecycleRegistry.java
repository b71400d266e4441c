// Stand-in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime, an AAR that Maven cannot put
// on a class path): holds an owner's lifecycle state, moved with setCurrentState(State), and tells its observers
// each event on the way.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
    private final LifecycleOwner owner;
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    /** Moves to the state step by step, each step's event told to the observers. */
    public void setCurrentState(State next) {
        while (this.state != next) {
            Event event = this.state.compareTo(next) < 0 ? Event.upFrom(this.state) : Event.downFrom(this.state);
            if (event == null) {
                this.state = next;
                return;
            }
            this.state = event.getTargetState();
            for (LifecycleEventObserver observer : new ArrayList<>(this.observers.values())) {
                observer.onStateChanged(this.owner, event);
            }
        }
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // Only stores the observer; the library's LifecycleRegistry also sends a new observer each
        // event from its start up to the current state at once.
        this.observers.put(observer, Lifecycling.lifecycleEventObserver(observer));
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        this.observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return this.state;
    }
}
