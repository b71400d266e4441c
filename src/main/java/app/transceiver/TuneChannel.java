/*
 * Keeps only a channel's ITU grid number; getItuGridNumber and getChannel return the same value.
 */
package app.transceiver;

/**
 * One tunable channel of an optic, as the server lists it.
 */
public class TuneChannel {
    /**
     * A double, so fractional grid numbers such as 21.5 are kept as they are.
     */
    private final double ituGridNumber;

    public TuneChannel(int id, double ituGridNumber, int frequency, double wavelength) {
        this.ituGridNumber = ituGridNumber;
    }

    public double getItuGridNumber() {
        return this.ituGridNumber;
    }

    /**
     * The channel that a tune request names: its ITU grid number.
     */
    public double getChannel() {
        return this.ituGridNumber;
    }
}
