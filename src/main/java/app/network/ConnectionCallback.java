/*
 * Callers implement this to receive finished requests on the main thread and to supply the Context
 * used for connectivity checks and that thread's looper.
 */
package app.network;

import android.content.Context;

public interface ConnectionCallback {
    /**
     * Processes completed request after starting it in a background thread from the connection
     * manager
     */
    void onRequestComplete(ConnectionRequest request);

    /**
     * Returns the context for this callback
     *
     * @return The calling activity's context
     */
    Context getContext();
}
