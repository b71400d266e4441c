/*
 * Declares the fixed I2C read and write steps for each optic family as shared constants built once
 * at class load. A StepPlan pairs an OpticType with named StepSets, and each StepSet is an
 * optional page-select write followed by one read, so every field is read as one half-page.
 */
package app.optic;

import app.transceiver.I2cStep;
import app.transceiver.StepPlan;
import app.transceiver.StepSet;

import static app.transceiver.I2cStep.Operation.READ;
import static app.transceiver.I2cStep.Operation.WRITE;

/**
 * Where each field lies in the optic's memory, after the public maps: SFF-8472 for SFP (serial ID
 * at A0h, diagnostics at A2h, A2h pages by byte 127), SFF-8636 for QSFP and INF-8077 for XFP (one
 * address A0h, upper pages selected by byte 127). Every field is a 128-byte block, so the vendor
 * serial number sits at bytes 68 to 83 of SerialID and the RX power at bytes 104 and 105 of
 * Thresholds in every family.
 */
public abstract class MemoryMap {
    private static final int A0 = 0xA0;
    private static final int A2 = 0xA2;
    private static final int PAGE_SELECT = 0x7F;
    private static final int UPPER = 0x80;
    private static final int SLEEP = 10;

    /** Slot status: the identifier byte, A0h byte 0 (see OpticType). */
    public static final I2cStep statusStep = new I2cStep(READ, A0, 0x00, 1, SLEEP);
    /** Connector type, A0h byte 2: 0x21 (copper pigtail) marks a DAC cable. */
    public static final I2cStep connectorTypeStep = new I2cStep(READ, A0, 0x02, 1, SLEEP);
    /** A2h lower page; MftBus.getTemperature takes bytes 96 to 99 of it. */
    public static final I2cStep temperatureStep = new I2cStep(READ, A2, 0x00, 128, SLEEP);

    /** Type field steps, run before and after each session: back to the default page. */
    public static final I2cStep sfpWriteStep = pageStep(A2, "00");
    /**
     * QSFP and XFP reset page select on A0h and SFP on A2h, matching where each family pages its
     * upper memory.
     */
    public static final I2cStep qsfpWriteStep = pageStep(A0, "00");
    public static final I2cStep xfpWriteStep = pageStep(A0, "01");

    /**
     * CouiCode, for example, writes 01 to A2h byte 127 and then reads A2h bytes 128 to 255; the
     * reads that need no page come before the paged ones.
     */
    public static final StepPlan sfpPlan = new StepPlan(OpticType.SFP, new StepSet[]{
            field("SerialID", A0, 0x00, null),
            field("UserEeprom", A0, UPPER, null),
            field("Thresholds", A2, 0x00, null),
            field("CouiCode", A2, UPPER, "01"),
            field("TuneFields", A2, UPPER, "02")});

    /** A DAC cable has no A2h diagnostics. */
    public static final StepPlan sfpDacPlan = new StepPlan(OpticType.SFP_DAC, new StepSet[]{
            field("SerialID", A0, 0x00, null),
            field("UserEeprom", A0, UPPER, null)});

    /**
     * Every QSFP field selects a page first, even SerialID, so no read depends on the page left by
     * an earlier step.
     */
    public static final StepPlan qsfpPlan = new StepPlan(OpticType.QSFP, new StepSet[]{
            field("SerialID", A0, UPPER, "00"),
            field("CouiCode", A0, UPPER, "02"),
            field("Thresholds", A0, UPPER, "03")});

    /**
     * Thresholds is read first from the lower half with no page write, and the two paged reads
     * follow.
     */
    public static final StepPlan xfpPlan = new StepPlan(OpticType.XFP, new StepSet[]{
            field("Thresholds", A0, 0x00, null),
            field("SerialID", A0, UPPER, "01"),
            field("CouiCode", A0, UPPER, "02")});

    /** Power read of boards below level 3, which check for an SFP first: A2h lower page. */
    public static final StepPlan BASIC_PLAN = new StepPlan(OpticType.SFP, new StepSet[]{
            field("Thresholds", A2, 0x00, null)});

    /** Power read of level 3 boards, which check no type; the calibration comes from temperatureStep. */
    public static final StepPlan POWER_PLAN = new StepPlan(OpticType.NONE, new StepSet[]{
            field("Thresholds", A2, 0x00, null)});

    /**
     * Builds a one-step write of the page string to byte 127 of the given slave address; the
     * remaining arguments are the same for every page step.
     */
    private static I2cStep pageStep(int slave, String page) {
        return new I2cStep(WRITE, slave, PAGE_SELECT, page, 1, SLEEP, 1, false, true);
    }

    /**
     * A 128-byte read, after a page select when page is given.
     */
    private static StepSet field(String name, int slave, int start, String page) {
        // start is the first byte of the read: 0x00 for the lower half and UPPER for the upper
        // half.
        I2cStep read = new I2cStep(READ, slave, start, 128, SLEEP);
        // The page write comes first so the read lands on the selected page; without a page, the
        // set is the read alone.
        return new StepSet(name, page == null ? new I2cStep[]{read} : new I2cStep[]{pageStep(slave, page), read});
    }
}
