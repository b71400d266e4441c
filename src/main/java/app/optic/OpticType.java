/*
 * Maps a status byte to an optic kind; each constant pairs its code with the family name that
 * toString returns, so several constants print the same.
 */
package app.optic;

/**
 * The optic in the board's slot, told by the status byte that MemoryMap.statusStep reads: the
 * SFF-8024 identifier (A0h byte 0) of the plugged optic. An empty slot answers nothing, which
 * MftBus reads as 0xFF. toString() gives the family name that WriteSequence uses as FormFactor.
 */
public enum OpticType {
    NONE(0xFF, "NONE"),
    SFP(0x03, "SFP"),
    /** Vendor-specific identifier of the ONS SFPs. */
    SFP_ONS(0x80, "SFP"),
    SFP_DWDM(0x0B, "SFP"),
    /** Not a status code: MftBus gives it for an SFP whose connector type byte is 0x21. */
    SFP_DAC(-1, "SFP"),
    /** QSFP28. */
    QSFP(0x11, "QSFP"),
    QSFP_0C(0x0C, "QSFP"),
    /** QSFP+. */
    QSFP_0D(0x0D, "QSFP"),
    XFP(0x06, "XFP"),
    /** Board code for an optic in each of its two slots. */
    BOTH_OCCUPIED(0xFE, "BOTH_OCCUPIED"),
    UNKNOWN(-1, "UNKNOWN");

    private final int code;
    private final String formFactor;

    OpticType(int code, String formFactor) {
        this.code = code;
        this.formFactor = formFactor;
    }

    /**
     * Codes that name no optic give UNKNOWN.
     */
    public static OpticType fromCode(byte code) {
        // Constants are scanned in declaration order, and the first matching code wins.
        for (OpticType type : values()) {
            // Masking turns the signed byte into 0 to 255: byte -1 becomes 255 and matches NONE,
            // and (byte) 0x80, which is -128, becomes 128 and matches SFP_ONS. Codes of -1 never
            // match, so SFP_DAC never comes from here and UNKNOWN comes only from the fallback.
            if (type.code == (code & 0xFF)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return this.formFactor;
    }
}
