/*
 * Reads optical power thresholds, plus the temperature on level-3 boards, and reports them as
 * "powerdata". On boards whose speed level is not 3, run() first checks the optic type and stops
 * with a logged error unless it is SFP or SFP_DWDM; level-3 boards skip that check. readPower()
 * picks the memory plan by level, parses the hex threshold block and wraps it with the
 * temperature. prepare() is overridden, so deliver() applies ALT2 or ALT3 without the base type
 * field write or pause.
 */
package optic.task;

import java.util.Map;

import app.crypto.HexUtils;
import app.transceiver.GpioPreset;
import app.transceiver.OpticalPower;
import app.transceiver.StepPlan;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import com.google.gson.JsonParseException;
import app.optic.MemoryMap;
import app.optic.ModuleInfo;
import app.optic.OpticType;
import transceiver.TransceiverHost;

/**
 * Read optical power thresholds and temperature from the connected optic.
 */
public class ReadPowerTask extends OpticTask {

    /**
     * Constructor of {@link ReadPowerTask} with a reference to {@link TransceiverHost}.
     * @param host Reference to {@link TransceiverHost}
     */
    public ReadPowerTask(TransceiverHost host) {
        super(host, ModuleInfo.READ_POWER);
    }

    /**
     * Read the power thresholds from {@link MemoryMap#POWER_PLAN} or {@link MemoryMap#BASIC_PLAN},
     * depending on the board version, and store them as power data.
     */
    private void readPower() {
        ErrorLogger.log("ReadPower", "readPower()");

        // Stays 0 on boards whose level is not 3, since only the POWER_PLAN path reads the
        // temperature.
        float temperature = 0;
        StepPlan plan;
        if(board.getSpeedLevel() != 3) {
            plan = MemoryMap.BASIC_PLAN;
        }
        else {
            plan = MemoryMap.POWER_PLAN;
            temperature = optic.getTemperature();
        }

        Map data = optic.readFields(plan);
        // A null map returns without storing powerdata and without logging an error here.
        if(data == null) {
            return;
        }

        try {
            String block = (String) data.get("Thresholds");

            // An empty block stores nothing, leaving "powerdata" absent from the results.
            if(!block.isEmpty()) {
                byte[] bytes = HexUtils.parseHexBytes(block);
                results.put("powerdata", new OpticalPower(bytes, temperature));
            }
        }
        catch(JsonParseException e) {
            ErrorLogger.error("ReadPower", ErrorCode.JSON_PARSE_ERROR, e);
        }
    }

    /**
     * Set the pin preset for reading the power values.
     */
    @Override
    protected void prepare() {
        GpioPreset preset;

        int version = board.getSpeedLevel();

        // Level 1 or 2 gives ALT2 and level 3 gives ALT3; any other level, such as 0 or 4, leaves
        // the pins as they are.
        switch (version) {
            case 1:
            case 2:
                preset = GpioPreset.ALT2;
                optic.configurePins(preset);
                break;
            case 3:
                preset = GpioPreset.ALT3;
                optic.configurePins(preset);
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
        boolean result = false; // Status of Fetch Process
        try {
            super.run();

            if (board.isConnected()) {
                if(board.getSpeedLevel() != 3) {
                    OpticType type = optic.getOpticType();
                    switch (type) {
                        case NONE:
                            ErrorLogger.error("ReadPower", ErrorCode.OPTIC_NOT_CONNECTED);
                            result = false;
                            // Returning inside try still runs the finally block, so deliver(false)
                            // reports the failure.
                            return;
                        case SFP:
                        case SFP_DWDM:
                            break;
                        default:
                            ErrorLogger.error("ReadPower", ErrorCode.OPTIC_NOT_RECOGNIZED);
                            result = false;
                            return;
                    }
                }

                readPower();
                ErrorLogger.log("ReadPower","done Reading optic...");
                result = ErrorLogger.getLastError() == null;
            } else {
                result = false;
            }
        } finally {
            super.deliver(result);
        }
    }
}
