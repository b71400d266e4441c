/*
 * Combines the success, failure and cancel callbacks, so one object can be registered for all
 * three outcomes.
 */
package tasks;

interface TaskListener extends SuccessListener, FailureListener,
    CancelListener {

}
