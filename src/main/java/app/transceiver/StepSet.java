/*
 * Holds a named array of I2cStep entries; getSteps returns the same array that was passed to the
 * constructor.
 */
package app.transceiver;

public class StepSet {

    private final String name;
    private final I2cStep[] steps;

    public StepSet(String name, I2cStep[] steps) {
        this.name = name;
        this.steps = steps;
    }

    public String getName() {
        return name;
    }

    public I2cStep[] getSteps() {
        return steps;
    }
}
