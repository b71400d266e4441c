package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each command, in order, on one background daemon thread (Tasks.backgroundExecutor).
 */
final class InternalExecutor implements Executor {

    private final ExecutorService service = Executors.newSingleThreadExecutor(command -> {
        Thread thread = new Thread(command, "tasks-background");
        thread.setDaemon(true);
        return thread;
    });

    @Override // Executor
    public final void execute(Runnable command) {
        this.service.execute(command);
    }
}
