/*
 * Immutable description of one GPIO pin: its number, whether it is an input, a push-pull output or
 * an open-drain output, and whether it is enabled.
 */
package app.transceiver;

public class PinConfig {

    private final int number;
    private final PinType type;
    private final boolean enabled;

    public PinConfig(int number, PinType type, boolean enable) {
        this.number = number;
        this.type = type;
        this.enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public PinType getType() {
        return type;
    }

    public int getNumber() {
        return number;
    }

    public enum PinType {INPUT, OUTPUT_PUSHPULL, OUTPUT_OPENDRAIN}
}
