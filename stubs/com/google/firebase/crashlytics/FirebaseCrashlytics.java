/*
 * Messages and exceptions only go to Logcat. The library's FirebaseCrashlytics keeps log messages
 * for the next crash report and sends recorded exceptions to its service.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (a crash reporting service): what would be sent goes to
 * Logcat.
 */
public class FirebaseCrashlytics {
	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void log(String message) {
		Log.d(TAG, message);
	}

	public void recordException(Throwable throwable) {
		Log.w(TAG, throwable);
	}
}
