/*
 * Lets the user pick a server-listed patch, write it onto the connected optic, then verify it.
 * Refresh starts a ReadContentTask; with no hotfixId set, onReadResult requests transceiver info
 * and the patch list, which onPatchesLoaded puts into patchMap and the spinner. Apply stores the
 * chosen id (plus a serial from promptSerial if needed) and reads again; onReadResult then
 * requests the patch codes, onWriteJson decrypts them and starts a WriteContentTask, and
 * onWriteDone may follow with a VerifyContentTask. Optic results arrive in setOpticReport, server
 * results in onRequestComplete, and resetUi clears per-patch state.
 */
package app.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import app.transceiver.TransceiverInfo;
import app.transceiver.TransceiverRequest;
import app.transceiver.WriteSequence;
import optic.task.ReadContentTask;
import optic.task.VerifyContentTask;
import optic.task.WriteContentTask;
import transceiver.OpticReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HotfixFragment extends BaseFragment {
    private Spinner hotfixSpinner;
    private Button applyButton;
    private TextView typeView;
    private TextView brandView;
    private TextView serialView;
    private TextView vendorView;
    private TextView partNameView;
    private TextView timeCodedView;
    private Button refreshButton;
    private ProgressBar progressBar;
    /**
     * Decrypted write sequences of the last fetched patch, kept so onWriteDone can hand them to
     * VerifyContentTask; null until onWriteJson first runs and not cleared by resetUi.
     */
    private WriteSequence[] hotfixes = null;
    /**
     * Maps each spinner label to a Pair of patch id and ask-serial flag; built by onPatchesLoaded
     * and nulled by resetUi, so applyHotfix depends on a list having been loaded since the last
     * reset.
     */
    private Map patchMap = null;
    /**
     * Id of the patch being applied; whether it is set decides what onReadResult asks the server
     * for after a read.
     */
    private String hotfixId = null;
    private boolean isAskSerial = false;
    /**
     * Serial entered in promptSerial and sent with the write-code request; stays null for patches
     * that do not ask for one.
     */
    private String serialNumber = null;

    /**
     * Parses the raw server response into a TransceiverInfo and fills the six info fields from it.
     */
    private void showTransceiverInfo(ConnectionRequest response) {
        showTransceiverFields(TransceiverInfo.parse(response.getResponse()));
    }

    /**
     * Shows the verify outcome, then, when read data came with the report, reloads the transceiver
     * info and brand list from the server before the patch state is cleared.
     */
    private void onVerifyResult(boolean success, TransceiverRequest request) {
        if (success) {
            showToast("Custom code verified successfully!");
        } else {
            showErrorToast("Custom code not verified successfully");
        }
        if (request != null) {
            ConnectionManager.getTransceiverInfo(this, request);
            ConnectionManager.getBrands(this, request);
        }
        resetUi();
    }

    /**
     * Handles a finished optic read, whose properties must carry transceiver_data. Both the
     * refresh and the apply flow start a read, and hotfixId tells them apart.
     */
    private void onReadResult(Map properties) {
        TransceiverRequest request = (TransceiverRequest) properties.get("transceiver_data");
        Objects.requireNonNull(request);
        // Refresh flow: no patch chosen yet, so fetch the optic's details and the patches
        // available for it.
        if (hotfixId == null) {
            ConnectionManager.getTransceiverInfo(this, request);
            ConnectionManager.getPatches(this, request);
            return;
        }

        // Apply flow: request the chosen patch's codes, together with the entered serial when one
        // was asked for.
        ConnectionManager.getPatchWriteJson(this, request, hotfixId, serialNumber);
    }

    private void refreshHotfixes() {
        requestPatches();
    }

    private void onVerifyData(Map properties) {
        // A missing is_identical key counts as not identical.
        boolean isIdentical = properties.containsKey("is_identical") && (boolean) properties.get("is_identical");
        boolean success = false;
        TransceiverRequest request = null;
        // Without transceiver_data the result is a failure even when identical, and onVerifyResult
        // then skips the server refresh.
        if (properties.containsKey("transceiver_data")) {
            success = isIdentical;
            request = (TransceiverRequest) properties.get("transceiver_data");
        }
        onVerifyResult(success, request);
    }

    private void onWriteDone(boolean success) {
        showToast("Hotfix applied to optic");
        // Verification runs only after a successful write (board version 2 or more) with at least
        // one decoded sequence; in every other case the screen resets at once.
        if (hotfixes == null || hotfixes.length <= 0 || !success) {
            resetUi();
        } else {
            new VerifyContentTask(this, hotfixes).start();
        }
    }

    /**
     * Offline, nothing happens and the buttons keep their state. The spinner stays hidden until
     * onPatchesLoaded shows a new list.
     */
    private void requestPatches() {
        if (!ConnectionManager.isNetworkConnected(getContext())) {
            return;
        }
        new ReadContentTask(this).start();
        hotfixSpinner.setVisibility(View.INVISIBLE);
        showProgress();
    }

    /**
     * Clears the chosen patch, serial and info fields, then leaves only refresh enabled; apply
     * stays disabled until a patch list loads and setReadyState runs.
     */
    private void resetUi() {
        patchMap = null;
        hotfixId = null;
        isAskSerial = false;
        serialNumber = null;
        showTransceiverFields(null);
        hotfixSpinner.setVisibility(View.INVISIBLE);
        applyButton.setVisibility(View.VISIBLE);
        setIdleState();
    }

    private void promptSerial() {
        final EditText input = new EditText(getContext());
        input.setHint("SOP131L_00000");
        // Input is capped at 16 characters here; the submit handler also demands at least 7.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});

        new AlertDialog.Builder(getContext())
            .setTitle("Enter serial number")
            .setMessage("Enter a serial number to write onto the transceiver")
            .setView(input)
            .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String serial = input.getText().toString();
                    // For example "ABC12" (5 characters) is rejected as too short and the dialog
                    // reopens, while "ABC1234" (7) is accepted.
                    if (serial.length() <= 0) {
                        showErrorToast("No serial was entered");
                    } else if (serial.length() < 7) {
                        showErrorToast("The serial '" + serial + "' is too short");
                    } else {
                        // Stored before the read starts so that onReadResult can send it with the
                        // write-code request.
                        serialNumber = serial;
                        new ReadContentTask(HotfixFragment.this).start();
                        HotfixFragment.this.showProgress();
                        return;
                    }
                    // Ask again until a valid serial is entered or the dialog is cancelled
                    HotfixFragment.this.promptSerial();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling drops the chosen patch, so the user must press apply again.
                    HotfixFragment.this.resetUi();
                }
            })
            .show();
    }

    /**
     * Busy state while an optic task or server request is running: neither button can be pressed.
     */
    private void showProgress() {
        hotfixSpinner.setVisibility(View.INVISIBLE);
        applyButton.setEnabled(false);
        refreshButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void setIdleState() {
        applyButton.setEnabled(false);
        refreshButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Differs from setIdleState only in enabling apply, which is done once a non-empty patch list
     * is shown.
     */
    private void setReadyState() {
        applyButton.setEnabled(true);
        refreshButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    private void showTransceiverFields(TransceiverInfo info) {
        // A null info clears all six fields.
        if (info != null) {
            typeView.setText(info.type);
            brandView.setText(info.codedTo);
            serialView.setText(info.serialNumber);
            vendorView.setText(info.vendorName);
            partNameView.setText(info.partName);
            timeCodedView.setText(info.codedDate);
        } else {
            typeView.setText("");
            brandView.setText("");
            serialView.setText("");
            vendorView.setText("");
            partNameView.setText("");
            timeCodedView.setText("");
        }
    }

    private void applyHotfix() {
        if (!ConnectionManager.isNetworkConnected(getContext())) {
            return;
        }
        showProgress();

        String hotfixName = (String) hotfixSpinner.getSelectedItem();
        // The no-hotfixes placeholder is also a key in patchMap, so the name comparison is what
        // keeps it from being applied.
        if (!hotfixName.equalsIgnoreCase(getString(R.string.noHotFixes)) &&
            patchMap.containsKey(hotfixName)) {
            // Pair.first holds the numeric id and second the ask-serial flag, as stored by
            // onPatchesLoaded; an id of 42 is passed on as the string "42".
            hotfixId = String.valueOf(((Pair) patchMap.get(hotfixName)).first);
            isAskSerial = (boolean) ((Pair) patchMap.get(hotfixName)).second;
            // When a serial is required, the optic read waits until the dialog is submitted.
            if (isAskSerial) {
                promptSerial();
            } else {
                new ReadContentTask(this).start();
                showProgress();
            }
        } else {
            showToast("Please select a hotfix");
        }
    }

    /**
     * Expects a JSON object whose data.codes array holds encrypted strings. Each one is decrypted,
     * stripped of non-printable characters and parsed into a WriteSequence; the first sequence is
     * written and the whole set is kept in hotfixes for verification. A JSON error or any other
     * exception is logged and shown, and the screen is reset.
     */
    private void onWriteJson(ConnectionRequest response) {
        try {
            JsonArray secretCodes = new JsonParser().parse(response.getResponse()).getAsJsonObject().get("data").getAsJsonObject().get("codes").getAsJsonArray();
            int length = secretCodes.size();
            WriteSequence[] writeSequences = new WriteSequence[length];
            // Replaced on every fetch, so verification always uses the codes of the patch just
            // written.
            hotfixes = new WriteSequence[length];

            for (int i = 0; i < length; i++) {
                // If any code fails to decrypt, the error is shown and the screen reset before a
                // write starts.
                byte[] code = AesCipher.decrypt(secretCodes.get(i).getAsString(), false);
                if (code.length == 0) {
                    showErrorToast(getString(R.string.error, ErrorLogger.getLastError().getCode().getMessage()));
                    resetUi();
                    return;
                }
                // Strip non-printable characters from the decrypted payload
                writeSequences[i] = WriteSequence.parseWriteSteps(new String(code).replaceAll("\\P{Print}", ""));
                hotfixes[i] = WriteSequence.parseWriteSteps(new String(code).replaceAll("\\P{Print}", ""));
            }
            // An empty codes array makes this index throw, which the generic catch reports as an
            // unknown error.
            new WriteContentTask(this, writeSequences[0]).start();
        } catch (JsonParseException ex) {
            ErrorRecord error = ErrorLogger.error("HotfixFragment", ErrorCode.JSON_PARSE_ERROR, ex);
            showErrorToast(getString(R.string.error, error.getCode().getMessage()));
            resetUi();
        } catch (Exception ex) {
            ErrorRecord error = ErrorLogger.error("HotfixFragment", ErrorCode.UNKNOWN, ex);
            showErrorToast(getString(R.string.error, error.getCode().getMessage()));
            resetUi();
        }
    }

    /**
     * Expects data to be an array of objects with name, id and is_ask_serial. Names are map keys,
     * so a duplicate name keeps the later entry's id and flag while still appearing twice in the
     * spinner. A JSON error is only logged, leaving the idle state that onRequestComplete set.
     */
    private void onPatchesLoaded(ConnectionRequest response) {
        try {
            JsonArray hotfixesArray = new JsonParser().parse(response.getResponse()).getAsJsonObject().getAsJsonArray("data");
            patchMap = new HashMap<String, Pair<Integer, Boolean>>();

            List<String> hotfixNames = new ArrayList();
            // An empty list stores the placeholder and keeps apply disabled; the spinner is not
            // shown, because no adapter is set in this branch.
            if (hotfixesArray.size() == 0) {
                patchMap.put(getString(R.string.noHotFixes), new Pair(0, false));
                hotfixNames.add(getString(R.string.noHotFixes));
                applyButton.setEnabled(false);
            } else {
                for (int i = 0; i < hotfixesArray.size(); i++) {
                    JsonObject hotfix = hotfixesArray.get(i).getAsJsonObject();
                    String name = hotfix.get("name").getAsString();
                    int id = hotfix.get("id").getAsInt();
                    boolean isAskSerial = hotfix.get("is_ask_serial").getAsBoolean();
                    patchMap.put(name, new Pair(id, isAskSerial));
                    hotfixNames.add(name);
                    ErrorLogger.log("HotfixFragment", "BrandName: " + name + " - ID: " + id);
                }

                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, hotfixNames);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                hotfixSpinner.setAdapter(spinnerAdapter);
                hotfixSpinner.setVisibility(View.VISIBLE);
                // Only now can apply be pressed, since a real patch name is selectable.
                setReadyState();
            }
        } catch (JsonParseException ex) {
            ErrorLogger.error("HotfixFragment", ErrorCode.JSON_PARSE_ERROR, ex);
        }
    }

    @Override
    public void setOpticReport(OpticReport report) {
        // Reports that arrive after the fragment is detached are dropped, because the views and
        // getString need it attached.
        if (!isAdded()) {
            return;
        }
        // A failed optic task ends the whole flow and shows the last logged error.
        if (!report.isPresent()) {
            resetUi();
            showErrorToast(getString(R.string.error, ErrorLogger.getLastError().getCode().getMessage()));
        } else {
            Map properties = report.getProperties();
            switch (report.getModule()) {
                case READ_CONTENT:
                    onReadResult(properties);
                    break;
                case VERIFY_CONTENT:
                    onVerifyData(properties);
                    break;
                case WRITE_CONTENT:
                    // Only boards of version 2 or later get the written content verified
                    onWriteDone((int) report.getProperties().get("board_version") >= 2);
                    break;
                // Reports from any other module are unexpected here and are logged as unknown
                // errors.
                default:
                    ErrorRecord error = ErrorLogger.error("HotfixFragment", ErrorCode.UNKNOWN);
                    showErrorToast(getString(R.string.error, error.getCode().getMessage()));
                    break;
            }
        }
    }

    @Override
    public void onRequestComplete(ConnectionRequest response) {
        if (!isAdded())
            return;
        // Any failed server call aborts the flow and shows the last logged error.
        if (!response.isSuccess()) {
            resetUi();
            showErrorToast(getString(R.string.error, ErrorLogger.getLastError().getCode().getMessage()));
        } else {
            switch (response.getType()) {
                case GET_TRANSCEIVER_INFO:
                    showTransceiverInfo(response);
                    break;
                case GET_PATCHES:
                    // Set before parsing, so a parse failure or an empty list still leaves refresh
                    // usable.
                    setIdleState();
                    onPatchesLoaded(response);
                    break;
                case GET_PATCH_WRITE_JSON:
                    onWriteJson(response);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_hotfix, container, false);

        // Setup UI Elements
        typeView = root.findViewById(R.id.hotfix_field_type);
        brandView = root.findViewById(R.id.hotfix_field_brand);
        serialView = root.findViewById(R.id.hotfix_field_serial);
        vendorView = root.findViewById(R.id.hotfix_field_vendor);
        partNameView = root.findViewById(R.id.hotfix_field_part_name);
        timeCodedView = root.findViewById(R.id.hotfix_field_time_coded);
        hotfixSpinner = root.findViewById(R.id.hotfix_spinner);
        applyButton = root.findViewById(R.id.hotfix_button_apply_hotfix);
        refreshButton = root.findViewById(R.id.hotfix_button_refresh);
        progressBar = root.findViewById(R.id.hotfixProgressBar);
        patchMap = null;

        applyButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        // Sets the initial state: empty fields, hidden spinner, apply disabled until a list is
        // loaded.
        resetUi();

        root.setBackgroundColor(getContext().getColor(R.color.white));
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hotfix_button_apply_hotfix:
                applyHotfix();
                break;
            case R.id.hotfix_button_refresh:
                refreshHotfixes();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a connection and login the user is sent home. Otherwise nothing is loaded on
        // resume; the list appears only after refresh is pressed.
        if (ConnectionManager.isConnectedAndLoggedIn(getContext())) {
        } else {
            showErrorToast("Cannot use this feature when offline");
            listener.navigateTo(MainActivity.DrawerItem.HOME);
        }
    }
}
