/*
 * Decides per key whether a heartbeat falls on a new local calendar day, and records now in
 * private preferences whenever it does. Both checks share isDue and the instance lock, so the
 * check and the write happen as one step.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

/**
 * Tells whether a heartbeat is due: once a calendar day for each SDK id and once a day globally.
 * The day of the last heartbeat is kept in preferences.
 */
public class HeartbeatStore {
    private static final String PREFERENCES = "HeartbeatStore";
    private static final String GLOBAL = "global";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private final SharedPreferences preferences;

    private HeartbeatStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static HeartbeatStore create(Context context) {
        return new HeartbeatStore(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
    }

    /** Whether the SDK's heartbeat is due at now; if so, now is kept as its last one. */
    public synchronized boolean checkSdk(String id, long now) {
        // The prefix keeps SDK keys apart from the global key.
        return isDue("sdk:" + id, now);
    }

    /** Whether the global heartbeat is due at now; if so, now is kept as the last one. */
    public synchronized boolean checkGlobal(long now) {
        return isDue(GLOBAL, now);
    }

    private boolean isDue(String key, long now) {
        // Only the same day suppresses; any other day, earlier or later, counts as due, and a
        // missing key always does.
        if (this.preferences.contains(key) && day(this.preferences.getLong(key, 0)) == day(now)) {
            return false;
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        this.preferences.edit().putLong(key, now).apply();
        return true;
    }

    /**
     * Adds the default zone's offset before dividing: at 22:00 UTC with an offset of +2h,
     * 79,200,000 + 7,200,000 = 86,400,000 gives day 1, not day 0.
     */
    private static long day(long millis) {
        // Heartbeat times are after 1970, so plain division gives the day.
        return (millis + TimeZone.getDefault().getOffset(millis)) / DAY_MILLIS;
    }
}
