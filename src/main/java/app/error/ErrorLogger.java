package app.error;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class ErrorLogger {
    private final String tag = this.getClass().getSimpleName();
    private static ErrorLogger instance;

    /**
     * Fair semaphore with one permit, so waiting threads get the lists in arrival order.
     */
    private final Semaphore lock = new Semaphore(1, true); // Any calling thread will block until a permit is made available. This is to prevent concurrency issues with accessing the logEntries and errorRecords arrays
    private ArrayList logEntries;
    private ArrayList errorRecords;
    private boolean loggingEnabled = false; // When true, log entries are also sent to Crashlytics

    private ErrorLogger(Context context) {
    }

    /**
     * Returns false and keeps the thread's interrupt flag set if the wait is interrupted.
     */
    private boolean acquireLock() {
        boolean result = true;

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            error(this.tag, ErrorCode.THREAD_INTERRUPTED, e);

            Thread.currentThread().interrupt();
            result = false;
        }

        return result;
    }

    /***
     * Creates an error record, appends it to the error records, and logs it to Crashlytics
     * @param tag The tag of the caller
     * @param code The error code that describes the exception that was caught or issue that was detected
     * @param message A message describing the circumstances that led to the exception/issue
     * @return The ErrorRecord that was created, or null if the lock could not be acquired
     */
    private ErrorRecord createRecord(String tag, ErrorCode code, String message) {
        // Stays null when the lock cannot be taken, so callers of error() may receive null.
        ErrorRecord record = null;

        if(acquireLock()) {
            // The trace comes from a new Exception built here, so it shows this logging call path
            // rather than the caught exception's.
            String stackTrace = Log.getStackTraceString(new Exception());
            long timestamp = System.currentTimeMillis();

            record = new ErrorRecord(
                    code,
                    timestamp,
                    stackTrace,
                    message);

            errorRecords.add(record);

            // Logcat gets only the code's text; the caller's message is kept in the record alone.
            Log.e(tag, code.getMessage());
            FirebaseCrashlytics.getInstance().log(tag + ": " + code.getMessage());

            FirebaseCrashlytics.getInstance().log(tag + ": " + stackTrace);

            lock.release();
        }

        return record;
    }

    /**
     * init must run first; until then instance is null and every static method here fails.
     */
    public static void clearErrors() {
        boolean locked = instance.acquireLock();
        instance.errorRecords.clear();
        if (locked) {
            instance.lock.release();
        }
    }

    public static ErrorRecord getLastError() {
        ErrorRecord lastError = null;

        boolean locked = instance.acquireLock();

        if(!instance.errorRecords.isEmpty()) {
            lastError = (ErrorRecord)instance.errorRecords.get(instance.errorRecords.size() - 1);
        }

        if (locked) {
            instance.lock.release();
        }

        return lastError;
    }

    private static ErrorLogger getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorLogger(context);
        }

        return instance;
    }

    public static void init(Context context) {
        // Repeated init calls return early, so records and log entries already collected are kept.
        if (instance != null) {
            return;
        }

        instance = getInstance(context);
        instance.logEntries = new ArrayList();
        instance.errorRecords = new ArrayList();
        instance.loggingEnabled = false;
    }

    /***
     * Creates an error record, logs it to Crashlytics, and outputs it to Logcat/adb
     * @param tag The tag of the caller
     * @param code The error code that describes the exception that was caught or issue that was detected
     * @return The ErrorRecord that was recorded
     */
    public static ErrorRecord error(String tag, ErrorCode code) {
        return instance.createRecord(tag, code, "");
    }

    /***
     * Records the exception in Crashlytics, then creates an error record and appends it to the error records
     * @param tag The tag of the caller
     * @param code The error code that describes the exception that was caught or issue that was detected
     * @param exception The Exception that was thrown
     * @return The ErrorRecord that was recorded
     */
    public static ErrorRecord error(String tag, ErrorCode code, Exception exception) {
        // The exception goes to Crashlytics before the record is made, so it is sent even when the
        // lock cannot be taken.
        FirebaseCrashlytics.getInstance().recordException(exception);

        return instance.createRecord(tag, code, "");
    }

    /***
     * Creates an error record, appends it to the error records, and logs it to Crashlytics
     * @param tag The tag of the caller
     * @param code The error code that describes the exception that was caught or issue that was detected
     * @param message A message describing the circumstances that led to the exception/issue
     * @return The ErrorRecord that was recorded
     */
    public static ErrorRecord error(String tag, ErrorCode code, String message) {
        return instance.createRecord(tag, code, message);
    }

    public static void log(String tag, String message) {
        boolean locked = instance.acquireLock();

        // Entry format is "<millis> - <tag> - <message>".
        String entry = String.valueOf(System.currentTimeMillis()) + " - " + tag + " - " + message;
        instance.logEntries.add(entry);

        // init leaves this false, so entries reach Crashlytics only once it is switched on.
        if (instance.loggingEnabled) {
            FirebaseCrashlytics.getInstance().log(tag + ": " + String.valueOf(System.currentTimeMillis()) + " - " + message);
        }

        Log.i(tag, message);

        if (locked) {
            instance.lock.release();
        }
    }
}
