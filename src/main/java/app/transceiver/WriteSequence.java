/*
 * Parses a list of write steps from JSON and can produce a masked copy of that list for one
 * transceiver. decodeSteps looks at each verified step of length 128 or more and finds the nearest
 * earlier set-page step on the same slave. It then uses the transceiver's FormFactor to choose a
 * decoder, which maps slave, offset and page to one field of the transceiver map. maskDiff
 * replaces each block that matches that field with X characters.
 */
package app.transceiver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.error.ErrorLogger;

import app.util.StringUtil;

import java.util.Map;

/**
 * Data model for the list of write steps returned by the API.
 */
public class WriteSequence { // Purpose to read transceiver write data

    /**
     * An I2C step describes one read or write operation on the I2C bus.
     */
    private final I2cStep[] steps;

    private WriteSequence(I2cStep[] steps) {
        this.steps = steps;
    }

    public I2cStep[] getSteps() {
        return steps;
    }

    /**
     * Expects a top-level object with a Steps array. Each element is parsed as an I2cStep whose
     * Action defaults to Write.
     */
    public static WriteSequence parseWriteSteps(String json) {
        JsonObject data = new JsonParser().parse(json).getAsJsonObject();
        return parse(data);
    }

    private static String decodeQsfpField(int slave, int memoryStart, Map transceiver,
                                          String hex, I2cStep setPages, int blockSize) {
        String out = hex;
        // Only slave 0xA0 at offset 0x80, with a set-page step, is decoded. The page is that
        // step's data with any 0x or 0X removed, and pages other than 00, 02 and 03 keep the hex
        // unchanged.
        if (slave == 0xA0 && memoryStart == 0x80 && setPages != null) {
            String key = setPages.getData();
            key = key.replace("0X", "");
            key = key.replace("0x", "");

            switch (key) {
                case "00":
                    out = maskDiff((String) transceiver.get("SerialID"), hex, blockSize);
                    break;
                case "02":
                    out = maskDiff((String) transceiver.get("CouiCode"), hex, blockSize);
                    break;
                case "03":
                    out = maskDiff((String) transceiver.get("Thresholds"), hex, blockSize);
                    break;
            }
        }
        return out;
    }

    private static String decodeSfpField(int slave, int memoryStart, Map transceiver,
                                         String hex, I2cStep setPages, int blockSize) {
        String field = "";
        String out = hex;
        String key;
        // A0 offset 0 maps to SerialID, A0 offset 0x80 to UserEeprom, A2 offset 0 to Thresholds
        // and A2 offset 0x80 to CouiCode. Any other slave or offset returns the hex unchanged.
        switch (slave) {
            case 0xA0: // A0
                switch (memoryStart) {
                    case 0:
                        field = "SerialID";
                        break;
                    case 0x80:
                        field = "UserEeprom";
                        break;
                    default:
                        return out;
                }
                break;
            case 0xA2: // A2
                switch (memoryStart) {
                    case 0:
                        field = "Thresholds";
                        break;
                    case 0x80:
                        field = "CouiCode";
                        // When there is a set-page step, its data must be exactly 01 for CouiCode,
                        // or 02 or 81 for TuneFields. The data is compared without stripping a 0x
                        // prefix, and any other page leaves the hex unchanged.
                        if (setPages != null) {
                            key = setPages.getData();
                            switch (key) {
                                case "01":
                                    field = "CouiCode";
                                    break;
                                case "02":
                                case "81":
                                    field = "TuneFields";
                                    break;
                                default:
                                    return out;
                            }
                        }
                        break;
                    default:
                        return out;
                }
                break;
            default:
                return out;
        }
        out = maskDiff((String) transceiver.get(field), hex, blockSize);
        return out;
    }

