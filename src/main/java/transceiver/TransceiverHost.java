/*
 * Supplies an Android Context and accepts OpticReport results through setOpticReport.
 */
package transceiver;

import android.content.Context;

public interface TransceiverHost {
    public Context getContext();

    void setOpticReport(OpticReport info);
}
