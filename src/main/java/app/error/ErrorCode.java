/*
 * Lists the kinds of failure the app can report, and gives each one fixed, readable text. The
 * constants cover general faults, thread interruption, USB and OTG transfer, reading, writing and
 * checking an optic, server and JSON replies, encryption and missing user data. NONE means that no
 * error occurred. getMessage returns the text set when the constant was declared.
 */
package app.error;

public enum ErrorCode {
    /**
     * NONE is the one constant that means there is no failure.
     */
    NONE("No Error(s)"),
    UNKNOWN("An exception was not handled correctly"),
    GENERIC_ERROR("A generic error occurred"),
    NULL_REFERENCE_ERROR("An unexpected error occurred."),
    NOT_INITIALIZED("A class was not initialized properly"),
    DATA_NOT_SET("The data was not set"),
    THREAD_INTERRUPTED("The thread was interrupted"),
    USB_CONNECTION_FAILED("Failed to open a USB connection"),
    USB_NO_ENDPOINT_IN("Could not find USB IN Endpoint"),
    USB_NO_ENDPOINT_OUT("Could not find USB OUT Endpoint"),
    OTG_SEND_FAIL("Failed to send bytes over the OTG Connection"),
    OTG_RECEIVE_FAIL("Failed to receive bytes over the OTG Connection"),
    OPTIC_TYPE_UNKNOWN("Unknown optic type"),
    OPTIC_NOT_CONNECTED("No optic plugged in."),
    OPTIC_MULTIPLE_SLOTS("Both optic slots are occupied"),
    OPTIC_NOT_RECOGNIZED("An unexpected transceiver was plugged in"),
    OPTIC_NOT_SUPPORTED("Optic type is not supported"),
    OPTIC_NOT_TUNABLE("This optic has no channels to tune to"),
    READ_FAILURE("Failed reading data from the optic"),
    READ_TIMEOUT("Timed out while reading the optic"),
    WRITE_FAILURE("Failed writing data to the optic"),
    WRITE_TIMEOUT("Timed out while writing the optic"),
    VERIFICATION_FAILURE("Verification Failure!"),
    VERIFICATION_TIMEOUT("Timed out while verifying the optic"),
    READ_FAILURE_ALL_FIELDS("None of the fields were read successfully from the optic"),
    JSON_PARSE_ERROR("Server returned invalid response"),
    JSON_NO_VERIFY("JSON is missing IsVerified property"),
    REQUEST_FAIL("Server request failure"),
    REQUEST_TIMEOUT("Server request timeout"),
    NOT_CONNECTED("Could not connect to the internet"),
    ENCRYPTION_ERROR("Failure during encryption / decryption"),
    USER_INFO_NOT_PRESENT("User information is not present");

    /**
     * This text is for display and logs only; callers should compare the constant itself, not this
     * string.
     */
    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
