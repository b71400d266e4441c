/*
 * A callback that receives the Task itself rather than its result or exception.
 */
package tasks;

interface CompletionListener {

  void onComplete(Task task);
}
