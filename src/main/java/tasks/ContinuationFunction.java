/*
 * A function applied to a finished task. Its return value, or the exception it throws, decides how
 * the next stage ends.
 */
package tasks;

public interface ContinuationFunction {

  Object then(Task task) throws Exception;
}
