/*
 * Reads and writes an optic module's memory as I2C steps, sending fixed 64-byte frames through a
 * UsbDeviceConnector. A read sends one frame that selects the start address, then polls
 * slave-request frames until the step's byte count has arrived. A write splits hex data into
 * blocks and sends one page frame per block. readOptic classifies the module from a status byte,
 * picks the matching StepPlan, reads each page into a map and adds the USB device's identity
 * strings. On devices whose speed level is 3, every read and write is wrapped in mode frames that
 * switch to RX or TX and then off.
 */
package transceiver;

import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.crypto.HexUtils;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.optic.MemoryMap;
import app.optic.OpticType;
import app.optic.ReadStatus;
import app.transceiver.GpioPreset;
import app.transceiver.I2cStep;
import app.transceiver.PinConfig;
import app.transceiver.SetupFrame;
import app.transceiver.StepPlan;
import app.transceiver.StepSet;
import app.transceiver.TransceiverRequest;
import app.util.ByteUtil;
import app.util.StringUtil;

public class MftBus {
    private final UsbDeviceConnector device;
    private final SetupFrame commands;

    /**
     * Gives the byte count of the next block: the requested size, cut to the bytes before the
     * first XX and then to the bytes left. Example: "AABBXXCC" with size 8 finds XX at index 4,
     * giving 2. "AABB" with size 8 has only 4 characters, giving 2.
     */
    public static int clampByteCount(String hexData, int requestedBlockSize) {
        hexData = hexData.toUpperCase();
        int maxBlockSize = requestedBlockSize;

        // Does the data contain an Xx seq?
        int xxIndex = hexData.indexOf("XX");
        if (xxIndex != -1) {
            int xxBlockSize = (xxIndex / 2);
            if (xxBlockSize <= maxBlockSize)
                maxBlockSize = xxBlockSize;
        }

        // Is the current data too small?
        if (hexData.length() < (maxBlockSize * 2)) {
            maxBlockSize = (hexData.length() / 2);
        }

        return maxBlockSize;
    }

    private enum Mode {
        RX,
        TX,
        OFF
    }

    /**
     * Devices at any other speed level get no mode frames. OFF sends the two frames whose last
     * byte is 0; RX and TX each send one frame ending in -1.
     */
    private void setMode(Mode mode) {
        if (device.getSpeedLevel() != 3)
            return;
        byte[] txReq = new byte[]{0x04, -3, -1};
        byte[] rxReq = new byte[]{0x04, -2, -1};
        byte[] modeReq1 = new byte[]{0x04, -2, 0};
        byte[] modeReq2 = new byte[]{0x04, -3, 0};
        switch (mode) {
            case OFF:
                device.send(modeReq1);
                device.send(modeReq2);
                break;
            case RX:
                device.send(rxReq);
                break;
            case TX:
                device.send(txReq);
                break;
        }
    }

    // Requests the next chunk of a pending read of the given length
    private byte[] buildSlaveRequest(int length) {
        byte[] frame = new byte[64];

        frame[0] = 0x12;
        frame[1] = 0x00;
        frame[2] = 0x12;
        // Only the low 8 bits of length fit, so lengths above 255 wrap.
        frame[3] = (byte) length;

        return frame;
    }

    /**
     * readBytes passes a length high byte of 0, the length's low byte and an address width of 1.
     * So only one-byte start addresses and the low 8 bits of the length are carried.
     */
    private byte[] buildWriteRequest(byte slaveAddress, byte lengthHigh, byte lengthLow, byte addressWidth, byte address) {
        byte[] frame = new byte[64];

        frame[0] = 0x11;
        frame[1] = slaveAddress;
        frame[2] = lengthHigh;
        frame[3] = lengthLow;
        frame[4] = addressWidth;
        frame[5] = address;

        return frame;
    }

