/*
 * Abstract message type whose of factory builds a DefaultMessage; callers read priority, code and
 * payload through the accessors.
 */
package app.messaging;

/**
 * Only the priority, code and payload accessors are defined here; concrete messages supply the
 * values.
 */
public abstract class Message {

    /**
     * Wraps the payload in a message with the highest priority.
     */
    public static Message of(Object payload) {
        // The code is left null; only the payload and the highest priority are set.
        return new DefaultMessage(null, payload, Priority.HIGHEST);
    }

    public abstract Priority getPriority();
    /**
     * May return null, since Message.of leaves the code unset.
     */
    public abstract Integer getCode();
    public abstract Object getPayload();
}
