package tasks;

/**
 * Marker type of BlockingTaskListener's constructor argument; it carries nothing and may be null.
 */
final class ListenerToken {

    private ListenerToken() {
    }
}
