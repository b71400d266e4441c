/*
 * Lets the user change their account password. The typed old password must equal the one saved
 * under autocomplete_password in SecurePrefs, the new one must match its confirmation and be at
 * least six characters, and only then is the change sent through ConnectionManager. The server
 * result arrives in onRequestComplete, which clears the fields on success or shows the last logged
 * error.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prinenex.recoder.R;

import app.crypto.SecurePrefs;
import app.error.ErrorLogger;
import app.error.ErrorRecord;
import app.network.ConnectionManager;
import app.network.ConnectionRequest;
import app.network.RequestType;

import java.util.Objects;

public class PasswordFragment extends BaseFragment {
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    /**
     * Checks run in order and only the first failure is shown; a wrong old password is reported
     * even when the new ones also differ.
     */
    private void submitPasswordChange() {
        String oldPw = oldPasswordField.getText().toString();
        String newPw = newPasswordField.getText().toString();
        String confirmPw = confirmPasswordField.getText().toString();

        String error = null;
        String savedPassword = SecurePrefs.getString2(getContext(), "autocomplete_password", "");
        if (!Objects.equals(oldPw, savedPassword)) {
            error = "Password is incorrect, Aborting";
        } else if (!Objects.equals(newPw, confirmPw)) {
            error = "New password does not match confirmation";
        } else if (newPw.length() < 6) {
            error = "New password should be at least 6 characters";
        } else {
            // Returns without a toast; the outcome arrives later through onRequestComplete.
            ConnectionManager.updatePassword(this, confirmPw, newPw);
            return;
        }

        showErrorToast(error);
    }

    private void onPasswordChanged() {
        showToast("Password Changed successfully");
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
    }

    @Override
    public void onRequestComplete(ConnectionRequest response) {
        if (!isAdded()) {
            return;
        }

        // A failure, or a success of any other request type, falls into the error branch.
        if (response.isSuccess() && response.getType() == RequestType.UPDATE_USER_PASS) {
            onPasswordChanged();
        } else {
            ErrorRecord error = ErrorLogger.getLastError();
            // Nothing is shown when no error has been logged.
            if (error != null) {
                String message = "Failed To set password: " + error.getMessage();
                // An empty detail message falls back to the error code's generic message.
                if (error.getMessage().equals("")) {
                    message = error.getCode().getMessage();
                }
                showErrorToast(message);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_password, container, false);
        oldPasswordField = root.findViewById(R.id.oldPw);
        newPasswordField = root.findViewById(R.id.newPw);
        confirmPasswordField = root.findViewById(R.id.confirmPw);

        Button confirmButton = root.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.confirmButton:
                        submitPasswordChange();
                        break;
                }
            }
        });
        return root;
    }
}
