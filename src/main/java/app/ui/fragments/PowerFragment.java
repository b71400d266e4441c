/*
 * Reads the optic's received power and shows it in dBm, either once per button press or repeatedly
 * in continuous mode. startPowerRead starts a ReadPowerTask and marks a read as running;
 * setOpticReport hands the result to showPowerData, which clears that mark. In continuous mode
 * onTick starts the next read whenever none is running, so isReading and isContinuous together
 * decide when reads happen. Pausing, resuming or a failed report turns both off and unchecks the
 * box.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prinenex.recoder.R;

import app.error.ErrorLogger;
import app.optic.ModuleInfo;
import app.transceiver.OpticalPower;
import optic.task.ReadPowerTask;
import transceiver.OpticReport;

import java.util.Objects;

public class PowerFragment extends BaseFragment {
    private final String logTag = getClass().getSimpleName();
    private CheckBox continuousCheckBox;
    private TextView rxPowerView;
    private TextView readingPowerView;
    private Button readPowerButton;
    /**
     * True from starting a ReadPowerTask until its report arrives; reports that come while it is
     * false are ignored.
     */
    private boolean isReading = false;
    private boolean isContinuous = false;

    private void startPowerRead() {
        new ReadPowerTask(this).start();

        // Continuous mode is latched at start. Unchecking the box later ends it after the next
        // result arrives; checking it during a single read does not start it.
        if (continuousCheckBox.isChecked()) {
            isContinuous = true;
        }
        readingPowerView.setVisibility(View.VISIBLE);
        readPowerButton.setVisibility(View.INVISIBLE);
        isReading = true;
    }

    private void showPowerData(OpticalPower power) {
        // The value is shown even when continuous mode goes on; only the button and the reading
        // label depend on the check below.
        rxPowerView.setText(power.formatDbm());
        isReading = false;
        // Continuous mode ends here unless both the latched flag and the checkbox are still set.
        if (!isContinuous || !continuousCheckBox.isChecked()) {
            readingPowerView.setVisibility(View.INVISIBLE);
            readPowerButton.setVisibility(View.VISIBLE);
            isContinuous = false;
        }
    }

    @Override
    public void setOpticReport(OpticReport report) {
        if (!isAdded()) {
            return;
        }
        // A report from any other module counts as a failure too: the last logged error is shown
        // and all reading stops.
        if (!report.isPresent() || report.getModule() != ModuleInfo.READ_POWER) {
            showErrorToast(getString(R.string.error, ErrorLogger.getLastError().getCode().getMessage()));
            isReading = false;
            isContinuous = false;
            continuousCheckBox.setChecked(false);
            readingPowerView.setVisibility(View.INVISIBLE);
            readPowerButton.setVisibility(View.VISIBLE);
        } else if (isReading) {
            OpticalPower powerdata = (OpticalPower) report.getProperties().get("powerdata");
            // A READ_POWER report must carry its reading under powerdata.
            Objects.requireNonNull(powerdata);
            showPowerData(powerdata);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        View root = inflater.inflate(R.layout.fragment_power, container, false);

        // Setup UI Elements
        continuousCheckBox = root.findViewById(R.id.checkbox_read_continually);
        continuousCheckBox.setChecked(false);
        rxPowerView = root.findViewById(R.id.text_rx_power_value);
        rxPowerView.setText("");
        readingPowerView = root.findViewById(R.id.text_reading_power);
        readingPowerView.setVisibility(View.INVISIBLE);
        readPowerButton = root.findViewById(R.id.button_read_power);
        readPowerButton.setOnClickListener(this);
        readPowerButton.setVisibility(View.VISIBLE);
        return root;
    }

    @Override
    protected void onTick() {
        super.onTick();
        // Start the next reading in continuous mode once the previous one has finished
        if (isContinuous && !isReading) {
            new ReadPowerTask(this).start();
            isReading = true;
            readingPowerView.setVisibility(View.VISIBLE);
            readPowerButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_read_power:
                startPowerRead();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        continuousCheckBox.setChecked(false);
        isContinuous = false;
        isReading = false;
        readingPowerView.setVisibility(View.INVISIBLE);
        readPowerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also clears the last reading, unlike onPause.
        rxPowerView.setText("");
        continuousCheckBox.setChecked(false);
        isContinuous = false;
        isReading = false;
        readingPowerView.setVisibility(View.INVISIBLE);
        readPowerButton.setVisibility(View.VISIBLE);
    }
}
