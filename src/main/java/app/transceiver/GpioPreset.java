/*
 * Defines six fixed GPIO layouts, each an array of eight PinConfig entries for pins 0 to 7, built
 * once in the static initializer. Callers pick a layout by its constant and read its pins
 * directly. The constructor is private, so no other layouts can be created outside this class.
 */
package app.transceiver;

import static app.transceiver.PinConfig.PinType.INPUT;
import static app.transceiver.PinConfig.PinType.OUTPUT_OPENDRAIN;
import static app.transceiver.PinConfig.PinType.OUTPUT_PUSHPULL;

public class GpioPreset {

    public static final GpioPreset DEFAULT, ALT1, ALT2, ALT3, ALT4, ALT5;
    /**
     * In every preset the entries list pins 0 to 7 in order, so pins[n] describes pin n.
     */
    public final PinConfig[] pins;

    private GpioPreset(PinConfig[] pins) {
        this.pins = pins;
    }

    static {
        // All eight pins are enabled: 0, 1, 4 and 5 as inputs, 2 and 3 as push-pull outputs, and 6
        // and 7 as open-drain outputs.
        DEFAULT = new GpioPreset(new PinConfig[]{
                new PinConfig(0, INPUT, true),
                new PinConfig(1, INPUT, true),
                new PinConfig(2, OUTPUT_PUSHPULL, true),
                new PinConfig(3, OUTPUT_PUSHPULL, true),
                new PinConfig(4, INPUT, true),
                new PinConfig(5, INPUT, true),
                new PinConfig(6, OUTPUT_OPENDRAIN, true),
                new PinConfig(7, OUTPUT_OPENDRAIN, true)});
        // Same as DEFAULT except that pin 3 is disabled.
        ALT1 = new GpioPreset(new PinConfig[]{
                new PinConfig(0, INPUT, true),
                new PinConfig(1, INPUT, true),
                new PinConfig(2, OUTPUT_PUSHPULL, true),
                new PinConfig(3, OUTPUT_PUSHPULL, false),
                new PinConfig(4, INPUT, true),
                new PinConfig(5, INPUT, true),
                new PinConfig(6, OUTPUT_OPENDRAIN, true),
                new PinConfig(7, OUTPUT_OPENDRAIN, true)});
        // Same as DEFAULT except that pin 2 is disabled.
        ALT2 = new GpioPreset(new PinConfig[]{
                new PinConfig(0, INPUT, true),
                new PinConfig(1, INPUT, true),
                new PinConfig(2, OUTPUT_PUSHPULL, false),
                new PinConfig(3, OUTPUT_PUSHPULL, true),
                new PinConfig(4, INPUT, true),
                new PinConfig(5, INPUT, true),
                new PinConfig(6, OUTPUT_OPENDRAIN, true),
                new PinConfig(7, OUTPUT_OPENDRAIN, true)});
        // Pins 0 and 1 become disabled push-pull outputs and pin 6 becomes an input, which leaves
        // pin 7 as the only open-drain output.
        ALT3 = new GpioPreset(new PinConfig[]{
                new PinConfig(0, OUTPUT_PUSHPULL, false),
                new PinConfig(1, OUTPUT_PUSHPULL, false),
                new PinConfig(2, OUTPUT_PUSHPULL, true),
                new PinConfig(3, OUTPUT_PUSHPULL, true),
                new PinConfig(4, INPUT, true),
                new PinConfig(5, INPUT, true),
                new PinConfig(6, INPUT, true),
                new PinConfig(7, OUTPUT_OPENDRAIN, true)});
        // Same as ALT3 with pin 3 also disabled, so pin 2 is the only enabled push-pull output.
        ALT4 = new GpioPreset(new PinConfig[]{
                new PinConfig(0, OUTPUT_PUSHPULL, false),
                new PinConfig(1, OUTPUT_PUSHPULL, false),
                new PinConfig(2, OUTPUT_PUSHPULL, true),
                new PinConfig(3, OUTPUT_PUSHPULL, false),
                new PinConfig(4, INPUT, true),
                new PinConfig(5, INPUT, true),
                new PinConfig(6, INPUT, true),
                new PinConfig(7, OUTPUT_OPENDRAIN, true)});
        // Same as ALT3 with pin 2 disabled instead, so pin 3 is the only enabled push-pull output.
        ALT5 = new GpioPreset(new PinConfig[]{
                new PinConfig(0, OUTPUT_PUSHPULL, false),
                new PinConfig(1, OUTPUT_PUSHPULL, false),
                new PinConfig(2, OUTPUT_PUSHPULL, false),
                new PinConfig(3, OUTPUT_PUSHPULL, true),
                new PinConfig(4, INPUT, true),
                new PinConfig(5, INPUT, true),
                new PinConfig(6, INPUT, true),
                new PinConfig(7, OUTPUT_OPENDRAIN, true)});
    }
}
