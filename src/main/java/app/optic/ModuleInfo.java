/*
 * One constant per optic task job, carried in each OpticReport.
 */
package app.optic;

/**
 * The job an optic task runs; an OpticReport carries it so the host can tell the reports apart.
 */
public enum ModuleInfo {
    READ_CONTENT,
    WRITE_CONTENT,
    VERIFY_CONTENT,
    READ_POWER
}
