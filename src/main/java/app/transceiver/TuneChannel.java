package app.transceiver;

/**
 * One tunable channel of an optic, as the server lists it.
 */
public class TuneChannel {
    private final int id;
    private final double ituGridNumber;
    private final int frequency;
    private final double wavelength;

    public TuneChannel(int id, double ituGridNumber, int frequency, double wavelength) {
        this.id = id;
        this.ituGridNumber = ituGridNumber;
        this.frequency = frequency;
        this.wavelength = wavelength;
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
