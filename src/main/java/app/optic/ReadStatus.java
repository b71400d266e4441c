/*
 * Maps the reply's status byte to one of four states by its code.
 */
package app.optic;

/**
 * Status byte of the board's read reply (report 0x13, byte 1). Only COMPLETE carries data.
 */
public enum ReadStatus {
    IDLE(0),
    BUSY(1),
    COMPLETE(2),
    ERROR(3);

    private final int code;

    ReadStatus(int code) {
        this.code = code;
    }

    /**
     * Codes other than the four known ones read as ERROR.
     */
    public static ReadStatus fromCode(byte code) {
        for (ReadStatus status : values()) {
            // The byte is compared as a signed value, which works here because the known codes are
            // 0 to 3.
            if (status.code == code) {
                return status;
            }
        }
        return ERROR;
    }
}
