package app.heartbeat;

/**
 * Marks a part of the program that sends heartbeats; the controller takes the set of them.
 */
public interface HeartbeatDependency {
}
