/*
 * Reads the optic's contents under the shared session. It reports success only when data came back
 * and no error was logged since the session began.
 */
package optic.task;

import app.transceiver.TransceiverRequest;
import app.error.ErrorLogger;
import app.optic.ModuleInfo;
import transceiver.TransceiverHost;

/**
 * Reads the transceiver data from the connected optic.
 */
public class ReadContentTask extends OpticTask {

    private TransceiverRequest transceiverData;

    /**
     * @param host refrence to {@link TransceiverHost}
     */
    public ReadContentTask(TransceiverHost host) {
        super(host, ModuleInfo.READ_CONTENT);
    }

    @Override
    public void run() {
        boolean result = false;
        try {
            super.run();

            if(board.isConnected()) {

                // A null read leaves "transceiver_data" unset and fails the task.
                transceiverData = optic.readOptic();

                if(transceiverData != null) {
                    results.put("transceiver_data", transceiverData);
                    result = ErrorLogger.getLastError() == null;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        finally {
            // Runs even if super.run() or the read throws, so the permit is still released.
            super.deliver(result);
        }
    }
}
