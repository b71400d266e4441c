package com.prinenex.recoder.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.crypto.AesCipher;
import app.crypto.HexUtils;
import app.crypto.HtmlUtils;
import app.crypto.SecurePrefs;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.error.ErrorRecord;
import app.network.ConnectionCallback;
import app.network.ConnectionManager;
import app.network.ConnectionRequest;
import app.transceiver.UserInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.prinenex.recoder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the login screen. The release check leads to session reuse or to login, which goes
 * token, then user info, then the main app.
 */
public class LoginActivity extends Activity implements ConnectionCallback {

	// Members
	private final List<String> missingPermissions = new ArrayList<String>();
	private final String logTag = getClass().getSimpleName();
	/**
	 * Guards against concurrent login requests.
	 */
	private boolean loginInProgress = false;
	private Button loginButton;
	private EditText usernameField;
	private EditText passwordField;
	private CheckBox privacyCheckBox;
	private TextView privacyText;

	/**
	 * Get the previous entered username & password from this device and check if we accepted the privacy statement earlier
	 */
	private void restoreSavedCredentials() {
		String previousLoginUsername = SecurePrefs.getString2(this, "autocomplete_username", "");
		String previousLoginPassword = SecurePrefs.getString2(this, "autocomplete_password", "");
		boolean privacyStatementAccepted = SecurePrefs.getBoolean(this, "privacystatement_accepted", false);
		// The username is restored only when both a saved username and a saved password are
		// non-empty. The password field is never filled.
		if (previousLoginUsername.length() > 0 && previousLoginPassword.length() > 0) {
			usernameField.setText(previousLoginUsername);
		}
		// Once the privacy statement was accepted, its controls are hidden and login is enabled
		// directly. Otherwise the checkbox controls the button.
		if (privacyStatementAccepted) {
			privacyCheckBox.setVisibility(View.GONE);
			privacyText.setVisibility(View.GONE);
			loginButton.setEnabled(true);
		}
	}

	/**
	 * Proceed with the current or a new session, depending on the availability of a previous session and user information
	 */
	private void proceedWithSession() {
		// A session is reused only when a valid session and a stored user profile both exist.
		// Otherwise the screen is reset.
		if (ConnectionManager.isSessionValid(this)) { // is there a valid access token for the current session ?
			UserInfo user = UserInfo.load(getContext()); // is there a user profile a previous session ?
			if (user != null) {
				enterMainApp(user);
				return;
			}
		}
		clearSessionAndReset();
	}

	/**
	 * Request all missing permissions.
	 * Only needed if running on Marshmallow and up.
	 */
	private void requestMissingPermissions() {
		String[] requiredPermissions = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE };

