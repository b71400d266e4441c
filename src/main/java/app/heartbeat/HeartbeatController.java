/*
 * Provides HeartbeatService as a component that needs a Context and a set of HeartbeatDependency.
 * checkHeartbeat asks a HeartbeatStore, created lazily from the Context on first use, whether an
 * SDK-specific heartbeat and a global heartbeat are due at the current time, and combines the two
 * answers into a HeartbeatType. The set and executor are stored when the controller is built.
 */
package app.heartbeat;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.components.ComponentBuilder;
import app.components.ComponentContainer;
import app.components.Dependency;
import app.components.LazyProvider;
import app.inject.Provider;

public class HeartbeatController implements HeartbeatService {
    private static final ThreadFactory threadFactory = r -> newHeartbeatThread(r);
    private Provider storage;
    private final Set sdkSet;
    private final Executor executor;

    private HeartbeatController(Context context, Set set) {
        // Zero core threads with a 30-second keep-alive let the single worker thread end when
        // idle, and the unbounded queue holds extra tasks instead of rejecting them.
        this(new LazyProvider(() -> createStorage(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory));
    }

    public static ComponentBuilder getComponent() {
        return ComponentBuilder.component(HeartbeatService.class).add(Dependency.required(Context.class)).add(Dependency.setOf(HeartbeatDependency.class)).factory(componentContainer -> createController(componentContainer)).build();
    }

    private static HeartbeatService createController(ComponentContainer componentContainer) {
        return new HeartbeatController(componentContainer.get(Context.class), componentContainer.setOf(HeartbeatDependency.class));
    }

    private static HeartbeatStore createStorage(Context context) {
        return HeartbeatStore.create(context);
    }

    private static Thread newHeartbeatThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    @Override
    public HeartbeatService.HeartbeatType checkHeartbeat(String id) {
        boolean currentSdk;
        boolean currentGlobal;
        long now = System.currentTimeMillis();
        // Both checks use the same timestamp, so the SDK and global answers refer to one moment.
        currentSdk = ((HeartbeatStore) this.storage.get()).checkSdk(id, now);
        currentGlobal = ((HeartbeatStore) this.storage.get()).checkGlobal(now);
        // Both due gives COMBINED; otherwise the global answer wins over the SDK answer, and
        // neither gives NONE.
        return (currentSdk && currentGlobal) ? HeartbeatService.HeartbeatType.COMBINED : currentGlobal ? HeartbeatService.HeartbeatType.GLOBAL : currentSdk ? HeartbeatService.HeartbeatType.SDK : HeartbeatService.HeartbeatType.NONE;
    }

    /**
     * Takes the provider and executor directly; the private constructor passes in the lazy store
     * and the single-thread pool.
     */
    HeartbeatController(Provider lazyProvider, Set set, Executor executor) {
        this.storage = lazyProvider;
        this.sdkSet = set;
        this.executor = executor;
    }
}
