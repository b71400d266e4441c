/*
 * Static wrappers around Context; the protected constructor lets helper subclasses extend it while
 * callers use the static methods.
 */
package content;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Static helpers over Context, the base of the activity helpers.
 */
public class ContextHelper {

    protected ContextHelper() {
    }

    /**
     * Starts the intents as one stack, the last on top. Returns false when one of them names no
     * activity, so that a caller can fall back to the top intent alone.
     */
    public static boolean startActivities(Context context, Intent[] intents, Bundle options) {
        try {
            // Only ActivityNotFoundException is turned into false; any other exception from the
            // platform reaches the caller.
            context.startActivities(intents, options);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
