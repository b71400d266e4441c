package app.messaging;

/**
 * The receiver that a message was handed to, passed along to MessageListener.onMessage.
 */
public interface Subscriber {
}