    /**
     * Returns true only when no byte position differs, logging each one that does. The loop runs
     * over the expected bytes, so actual must be at least as long as expected.
     */
    private boolean logMismatches(String expectedStr, String actualStr) {
        ErrorLogger.log("MFTBus", "Step failed, outputting mistakes...");

        byte[] expected = HexUtils.parseHexBytes(expectedStr);
        byte[] actual = HexUtils.parseHexBytes(actualStr);
        boolean allPass = true;
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != actual[i]) {
                ErrorLogger.log("MFTBus", "Byte " + i + " was " + Integer.toHexString(actual[i]) + " instead of " + Integer.toHexString(expected[i]));
                allPass = false;
            }
        }
        return allPass;
    }

    /**
     * Returns null after logging an error code when no module is found, both slots are occupied,
     * the type is unsupported, or readFields fails. Otherwise the map holds one entry per page
     * that read without error, plus FormFactor.
     */
    public TransceiverRequest readOptic() {
        OpticType opticType = getOpticType();
        Map valueMap = null;

        StepPlan plan;
        // SFP, SFP_ONS and SFP_DWDM share one plan while SFP_DAC has its own, and the three QSFP
        // codes share another.
        switch(opticType) {
            case XFP:
                plan = MemoryMap.xfpPlan;
                break;
            case SFP:
            case SFP_ONS:
            case SFP_DWDM:
                plan = MemoryMap.sfpPlan;
                break;
            case SFP_DAC:
                plan = MemoryMap.sfpDacPlan;
                break;
            case QSFP:
            case QSFP_0C:
            case QSFP_0D:
                plan = MemoryMap.qsfpPlan;
                break;
            case BOTH_OCCUPIED:
                ErrorLogger.error("MFTBus", ErrorCode.OPTIC_MULTIPLE_SLOTS);
                return null;
            case NONE:
                ErrorLogger.error("MFTBus", ErrorCode.OPTIC_NOT_CONNECTED);
                return null;
            default:
                ErrorLogger.error("MFTBus", ErrorCode.OPTIC_NOT_SUPPORTED);
                return null;
        }

        // Read all available pages
        valueMap = readFields(plan);

        if (valueMap == null) {
            return null;
        } else {
            valueMap.put("FormFactor", opticType.toString());
        }

        // Setup manufacturer structure
        JsonObject mftData = new JsonObject();
        mftData.addProperty("VendorName", device.getManufacturer());
        mftData.addProperty("SerialNumber", device.getSerial());
        mftData.addProperty("PartName", device.getProductName());

        TransceiverRequest res = new TransceiverRequest(valueMap, mftData);

        ErrorLogger.log("MFTBus", "Done Reading optic...");

        return res;
    }

    /**
     * Runs the steps in order. Write steps run until the first read step, whose hex result is
     * returned at once, so any later steps are skipped. With no read step the result is null. The
     * IOException messages contain "read" or "write", which readFields checks to choose an error
     * code.
     */
    private String readField(StepSet stepSet) throws IOException {
        ErrorLogger.log("MFTBus", "reading field: " + stepSet.getName());

        for (I2cStep step : stepSet.getSteps()) {
            switch (step.getOperation()) {
                case READ:
                    String res = readHexString(step);
                    if (StringUtil.isNullOrEmpty(res) || res.equalsIgnoreCase("error"))
                        throw new IOException("Unable to read memory field");
                    else {
                        String slaveAddr = "0x" + HexUtils.toHexByte((byte) step.getSlaveAddress());
                        String memStart = "0x" + HexUtils.toHexByte((byte) step.getMemoryStart());
                        String lengthConst = String.valueOf(step.getLength());

                        ErrorLogger.log("MFTBus", "ReadStep... MemoryStart: " + memStart + " - SlaveAddress: " + slaveAddr + " - Length: " + lengthConst + " - RESULT: " + res);

                        return res;
                    }
                case WRITE:
                    if (!writeStep(step))
                        throw new IOException("Unable to write memory field");
                    break;
                default:
                    ErrorLogger.log("MFTBus", "Unspecified action");
            }
        }

        return null;
    }

    /**
     * Returns 0xff when the device is disconnected or the read gives no bytes; getOpticType
     * retries while it gets that value.
     */
    private byte readStatusByte() {
        if (!device.isConnected())
            return (byte) 0xff;

        byte[] res = readBytes(MemoryMap.statusStep);

        return res != null && res.length > 0 ? res[0] : (byte) 0xff;
    }

    private String readHexString(I2cStep s) {
        return HexUtils.toHex(readBytes(s));
    }

    // Selects memory banks and reads data
    private byte[] readBytes(I2cStep s) {
        int memStart = s.getMemoryStart();
        int length = s.getLength();

        byte[] allBytes;
        // RX mode is entered before the try. The finally switches it off on every exit from the
        // try, including the early return and any exception.
        setMode(Mode.RX);

        try {
            // Select memory bank by setting it to the beginning of the step
            device.send(buildWriteRequest((byte) s.getSlaveAddress(), (byte) 0x00, (byte) length, (byte) 0x01, (byte) memStart));

            SystemClock.sleep(s.getSleepTime());

            allBytes = new byte[length];

            int read = 0;
            byte[] reply;
            byte operationAttempts = 0;

            // Each pass asks for the full length again and appends the chunk after the bytes
            // already read. Failed or empty replies share one counter that is never reset: five
            // retries are allowed, and the sixth failure returns an empty array, which
            // getTemperature and getOpticType check for.
            while (read < length) {
                device.send(buildSlaveRequest(length));
                reply = new byte[64];
                reply[0] = 0x13;
                device.receive(reply);

                SystemClock.sleep(s.getSleepTime());

                byte statusByte = reply[1];
                ReadStatus status = ReadStatus.fromCode(statusByte);
                // Reply layout as used here: byte 1 is the status, byte 2 is the unsigned count of
                // data bytes in this chunk, and data starts at byte 3.
                int chunkSize = HexUtils.unsignedByte(reply[2]);

                if (status != ReadStatus.COMPLETE || chunkSize <= 0) {
                    // Exit if we have failed this read request often
                    if (++operationAttempts > 5) {
                        return new byte[0];
                    }

                    continue;
                }

                // Copying stops at length even if the chunk reports more, so allBytes is not
                // overrun.
                for (int curSize = 0; curSize < chunkSize && read < length; curSize++, read++) {
                    // The "+ 3" means that we skip the first 3 bookkeeping bytes
                    allBytes[read] = reply[curSize + 3];
                }

                if (read >= length)
                    break;
            }
        } finally {
            setMode(Mode.OFF);
        }

        return allBytes;
    }

    /**
     * Reads the step's memory back and compares it with the step's data minus its first two
     * characters, so that data must carry a two-character prefix such as 0x. The comparison
     * ignores case, and an empty or "error" read fails. When the strings differ but logMismatches
     * finds no differing byte, the result depends on whether ErrorLogger holds a last error.
     */
    public boolean verifyStep(I2cStep step) {
        String expectedData = step.getData().substring(2).toUpperCase();
        String readResult = readHexString(step);
        String slaveAddr = "0x" + HexUtils.toHexByte((byte) step.getSlaveAddress());
        String memStart = "0x" + HexUtils.toHexByte((byte) step.getMemoryStart());
        ErrorLogger.log("MFTBus", "verifying...");
        ErrorLogger.log("MFTBus", "writeStepString... MemoryStart: " + memStart + " - SlaveAddress: " + slaveAddr + " - Data: " + expectedData);
        ErrorLogger.log("MFTBus", "result: " + readResult);

        if (readResult.compareTo("") == 0) {
            return false;
        } else if (readResult.compareTo("error") == 0) {
            return false;
        } else if (readResult.compareToIgnoreCase(expectedData) == 0) {
            ErrorLogger.log("MFTBus", "Step succeeded! ");
            return true;
        } else {
            if (!logMismatches(expectedData, readResult))
                return false;

            return ErrorLogger.getLastError() == null;
        }
    }

    // Returns true / false depending on whether writing was successful or not
    public boolean writeStep(I2cStep s) {
        setMode(Mode.TX); // enter tx mode
        try {

            // SlaveAddress and memory start values are sent as bytes
            byte slaveAddr = (byte) s.getSlaveAddress();
            byte memStart = (byte) s.getMemoryStart();

            // Data is sent as hex values encoded inside a string at 2 characters per byte
            // Strip possible 0x prefixes if necessary, force all values to Upper before parsing them
            String data = s.getData().toUpperCase();
            int minSleep = s.getSleepTime();

            ErrorLogger.log("MFTBus", "WriteStep... MemoryStart: 0x" + HexUtils.toHexByte(memStart) + " - SlaveAddress: 0x" + HexUtils.toHexByte(slaveAddr) + " - Data: " + data);

            if (data.startsWith("0X"))
                data = data.substring(2);

            // Each loop pass uses up two hex characters per byte, and memStart moves past each XX
            // and each written block so addresses follow the data. Example: "0X11XX2233" from 0x10
            // with block size 8 writes 11 at 0x10, skips 0x11, then writes 22 33 at 0x12.
            while (StringUtil.isNotEmpty(data)) {
                // xx = don't care : just increase the memory start by 1
                if (data.substring(0, 2).equalsIgnoreCase("XX")) {
                    memStart++;
                    data = data.substring(2);
                    continue;
                }

                ErrorLogger.log("MFTBus", "Writing to memory field: " + memStart);

                int blockSize = clampByteCount(data, s.getBlockSize());
                int hexLength = (blockSize * 2);
                // Take the actual block, don't go past it
                String dataBlock = data.substring(0, hexLength);

                byte[] dataBytes;

                // Byte 0 holds the start address, so the page is one byte longer than the block.
                dataBytes = new byte[blockSize + 1];
                byte[] convertedBytes = HexUtils.hexToBytes(dataBlock);

                System.arraycopy(convertedBytes, 0, dataBytes, 1, convertedBytes.length);

                data = data.substring(hexLength);

                // Insert the memory start at the beginning of the buffer
                dataBytes[0] = memStart;

                if (!sendPage(slaveAddr, dataBytes, minSleep)) {
                    ErrorLogger.error("MFTBus", ErrorCode.WRITE_FAILURE);
                    return false;
                }

                // memStart is a byte, so an address past 0xFF wraps to 0x00.
                memStart += blockSize;
            }

            return true;
        } finally {
            setMode(Mode.OFF); // exit tx mode
        }
    }

    /**
     * Frame layout: byte 1 is the slave address, byte 2 is the payload length, and the payload
     * starts at byte 3, so a payload over 61 bytes does not fit. The write counts as successful
     * only if all 64 bytes were sent. The sleep happens either way.
     */
    private boolean sendPage(byte slaveAddr, byte[] dataBytes, int minSleep) {
        byte[] frame = new byte[64];

        frame[0] = 0x14;
        frame[1] = slaveAddr; // slave address to write to
        frame[2] = (byte) dataBytes.length; // how much data should be written?
        System.arraycopy(dataBytes, 0, frame, 3, dataBytes.length); // Pass the data as the rest of the command

        int usbOutputResult = device.send(frame);

        SystemClock.sleep(minSleep);

        return usbOutputResult == 64;
    }

    /**
     * Returns -1 when disconnected, and 0.0 for an empty read or a value outside -4 to 4, so 0.0
     * also stands for failure. The bytes at offsets 96 to 99 are reversed and read as a big-endian
     * float, so they are stored low byte first.
     */
    public float getTemperature() {
        byte[] bytes;
        float res;

        // Make sure the device is still connected
        if (!device.isConnected()) {
            return -1f;
        }

        bytes = readBytes(MemoryMap.temperatureStep);

        if (bytes.length == 0)
            return 0.0f;

        // Copy value from parsed buffer
        byte[] temp = Arrays.copyOfRange(bytes, 96, 100);

        ByteUtil.reverseBytes(temp);

        // Return it as a floating point value instead of a 4 byte int
        res = ByteBuffer.wrap(temp).getFloat();
        if (res > 4f || res < -4f)
            return 0.0f;

        return res;
    }

    /**
     * Returns null when disconnected. A failing page is counted and logged, but the other pages
     * are still read and the failed page's name is left out of the map. When every page fails, or
     * there are no pages (0 >= 0), it logs READ_FAILURE_ALL_FIELDS and returns null.
     */
    public Map readFields(StepPlan plan) {
        if (!device.isConnected())
            return null;

        Map map = new HashMap();
        StepSet[] pages = plan.getPages();
        int failedReads = 0;

        for (StepSet stepSet : pages) {
            try {
                String result = readField(stepSet);
                map.put(stepSet.getName(), result);
            } catch (IOException ex) {
                failedReads++;

                String errMsg = ex.getMessage();
                if (errMsg.contains("write"))
                    ErrorLogger.error("MFTBus", ErrorCode.WRITE_FAILURE);
                else if (errMsg.contains("read"))
                    ErrorLogger.error("MFTBus", ErrorCode.READ_FAILURE);
            }
        }

        if (failedReads >= pages.length) {
            ErrorLogger.error("MFTBus", ErrorCode.READ_FAILURE_ALL_FIELDS);
            return null;
        }

        return map;
    }

    /**
     * Sends the SetupFrame bytes, then a frame with one bit per output pin and one bit per
     * push-pull pin, then an output polarity frame. Only pin numbers 0 to 7 map to a bit. Example:
     * pin 0 push-pull enabled and pin 2 open-drain disabled give 0x05, 0x01 and polarity 0xFE.
     */
    public void configurePins(GpioPreset preset) {
        // Configure the GPIO pins to function as output / input pins
        byte gpioEnabled = 0x00;
        byte gpioOutput = 0x00;
        byte outputOrder = (byte) 0xff;

        PinConfig[] pins = preset.pins;

        // Configure bank itself
        device.send(commands.toBytes());
        SystemClock.sleep(50);

        for (int i = 0; i < pins.length; i++) {
            PinConfig pin = pins[i];
            byte pinBit = (byte) (1 << pin.getNumber());
            boolean enabled = pin.isEnabled();

            switch (pin.getType()) {
                case OUTPUT_PUSHPULL:
                    gpioEnabled |= pinBit;
                    gpioOutput |= pinBit;
                    break;
                case OUTPUT_OPENDRAIN:
                    gpioEnabled |= pinBit;
                    gpioOutput &= ~pinBit;
                    break;
                case INPUT:
                default:
                    break;
            }

            if (enabled) {
                // XOR starts from all ones, so each enabled pin clears its bit, and a pin listed
                // twice as enabled sets it back.
                outputOrder ^= pinBit;
            }
        }

        byte[] bytes = new byte[64];

        bytes[0] = 0x02;
        bytes[1] = gpioEnabled;
        bytes[2] = gpioOutput;
        bytes[3] = 0x00;
        bytes[4] = 0x00;

        device.send(bytes);

        SystemClock.sleep(50);

        bytes = new byte[64];

        // Configure Output polarity
        bytes[0] = 0x04;
        bytes[1] = outputOrder;
        bytes[2] = (byte) 0xFF;

        device.send(bytes);
    }

    public OpticType getOpticType() {
        byte statusByte;
        OpticType res = null;

        // Make sure the device is still connected
        if (!device.isConnected())
            return OpticType.NONE;

        // Reads up to five times while the byte is 0xff; if all five reads give 0xff, that value
        // is mapped as it is.
        int tries = 5;
        do {
            statusByte = readStatusByte();
            tries--;
        } while (statusByte == (byte) 0xff && tries > 0);

        res = OpticType.fromCode(statusByte);

        // Only for these types the connector type byte decides whether it reports as SFP_DAC; an
        // empty read reports NONE.
        if (res == OpticType.SFP || res == OpticType.SFP_DWDM) {
            // Attempt to read the MSA byte, to see whether it's a DAC
            byte[] bytes = readBytes(MemoryMap.connectorTypeStep);

            if (bytes.length == 0) {
                return OpticType.NONE;
            } else {
                if (bytes[0] == 0x21)
                    res = OpticType.SFP_DAC;
            }
        }

        return res;
    }

    public MftBus(UsbDeviceConnector device, SetupFrame commands) {
        this.device = device;
        this.commands = commands;
    }

    /**
     * Writes the type field step for the detected module type; any other type writes nothing. A
     * false result from writeStep logs WRITE_FAILURE here as well.
     */
    public void writeTypeField() {
        I2cStep typeFieldStep;
        OpticType type = getOpticType();

        switch (type) {
            case QSFP:
            case QSFP_0C:
            case QSFP_0D:
                typeFieldStep = MemoryMap.qsfpWriteStep;
                break;
            case XFP:
                typeFieldStep = MemoryMap.xfpWriteStep;
                break;
            case SFP:
            case SFP_DWDM:
                typeFieldStep = MemoryMap.sfpWriteStep;
                break;
            default:
                return;
        }


        if (!writeStep(typeFieldStep))
            ErrorLogger.error("MFTBus", ErrorCode.WRITE_FAILURE);
    }
}
