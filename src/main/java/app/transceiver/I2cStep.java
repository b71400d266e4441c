/*
 * Describes one I2C bus transaction as an immutable value: read or write, slave address, start
 * offset, length, data, pacing and two flags. Steps are built by parse from a JSON step object, or
 * copied field by field. Other code reads them only through the getters, for example when
 * WriteSequence rebuilds a step with new data.
 */
package app.transceiver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.error.ErrorCode;
import app.error.ErrorLogger;

public class I2cStep {

    private final String data;
    /**
     * blockSize is a count of bytes, which WriteSequence.maskDiff doubles to get its hex-character
     * chunk width.
     */
    private final int slaveAddress, length, memoryStart, sleepTime, blockSize;
    private final boolean verify, setPage;
    private final Operation operation;

    /**
     * UNSPECIFIED marks a step whose JSON Action was present but was neither Read nor Write.
     */
    public enum Operation {READ, WRITE, UNSPECIFIED}

    public I2cStep(Operation operation, int slaveAddress, int
            memoryStart, String data, int length, int sleepTime, int blockSize, boolean verify, boolean setPage) {
        this.operation = operation;
        this.slaveAddress = slaveAddress;
        this.memoryStart = memoryStart;
        this.data = data;
        this.length = length;
        this.sleepTime = sleepTime;
        this.blockSize = blockSize;
        this.verify = verify;
        this.setPage = setPage;
    }

    // A default set up values
    public I2cStep(Operation operation, int slaveAddress, int memoryStart, int length, int sleepTime) {
        // Leaves data empty, sets the block size to 4 and sets both flags to false.
        this.operation = operation;
        this.slaveAddress = slaveAddress;
        this.memoryStart = memoryStart;
        this.data = "";
        this.length = length;
        this.sleepTime = sleepTime;
        this.blockSize = 4;
        this.verify = false;
        this.setPage = false;
    }

    // Copy constructor
    public I2cStep(I2cStep step) {
        this.operation = step.getOperation();
        this.slaveAddress = step.getSlaveAddress();
        this.memoryStart = step.getMemoryStart();
        this.data = step.getData();
        this.length = step.getLength();
        this.sleepTime = step.getSleepTime();
        this.blockSize = step.getBlockSize();
        this.verify = step.isVerify();
        this.setPage = step.isSetPage();
    }

    /**
     * Reads one step object. defaultOperation is used only when the Action key is absent. Keys
     * other than SlaveAddress, MemoryStart and Length are optional and fall back to the defaults
     * set below.
     */
    public static I2cStep parse(JsonObject json, Operation defaultOperation) {

        Operation operation;
        int slaveAddress;
        int memoryStart;
        int length;
        int sleepTime;
        String data;
        int blockSize;
        boolean verify;
        boolean setPage;
        
        // initialize variable
        operation = Operation.UNSPECIFIED;
        slaveAddress = 0;
        memoryStart = 0;
        length = 0;

        // default values
        verify = false;
        setPage = false;
        blockSize = 4;
        sleepTime = 100;
        data = "";

        // fill in variable
        try {
            if (json.has("Action")) {
                String op = json.get("Action").getAsString();
                if (op.equalsIgnoreCase("Read")) {
                    operation = Operation.READ;
                } else if (op.equalsIgnoreCase("Write")) {
                    operation = Operation.WRITE;
                } else {
                    // An unknown Action is logged, but parsing continues, so the step comes back
                    // with operation UNSPECIFIED.
                    ErrorLogger.error("I2CStep", ErrorCode.JSON_PARSE_ERROR);
                }
            } else {
                operation = defaultOperation;
            }
            // The first two characters, such as a 0x prefix, are dropped and the rest is read as
            // hex, so "0xA0" gives 160.
            slaveAddress = Integer.parseInt(json.get("SlaveAddress").getAsString().substring(2), 16);
            memoryStart = Integer.parseInt(json.get("MemoryStart").getAsString().substring(2), 16);
            length = json.get("Length").getAsInt();
            if (json.has("SleepTime")) {
                sleepTime = json.get("SleepTime").getAsInt();
            }

            // IsVerified is read only for write steps. A write step without it is logged and keeps
            // verify false.
            if (operation == Operation.WRITE) {
                if (json.has("IsVerified")) {
                    verify = json.get("IsVerified").getAsString().equalsIgnoreCase("yes");
                } else {
                    ErrorLogger.error("I2CStep", ErrorCode.JSON_NO_VERIFY);
                }
            }

            if (json.has("Data")) {
                data = json.get("Data").getAsString();
            }

            if (json.has("BlockSize")) {
                blockSize = json.get("BlockSize").getAsInt();
            }

            // The flag is true only for the string yes, in any case; any other value gives false.
            if (json.has("isSetPageStep")) {
                setPage = json.get("isSetPageStep").getAsString().equalsIgnoreCase("yes");
            }
        } catch (JsonParseException e) {
            ErrorLogger.error("I2CStep", ErrorCode.JSON_PARSE_ERROR, e);
        }

        // After a caught error the step is still built, from the values assigned before the
        // failure plus the defaults.
        return new I2cStep(operation, slaveAddress, memoryStart, data, length, sleepTime, blockSize, verify, setPage);
    }

    public Operation getOperation() {
        return operation;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public String getData() {
        return data;
    }

    public boolean isSetPage() {
        return setPage;
    }

    public boolean isVerify() {
        return verify;
    }

    public int getLength() {
        return length;
    }

    public int getMemoryStart() {
        return memoryStart;
    }

    public int getSlaveAddress() {
        return slaveAddress;
    }

    public int getSleepTime() {
        return sleepTime;
    }

}
