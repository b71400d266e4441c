/*
 * Holds one error entry that cannot be changed: its ErrorCode, the timestamp and stack trace the
 * caller gave, and a caller message. Only the code and the message have getters.
 */
package app.error;

public class ErrorRecord {
    private final ErrorCode code;
    private final long timestamp;
    private final String stackTrace;
    private final String message;

    public ErrorRecord(ErrorCode code, long timestamp, String stackTrace, String message) {
        this.code = code;
        this.timestamp = timestamp;
        this.stackTrace = stackTrace;
        this.message = message;
    }

    public ErrorCode getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
