/*
 * Builds the next task from a successful result. JSONException is the only checked exception it
 * may throw.
 */
package tasks;

import org.json.JSONException;

public interface SuccessContinuation {

  Task then(Object result) throws JSONException;
}
