/*
 * Turns a two-byte reading from a transceiver memory dump into a dBm string, adding the
 * calibration offset after the conversion.
 */
package app.transceiver;

import app.crypto.HexUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class OpticalPower {

    private final float offset;
    private final int rawValue;

    public OpticalPower(byte[] rxPowerBytes, float calibrationOffset) {
        this.rawValue = HexUtils.unsignedByte(rxPowerBytes[104]) * 256 + HexUtils.unsignedByte(rxPowerBytes[105]);
        this.offset = calibrationOffset;
    }

    private float computeDbm() {
        // Zero has no logarithm, so it maps to -40.1, which formatDbm reports as below -40. Other
        // readings scale so that 10000 gives 0 dBm and 1000 gives -10.
        if (rawValue == 0)
            return -40.1f;
        return (float) Math.log10(rawValue / 10000.0f) * 10.0f;
    }

    public String formatDbm() {
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMinimumFractionDigits(2);
        fmt.setMaximumFractionDigits(2);
        fmt.setRoundingMode(RoundingMode.HALF_EVEN);
        double value = computeDbm() + offset;
        if (value <= offset + -40.0)
            return "< -40.00 dBm";
        return fmt.format(value) + " dBm";
    }
}
