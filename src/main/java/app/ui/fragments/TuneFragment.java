/*
 * Retunes a tunable optic to a channel chosen from a list the server provides. Read clears the
 * channel data and starts a ReadContentTask, so onTuneReadData asks the server for the tune
 * channels, which onTuneChannels parses and puts into the spinner. Tune reads the optic again, and
 * with channel data now present onTuneReadData requests write codes for the selected channel;
 * onTuneWriteJson decrypts them and starts a WriteContentTask. When the write finishes the screen
 * resets and the optic is read again, so the shown channel reflects the new state.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.prinenex.recoder.R;
import com.prinenex.recoder.activities.MainActivity;

import app.crypto.AesCipher;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.error.ErrorRecord;
import app.network.ConnectionManager;
import app.network.ConnectionRequest;
import app.transceiver.TransceiverRequest;
import app.transceiver.TuneData;
import app.transceiver.WriteSequence;
import optic.task.ReadContentTask;
import optic.task.WriteContentTask;
import transceiver.OpticReport;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

public class TuneFragment extends BaseFragment {
    private final String logTag = getClass().getSimpleName();
    private TextView opticSerialView;
    private TextView channelRangeView;
    private TextView currentChannelView;
    private ProgressBar tuneProgressBar;
    private Button tuneButton;
    private Button readButton;
    private Spinner tuneSpinner;
    /**
     * Channel data from the server. Whether it is null decides what the next optic read requests:
     * the channel list when null, write codes otherwise.
     */
    private TuneData optic;
    /**
     * Serial id from the last optic read, shown in the serial field.
     */
    private String opticName;

    /**
     * Clears the optic data and fields, leaving only read enabled.
     */
    private void resetTuneUi() {
        showOpticInfo("", "", "");
        optic = null;
        opticName = "";
        tuneSpinner.setVisibility(View.INVISIBLE);
        tuneButton.setVisibility(View.VISIBLE);
        setReadUi();
    }

    private void populateChannels(List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tuneSpinner.setAdapter(adapter);

        tuneSpinner.setVisibility(View.VISIBLE);
        tuneButton.setVisibility(View.VISIBLE);
        // Tuning is possible only once channels are listed.
        setIdleUi();

        // Channels are listed in half steps starting at the first channel
        int pos = (int) (optic.getCurrentChannel() * 2 - optic.getFirstChannel() * 2);
        // For example, a first channel of 17 and a current channel of 21.5 give position 43 - 34 =
        // 9; the int cast truncates, so values are expected to fall on half steps.
        tuneSpinner.setSelection(pos);
    }

    /**
     * Busy state while an optic task or server request is running.
     */
    private void setTuningUi() {
        tuneSpinner.setVisibility(View.INVISIBLE);
        tuneButton.setEnabled(false);
        readButton.setEnabled(false);
        tuneProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Tune stays disabled until channels have been loaded.
     */
    private void setReadUi() {
        tuneButton.setEnabled(false);
        readButton.setEnabled(true);
        tuneProgressBar.setVisibility(View.GONE);
    }

    private void setIdleUi() {
        tuneButton.setEnabled(true);
        readButton.setEnabled(true);
        tuneProgressBar.setVisibility(View.GONE);
    }

    private void showOpticInfo(String serial, String range, String currentChannel) {
        opticSerialView.setText(serial);
        channelRangeView.setText(range);
        currentChannelView.setText(currentChannel);
    }

    private void onTuneChannels(ConnectionRequest response) {
        // No data or an empty channel list counts as an optic that cannot be tuned, and the screen
        // resets.
        optic = TuneData.parse(response.getResponse());
        if (optic == null || optic.getChannelNames().isEmpty()) {
            showErrorToast(ErrorLogger.error(logTag, ErrorCode.OPTIC_NOT_TUNABLE).getCode().getMessage());
            resetTuneUi();
            return;
        }
        showTuneRange();
    }

    private void onTuneWriteJson(ConnectionRequest response) {
        if (response.isSuccess()) {
            try {
                // Expects the same shape as the patch codes: data.codes holds encrypted strings.
                JsonArray secretCodes = new JsonParser().parse(response.getResponse()).getAsJsonObject().get("data").getAsJsonObject().getAsJsonArray("codes");
                int length = secretCodes.size();
                WriteSequence[] writeSequences = new WriteSequence[length];

                for (int i = 0; i < length; i++) {
                    byte[] code = AesCipher.decrypt(secretCodes.get(i).getAsString(), false);
                    if (code.length == 0) {
                        // An empty decrypt result is turned into an IOException so it is reported
                        // as an encryption error.
                        throw new IOException("Data failed to decrypt");
                    }
                    // Strip non-printable characters from the decrypted payload
                    writeSequences[i] = WriteSequence.parseWriteSteps(new String(code).replaceAll("\\P{Print}", ""));
                }
                // The screen stays busy until the WRITE_CONTENT report reaches setOpticReport.
                setTuningUi();
                new WriteContentTask(this, writeSequences[0]).start();
                Bundle details = new Bundle();
                details.putString("fromChannel", currentChannelView.getText().toString());
                details.putString("toChannel", channelRangeView.getText().toString());
            } catch (JsonParseException | IndexOutOfBoundsException ex) {
                // An empty codes array leaves no first sequence to write.
                showErrorToast(ErrorLogger.error(logTag, ErrorCode.JSON_PARSE_ERROR, ex).getCode().getMessage());
                resetTuneUi();
            } catch (IOException ex) {
                ErrorRecord error = ErrorLogger.error(logTag, ErrorCode.ENCRYPTION_ERROR, ex);
                showErrorToast(error.getCode().getMessage());
                resetTuneUi();
            }
        } else {
            showErrorToast(getString(R.string.error, ErrorLogger.getLastError().getCode().getMessage()));
        }
    }

    /**
     * Runs after every successful optic read; the serial is stored first so showTuneRange can
     * display it.
     */
    private void onTuneReadData(TransceiverRequest transceiverRequest) {
        opticName = transceiverRequest.getSerialId();
        if (optic != null) {
            // Takes the spinner label from index 8 onward as the channel number, so labels must
            // carry an 8-character prefix before a numeric part, or parseDouble throws.
            double channel = Double.parseDouble(((String) tuneSpinner.getSelectedItem()).substring(8));
            // The channel sent to the server is the one findChannel returns for the chosen number.
            double targetChannel = optic.findChannel(channel).getChannel();
            ConnectionManager.getTuneWriteJson(this, transceiverRequest, Double.toString(targetChannel));
        } else {
            ConnectionManager.getTuneChannels(this, transceiverRequest);
        }
    }

    private void showTuneRange() {
        // Prints at most one decimal: 17.0 shows as "17" and 21.5 as "21.5".
        DecimalFormat fmt = new DecimalFormat("0.#");
        double firstChannel = optic.getFirstChannel();
        double lastChannel = optic.getLastChannel();
        double currentChannel = optic.getCurrentChannel();
        showOpticInfo(opticName, fmt.format(firstChannel) + " - " + fmt.format(lastChannel),
                fmt.format(currentChannel));
        populateChannels(optic.getChannelNames());
        setIdleUi();
    }

    /**
     * Dropping the old channel data makes the coming read fetch a fresh channel list.
     */
    private void readOptic() {
        resetOptic();
    }

    /**
     * Tune is enabled only after channels load, so optic is normally set and the read leads to a
     * write-code request.
     */
    private void tuneOptic() {
        setTuningUi();
        if (optic != null) {
            new ReadContentTask(this).start();
        }
    }

    /**
     * The UI stays busy until onTuneChannels or an error resets it.
     */
    private void resetOptic() {
        optic = null;
        new ReadContentTask(TuneFragment.this).start();
        tuneSpinner.setVisibility(View.INVISIBLE);
        setTuningUi();
    }

    @Override
    public void setOpticReport(OpticReport report) {
        if (!isAdded()) {
            return;
        }

        // A failed optic task clears the channel data and shows the last logged error.
        if (!report.isPresent()) {
            resetTuneUi();
            setReadUi();
            showErrorToast(getString(R.string.error, ErrorLogger.getLastError().getCode().getMessage()));
        } else {
            switch (report.getModule()) {
                case READ_CONTENT:
                    TransceiverRequest request = (TransceiverRequest) report.getProperties().get("transceiver_data");
                    Objects.requireNonNull(request);
                    onTuneReadData(request);
                    break;
                case WRITE_CONTENT:
                    showToast("Optic Tuned");
                    // The optic is read again right after tuning, which reloads the channel list
                    // and current channel.
                    resetTuneUi();
                    resetOptic();
                    break;
                default:
                    ErrorRecord error = ErrorLogger.error(logTag, ErrorCode.UNKNOWN);
                    showErrorToast(getString(R.string.error, error.getCode().getMessage()));
                    break;
            }
        }
    }

    @Override
    public void onRequestComplete(ConnectionRequest response) {
        if (!isAdded())
            return;

        // Any failed server call resets the screen and shows the last logged error; other request
        // types are ignored.
        if (!response.isSuccess()) {
            resetTuneUi();
            showErrorToast(getString(R.string.error, ErrorLogger.getLastError().getCode().getMessage()));
        } else {
            switch (response.getType()) {
                case GET_TUNE_CHANNELS:
                    onTuneChannels(response);
                    break;
                case GET_TUNE_WRITE_JSON:
                    onTuneWriteJson(response);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tune, container, false);

        Log.d(logTag, "onCreate");

        // Setup UI Elements
        opticSerialView = root.findViewById(R.id.tuneOpticSerial);
        channelRangeView = root.findViewById(R.id.tuneChannelRange);
        currentChannelView = root.findViewById(R.id.currentTuneChannel);
        tuneProgressBar = root.findViewById(R.id.tuneProgressBar);
        tuneSpinner = root.findViewById(R.id.tuneSpinner);
        tuneButton = root.findViewById(R.id.tuneBtn);
        readButton = root.findViewById(R.id.readBtn);

        tuneButton.setOnClickListener(this);
        readButton.setOnClickListener(this);

        root.setBackgroundColor(getContext().getColor(R.color.white));

        // Must come after the views are assigned, since it sets their text and visibility.
        resetTuneUi();

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.readBtn:
                readOptic();
                break;
            case R.id.tuneBtn:
                tuneOptic();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a connection and login the user is sent home; otherwise nothing is loaded until
        // read is pressed.
        if (ConnectionManager.isConnectedAndLoggedIn(getContext())) {
        } else {
            showErrorToast("Cannot use this feature when offline");
            listener.navigateTo(MainActivity.DrawerItem.HOME);
        }
    }
}
