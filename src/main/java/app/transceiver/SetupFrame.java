package app.transceiver;

import app.crypto.HexUtils;

/**
 * This object specifies the clock speed, delay, offset, size, limit and sequence number of the
 * 64 byte setup frame.
 * <pre>
 * Byte offset   Description
 * 0             Setup frame command (6)
 * 1-4           Clock speed
 * 5             Delay
 * 6             Offset
 * 7-8           Size
 * 9-10          Limit
 * 11            Sequence number
 * 12-13         0xFF
 * 14-63         Unused (0)
 * </pre>
 */
public class SetupFrame {
    private final int clockRate,  offset, size, limit, sequence, maxValue, delay;

    public SetupFrame() {
        // Clock speed in Hz:
        clockRate = 100_000; // 100kHz
        delay = 10;
        offset = 0;
        size = 0x300;
        limit = size;
        sequence = 1;
        maxValue = 0xFF;
    }

    public byte[] toBytes() {
        // Fixed 64-byte frame; bytes 14 to 63 stay zero because Java zero-fills new arrays.
        byte[] frameBytes = new byte[64];
        int i = 0; // current byte

        frameBytes[i++] = 6;

        // clock speed
        frameBytes[i++] = HexUtils.byteAt(clockRate, 0);
        frameBytes[i++] = HexUtils.byteAt(clockRate, 1);
        frameBytes[i++] = HexUtils.byteAt(clockRate, 2);
        frameBytes[i++] = HexUtils.byteAt(clockRate, 3);

        // Delay and offset each take only byte index 3 of their int, one frame byte apiece.
        frameBytes[i++] = HexUtils.byteAt(delay, 3);
        frameBytes[i++] = HexUtils.byteAt(offset, 3);

        // size
        frameBytes[i++] = HexUtils.byteAt(size, 2);
        frameBytes[i++] = HexUtils.byteAt(size, 3);

        frameBytes[i++] = HexUtils.byteAt(limit, 2);
        frameBytes[i++] = HexUtils.byteAt(limit, 3);
        // Sequence also gets a single byte.
        frameBytes[i++] = HexUtils.byteAt(sequence, 3);

        // 0xFF
        frameBytes[i++] = HexUtils.byteAt(maxValue, 2);
        // This last write does not advance i, so any field added after it needs i++ here.
        frameBytes[i] = HexUtils.byteAt(maxValue, 3);

        return frameBytes;
    }
}
