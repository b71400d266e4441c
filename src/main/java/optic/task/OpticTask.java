/*
 * Runs one hardware operation on a USB-connected optic on its own thread and posts the outcome to
 * the main thread. A static semaphore lets only one task at a time, across all instances, hold the
 * board between run() and deliver(). Each subclass here calls super.run() first, which connects
 * the board, builds the bus and applies the shutdown pin preset. The subclass then does its work
 * and calls deliver() from a finally block, which applies prepare(), adds the board version to the
 * results, posts an OpticReport and releases the permit.
 */
package optic.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import app.transceiver.GpioPreset;
import app.transceiver.SetupFrame;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.optic.ModuleInfo;
import transceiver.MftBus;
import transceiver.OpticReport;
import transceiver.TransceiverHost;
import transceiver.UsbDeviceConnector;

abstract class OpticTask extends Thread {
    /**
     * One permit with fair ordering, so waiting tasks get the board in the order they asked for
     * it.
     */
    private static final Semaphore sessionSemaphore = new Semaphore(1, true);

    private final String tag = getClass().getSimpleName();
    private final TransceiverHost host;
    private final ModuleInfo operation;
    private final ResultHandler handler;

    /**
     * Subclasses fill this during run(), and it is handed to the OpticReport; deliver() adds
     * "board_version".
     */
    final Map results;
    MftBus optic;
    UsbDeviceConnector board;
    private boolean hasPermit = false;

    OpticTask(TransceiverHost host, ModuleInfo operation) {
        super();
        this.host = host;
        this.operation = operation;
        results = new HashMap();
        handler = new ResultHandler(host.getContext().getMainLooper());
    }

    private ModuleInfo getOperation() {
        return operation;
    }

    /**
     * Must run once per task and after run(), because board is created there and the permit taken
     * there is released here.
     */
    final void deliver(boolean success) {
        prepare();
        results.put("board_version", board.getSpeedLevel());

        // Send Results to Handler
        Message msg = handler.obtainMessage();
        msg.obj = new OpticReport(getOperation(), success, host, results);
        handler.sendMessage(msg);
        // Skipped when acquire was interrupted, so a permit this task never took is not released.
        if (hasPermit) {
            sessionSemaphore.release();
        }
    }

    /**
     * Returns early when no bus was built, such as after a failed connect. A speed level below 3,
     * e.g. 2, picks DEFAULT, and 3 or above picks ALT3; the 600 ms pause follows the pin change.
     */
    void prepare() {
        if(optic == null) {
            return;
        }

        optic.writeTypeField();

        // The pin preset depends on the board version
        GpioPreset preset;

        int version = board.getSpeedLevel();

        if (version < 3) {
            preset = GpioPreset.DEFAULT;
        } else {
            preset = GpioPreset.ALT3;
        }

        optic.configurePins(preset);
        SystemClock.sleep(600);
    }

    /**
     * Same version split as prepare(), but the pins go first and the type field is written last;
     * level 2 gives ALT1, level 3 or more gives ALT4.
     */
    void shutdown() {
        if(optic == null) {
            return;
        }

        // The pin preset depends on the board version
        GpioPreset preset;

        int version = board.getSpeedLevel();

        if (version < 3) {
            preset = GpioPreset.ALT1;
        }
        else {
            preset = GpioPreset.ALT4;
        }

        optic.configurePins(preset);
        SystemClock.sleep(600);
        optic.writeTypeField();
    }

    @Override
    public void run() {
        try {
            sessionSemaphore.acquire();
            hasPermit = true;
            // Cleared once the permit is held, so getLastError() in the subclass reflects this run
            // and no waiting task wipes the errors of the running one.
            ErrorLogger.clearErrors();
        } catch (InterruptedException e) {
            ErrorLogger.error(tag, ErrorCode.THREAD_INTERRUPTED, e);
            Thread.currentThread().interrupt();
        }

        // A connector is made even without a permit, so deliver() can still read its speed level.
        board = new UsbDeviceConnector();
        // Without the permit the board is left alone and the task reports failure.
        if (hasPermit && board.connect(host.getContext())) {
            optic = new MftBus(board, new SetupFrame());
            shutdown();
        }
    }

    /**
     * Bound to the main looper, so setOpticReport on the host runs on the UI thread.
     */
    class ResultHandler extends Handler {
        ResultHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            OpticReport result = (OpticReport) inputMessage.obj;
            result.getHost().setOpticReport(result);
        }
    }
}
