/*
 * Checks a written data set against the optic by replaying each sequence's verify steps after
 * cycling the pin presets. reset() runs prepare() and then shutdown(), with short pauses, before
 * any check. The report carries "is_identical" and a fresh read of the contents, and succeeds only
 * when no error was logged.
 */
package optic.task;

import android.os.SystemClock;

import app.transceiver.I2cStep;
import app.transceiver.WriteSequence;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.optic.ModuleInfo;
import transceiver.TransceiverHost;

/***
 *
 * Verification of the written data set
 */
public class VerifyContentTask extends OpticTask {
    private final String tag = getClass().getSimpleName();
    private final WriteSequence[] items;

    public VerifyContentTask(TransceiverHost host, WriteSequence[] items) {
        super(host, ModuleInfo.VERIFY_CONTENT);
        this.items = items;
    }

    private void reset() {
        super.prepare();
        SystemClock.sleep(250);
        super.shutdown();
        SystemClock.sleep(250);
    }

    @Override
    public void run() {
        boolean result = false; // Status of Fetch Process
        boolean verification = true;
        try {
            super.run();

            if (board.isConnected()) {
                reset();
                for (WriteSequence item : items) {
                    I2cStep[] steps = item.getSteps();
                    // Steps are walked from last to first, and each checked verify step is
                    // preceded by rewriting the nearest page select at or before it. Example:
                    // [page A, verify X, page B, verify Y] writes B and checks Y, then writes A
                    // and checks X. A verify step with no earlier page select is checked on the
                    // current page.
                    for (int i = steps.length - 1; i >= 0; i--) {
                        I2cStep step = steps[i];

                        // Only non-empty verify steps are checked.
                        if (step.isVerify() && !step.getData().equals(("0x"))) {
                            // Iterate backwards until (and including) first page select command.
                            for (int j = i; j >= 0; j--) {
                                if(steps[j].isSetPage()) {
                                    optic.writeStep(steps[j]);
                                    break;
                                }
                            }

                            // &= does not short-circuit, so every step is checked even after a
                            // mismatch.
                            verification &= optic.verifyStep(step);
                        }
                    }
                }

                results.put("is_identical", verification);
                if(!verification) {
                    ErrorLogger.error(tag, ErrorCode.VERIFICATION_FAILURE);
                }

                results.put("transceiver_data", optic.readOptic());

                result = ErrorLogger.getLastError() == null;
            } else {
                result = false;
            }
        } finally {
            super.deliver(result);
        }
    }
}
