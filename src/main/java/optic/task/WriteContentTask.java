/*
 * Writes one sequence of I2C steps to the optic in order under the shared session and reports
 * whether it finished without a logged error.
 */
package optic.task;

import app.transceiver.I2cStep;
import app.transceiver.WriteSequence;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.optic.ModuleInfo;
import transceiver.TransceiverHost;

public class WriteContentTask extends OpticTask {
    private final String tag = getClass().getSimpleName();
    private final WriteSequence content;

    /***
     *
     * @param host refrence to {@link TransceiverHost}
     * @param content refrence to {@link WriteSequence}
     */
    public WriteContentTask(TransceiverHost host, WriteSequence content) {
        super(host, ModuleInfo.WRITE_CONTENT);
        this.content = content;
    }

    @Override
    public void run() {
        boolean result = false; // Status of Fetch Process
        try {
            super.run();

            // If the connect failed, no write is attempted and the task reports failure.
            if (board.isConnected()) {
                ErrorLogger.log(tag, "Writing to optic ...");

                // Stops at the first step that returns false; the logged WRITE_FAILURE makes
                // getLastError() non-null, so the result is false and later steps are not written.
                for (I2cStep step : content.getSteps()) {
                    if(!optic.writeStep(step)) {
                        ErrorLogger.error(tag, ErrorCode.WRITE_FAILURE);
                        break;
                    }
                }

                result = ErrorLogger.getLastError() == null;
            } else {
                result = false;
            }
        } finally {
            super.deliver(result);
        }
    }
}
