/*
 * Package-private immutable Message that returns the code, payload and priority given to its
 * constructor; Message.of builds one with a null code.
 */
package app.messaging;

/**
 * Message holding the code, payload and priority that it was made with.
 */
final class DefaultMessage extends Message {
    private final Integer code;
    private final Object payload;
    private final Priority priority;

    DefaultMessage(Integer code, Object payload, Priority priority) {
        this.code = code;
        this.payload = payload;
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return this.priority;
    }

    @Override
    public Integer getCode() {
        return this.code;
    }

    @Override
    public Object getPayload() {
        return this.payload;
    }
}