		// Determine which permissions are missing
		boolean permissionsAreMissing = false;
		for (String permission : requiredPermissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				this.missingPermissions.add(permission);
				permissionsAreMissing = true;
			}
		}

		// Request if there are permissions missing
		if (permissionsAreMissing) {
			// The request is asynchronous. attemptLogin sends the token request without waiting
			// for the user's answer.
			requestPermissions(this.missingPermissions.toArray(new String[0]), 1);
		}
	}

	/**
	 * Handle the response of the latest release request
	 * 
	 * @param response - Request with result from server
	 */
	private void handleLatestReleaseResponse(ConnectionRequest response) {
		try {
			// Parse the result from the JSON object
			JsonObject result = new JsonParser().parse(response.getResponse()).getAsJsonObject();
			result = result.get("data").getAsJsonObject();
			String stable = result.get("stable").getAsString();
			String beta = result.get("beta").getAsString();

			ErrorLogger.log(this.logTag, "currentAppVersion: " + "5.2.1");
			ErrorLogger.log(this.logTag, "onGetLatestRelease() stable: " + stable + " - beta: " + beta);

			// Compare the stable version against the installed version. If the installed version is not up to date, present an update popup
			if(HexUtils.isVersionAtLeast("5.2.1", stable)) {
				proceedWithSession();
			} else {
				// An outdated install shows the update dialog and ends the current session, so no
				// session is reused.
				showUpdateDialog(stable);
				ConnectionManager.logoutCurrentSession(getContext());
			}

		} catch (JsonParseException e) {
			String errorMessage = ErrorLogger.error(this.logTag, ErrorCode.JSON_PARSE_ERROR, e).getCode().getMessage();
			showErrorToast(errorMessage);
		}
	}

	/**
	 * Handle the response of the login token request
	 * 
	 * @param response - Request with result from server
	 */
	private void handleLoginTokenResponse(ConnectionRequest response) {
		try {
			// Parse the access_token from the returned json packet
			JsonObject result = new JsonParser().parse(response.getResponse()).getAsJsonObject();
			String accessToken = result.get("access_token").getAsString();
			int tokenExpire = result.get("expires").getAsInt();

			// Save login information
			ConnectionManager.saveLogin(this, this.usernameField.getText().toString(), this.passwordField.getText().toString(), accessToken, tokenExpire);

		} catch (JsonParseException e) {
			String errorMessage = ErrorLogger.error(this.logTag, ErrorCode.JSON_PARSE_ERROR, e).getCode().getMessage();
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			// Return here so user info is requested only after a token was parsed and saved.
			return;
		}

		// Get the user information through the ConnectionManager
		ConnectionManager.getUserInformation(this);
	}

	/**
	 * Handle the response of the user info request
	 * 
	 * @param response - Request with result from server
	 */
	private void handleUserInfoResponse(ConnectionRequest response) {
		UserInfo userInfo = null;
		try {
			// Parse user info from the returned json packet
			JsonObject result = new JsonParser().parse(response.getResponse()).getAsJsonObject();
			userInfo = UserInfo.parse(result, true);
			// The logger is reset at each login attempt, so this can show an error recorded
			// earlier in the same attempt. The flow continues either way.
			if (ErrorLogger.getLastError() != null) {
				Toast.makeText(this, ErrorLogger.getLastError().getCode().getMessage(), Toast.LENGTH_LONG).show();
			}

			// If we got an active user, continue
			if (userInfo != null && userInfo.isActive()) {
				enterMainApp(userInfo);
			} else {
				clearSessionAndReset();
			}

		} catch (JsonParseException err) {
			String errorMessage = ErrorLogger.error(this.logTag, ErrorCode.JSON_PARSE_ERROR, err).getCode().getMessage();
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears any session data and resets the login ui
	 */
	private void clearSessionAndReset() {
		// This also re-applies the saved username and the privacy state.
		ConnectionManager.setUserProfile(null);
		restoreSavedCredentials();
		this.loginInProgress = false;
	}

	/**
	 * Enters the main app with the given user
	 * 
	 * @param user - user profile
	 */
	private void enterMainApp(UserInfo user) {
		ConnectionManager.setUserProfile(user);
		// The profile is stored so that proceedWithSession can find it on a later start.
		user.save(getContext());

		// Start the MainActivity
		startActivity(new Intent(LoginActivity.this, MainActivity.class));
	}

	/**
	 * Shows a error toast using the error toast layout and specified message
	 * 
	 * @param message - message to show in error toast
	 */
	private void showErrorToast(String message) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.error_toast, findViewById(R.id.error_toast_layout_id));
		TextView text = layout.findViewById(R.id.text);
		text.setText(message);
		Toast toast = new Toast(getContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	private void showUpdateDialog(String stableVersion) {
		final Dialog dialog = new Dialog(getContext());
		dialog.setContentView(R.layout.popup_update);
		dialog.setTitle(getResources().getString(R.string.updatePopupTitle));
		// The dialog cannot be dismissed, so the only way out is the update button or leaving the
		// activity.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// The "#version" placeholder in the description is replaced with the stable version.
		String description = getResources().getString(R.string.updatePopupDescription).replace("#version", stableVersion);
		TextView popupDescription = dialog.findViewById(R.id.popup_description);
		popupDescription.setText(description);

		Button buttonOk = dialog.findViewById(R.id.dialog_button_ok);
		buttonOk.setText(getResources().getString(R.string.updatePopupOk));
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.prinenex.recoder"));
				startActivity(intent);
			}
		});

		dialog.show();
	}

	@Override
	public Context getContext() {
		return LoginActivity.this;
	}

	@Override
	public void onRequestComplete(ConnectionRequest request) {
		try {
			// The flag is cleared before dispatch, so any response, success or failure, allows a
			// new attempt. The finally block shows the button again even if a handler throws.
			this.loginInProgress = false;

			// If we got a proper response
			if (request.isSuccess()) {
				switch (request.getType()) {
				case GET_LOGIN_TOKEN:
					handleLoginTokenResponse(request);
					break;
				case GET_USER_INFO:
					handleUserInfoResponse(request);
					break;
				case GET_LATEST_RELEASE:
					handleLatestReleaseResponse(request);
					break;
				default:
					break;
				}

			} else {
				// If we got an error response
				ErrorRecord errorRecord = ErrorLogger.getLastError();
				if (errorRecord.getCode() != ErrorCode.REQUEST_FAIL) {
					showErrorToast(errorRecord.getCode().getMessage());
				} else {
					// For a failed request, two server error keys map to a fixed credentials
					// message. Any other message is shown as received.
					String errorMessage = errorRecord.getMessage().contains("invalid_client") || errorRecord.getMessage().contains("invalid_request") ? "Invalid username or password" : errorRecord.getMessage();
					showErrorToast(errorMessage);
				}
			}

		} finally {
			// Make the login button visible again
			this.loginButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Attempts to log in to the server
	 */
	public void attemptLogin() {
		// Reset logger
		ErrorLogger.clearErrors();

		// If we already are logging in, don't process another request
		if (this.loginInProgress) {
			// The logger was already reset above, so a repeated tap during a login still clears
			// recorded errors.
			return;
		}

		// From Marshmallow on, permissions have to be requested while running
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestMissingPermissions();
		}

		// Get token from server
		ConnectionManager.loginGetToken(this, this.usernameField.getText().toString(), this.passwordField.getText().toString());
		// onRequestComplete reverses both of these.
		this.loginInProgress = true;
		this.loginButton.setVisibility(View.INVISIBLE);

		// Hide the keyboard
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(this.passwordField.getWindowToken(), 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The logger is initialized before anything below can record an error, such as the action
		// bar catch.
		ErrorLogger.init(this);

		// Initialize AesCipher
		AesCipher.init();

		// Get login button and set onclick listener
		this.loginButton = findViewById(R.id.loginButton);
		this.loginButton.setVisibility(View.VISIBLE);
		this.loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin(); // When clicked we simply attempt the login routine
			}
		});
		this.loginInProgress = false;

		// Get text fields
		this.usernameField = findViewById(R.id.login_username);
		this.passwordField = findViewById(R.id.login_password);
		this.privacyCheckBox = findViewById(R.id.privacyStatementCheckbox);
		this.privacyText = findViewById(R.id.privacyStatementText);
		this.privacyCheckBox.setOnCheckedChangeListener(new PrivacyCheckedListener());
		this.privacyText.setMovementMethod(LinkMovementMethod.getInstance());
		String linkStart = "<a href=\"https://docs.example/index.php?controller=attachment&id_attachment=79\">";
		// Format arguments one and two wrap the link text. The result is parsed as HTML and
		// appended.
		this.privacyText.append(HtmlUtils.fromHtml(getString(R.string.privacyText, linkStart, "</a>")));

		// Make the actionbar look like we expect it to
		try {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(false);
				actionBar.setLogo(R.drawable.home_logo);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				actionBar.setElevation(0.0f);
			}
		} catch (NullPointerException err) {
			ErrorLogger.error(this.logTag, ErrorCode.NULL_REFERENCE_ERROR, err);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A request still pending at pause no longer blocks a new attempt after resume.
		this.loginInProgress = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If there is network access, get the latest app version, else proceed with the previous session
		if (ConnectionManager.isNetworkConnected(this)) {
			ConnectionManager.getLatestAppVersion(this);
		} else {
			proceedWithSession();
		}
	}

	class PrivacyCheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			loginButton.setEnabled(isChecked);
		}
	}

}