    public static WriteSequence decodeSteps(WriteSequence sequence, TransceiverRequest request) {
        I2cStep[] steps = sequence.getSteps();
        I2cStep[] output = new I2cStep[steps.length];
        Map transceiver = request.getFields();
        int i, j;
        for (i = 0; i < steps.length; i++) {
            I2cStep step = steps[i];
            // Set-page steps, unverified steps and steps with length below 128 are passed through
            // as the same object.
            if (step.isSetPage() || !step.isVerify() || step.getLength() < 128) { // Leave bytes
                // alone
                output[i] = steps[i];
                continue;
            }

            int slave = step.getSlaveAddress();
            int memoryStart = step.getMemoryStart();
            int size = step.getBlockSize();

            // Find the previous SetPages step
            I2cStep setPages = null;
            // The search runs backwards, so the nearest earlier set-page step on the same slave is
            // used; steps on other slaves are skipped.
            for (j = i - 1; j >= 0; j--) {
                if (steps[j].getSlaveAddress() == slave && steps[j].isSetPage()) {
                    setPages = new I2cStep(steps[j]);
                    break;
                }
            }

            // Drops the first two characters of the data, such as a 0x prefix, before decoding.
            String hex = step.getData().substring(2);

            // A form factor other than QSFP, SFP or XFP leaves the hex as it was. A null
            // FormFactor throws, because a switch on a null string does.
            switch ((String) transceiver.get("FormFactor")) {
                case "QSFP":
                    hex = decodeQsfpField(slave, memoryStart, transceiver, hex, setPages, size);
                    break;
                case "SFP":
                    hex = decodeSfpField(slave, memoryStart, transceiver, hex, setPages, size);
                    break;
                case "XFP":
                    hex = decodeXfpField(slave, memoryStart, transceiver, hex, setPages, size);
                    break;
            }

            // Only the data is replaced; every other value is copied from the original step.
            output[i] = new I2cStep(step.getOperation(), slave, memoryStart, hex, step.getLength(),
                    step.getSleepTime(), size, step.isVerify(), step.isSetPage());
        }

        return new WriteSequence(output);
    }

    private static String decodeXfpField(int slave, int memoryStart, Map transceiver,
                                         String hex, I2cStep setPages, int blockSize) {
        String field;
        String out = hex;
        String key;
        // Only slave 0xA0 is decoded. Offset 0 maps to Thresholds and offset 0x80 to SerialID.
        // With a set-page step at 0x80, page 01 maps to SerialID and page 02 to CouiCode. Anything
        // else keeps the hex.
        switch (slave) {
            case 0xA0: // A0
                switch (memoryStart) {
                    case 0:
                        field = "Thresholds";
                        break;
                    case 0x80:
                        field = "SerialID";
                        if (setPages != null) {
                            key = setPages.getData();
                            switch (key) {
                                case "01":
                                    field = "SerialID";
                                    break;
                                case "02":
                                    field = "CouiCode";
                                    break;
                                default:
                                    return out;
                            }
                        }

                        break;
                    default:
                        return out;
                }

                out = maskDiff((String) transceiver.get(field), hex, blockSize);
                break;
            default:
                break;
        }
        return out;
    }

    /**
     * Compares expected hex a with step data b in chunks of size bytes, two hex characters per
     * byte. A chunk of b that equals a's chunk, ignoring case, becomes X characters; otherwise b's
     * chunk is kept. With size 2 the chunks are four characters, so a AABBCCDD and b AABB1234 give
     * XXXX1234. Null input gives null.
     */
    public static String maskDiff(String a, String b, int size) {
        StringBuilder mask = new StringBuilder();
        if (a == null || b == null) {
            return null;
        }
        if (b.startsWith("0x")) {
            b = b.substring(2);
        }
        // Strings that are exactly equal go straight to a string of X characters of the same
        // length.
        if (a.equals(b)) {
            return StringUtil.repeat("X", a.length());
        }
        size = 2 * size;
        String extraX = StringUtil.repeat("X", size);
        for (int i = 0; i < a.length(); i += size) {
            String pa = a.substring(i, i + size);
            String pb = b.substring(i, i + size);
            mask.append(pa.equalsIgnoreCase(pb) ? extraX : pb);
        }
        return mask.toString();
    }

    /**
     * Logs the step count, then parses the steps in array order with Write as the default action.
     */
    private static WriteSequence parse(JsonObject json) {
        JsonArray steps = json.getAsJsonArray("Steps");
        ErrorLogger.log("ApiWriteData", "D Write step count in API: " + steps.size());
        I2cStep[] pages = new I2cStep[steps.size()];
        for (int i = 0; i < steps.size(); i++) {
            I2cStep step = I2cStep.parse(steps.get(i).getAsJsonObject(), I2cStep.Operation.WRITE);
            pages[i] = step;
        }
        return new WriteSequence(pages);
    }
}
