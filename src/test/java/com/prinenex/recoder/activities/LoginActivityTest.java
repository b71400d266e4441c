/*
 * Tests LoginActivity against ApiServer. It covers the launcher entry and the privacy checkbox
 * that gates the login button. It then covers a refused login, an accepted one, and a session that
 * later starts reuse until it expires. Last, a newer stable release from the server shows an
 * update dialog and clears the stored user. The server.stable property selects that release and is
 * cleared after each test so it cannot reach the next one.
 */
package com.prinenex.recoder.activities;

import static com.prinenex.recoder.Screens.PASSWORD;
import static com.prinenex.recoder.Screens.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.crypto.SecurePrefs;
import app.network.ConnectionManager;
import app.transceiver.UserInfo;

import com.prinenex.recoder.R;
import com.prinenex.recoder.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		System.clearProperty("server.stable");
	}

	@Test
	public void launcherShowsLoginAndPrivacyBoxEnablesButton() {
		// The launch intent comes from the manifest's launcher entry, so this also checks that
		// LoginActivity is that entry.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.prinenex.recoder");
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		Button login = activity.findViewById(R.id.loginButton);
		CheckBox privacy = activity.findViewById(R.id.privacyStatementCheckbox);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_username).getVisibility());
		// The button starts disabled and follows the checkbox in both directions.
		assertFalse(login.isEnabled());
		privacy.setChecked(true);
		assertTrue(login.isEnabled());
		privacy.setChecked(false);
		assertFalse(login.isEnabled());
	}

	@Test
	public void loginRefusesWrongPasswordThenOpensMainAndNextStartReusesSession() throws Exception {
		LoginActivity login = Screens.startLogin().get();
		// With server.stable unset, the start shows no dialog, unlike the update case below.
		assertNull(ShadowDialog.getLatestDialog());
		Screens.typeLogin(login, USER, "wrong-password");
		// Waits for this exact message; the login button stays visible so the user can try again.
		Screens.await(() -> "Invalid username or password".equals(Screens.toast()));
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());

		((TextView) login.findViewById(R.id.login_password)).setText(PASSWORD);
		login.findViewById(R.id.loginButton).performClick();
		Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful login leaves a valid session and a stored user name, which the next start
		// relies on.
		assertTrue(ConnectionManager.isSessionValid(context));
		assertEquals(USER, UserInfo.load(context).getUserName());

		// A fresh start with the stored session moves on to MainActivity by itself, without any
		// typing.
		LoginActivity again = Screens.startLogin().get();
		Screens.await(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// A day later the session is over: the login screen stays, with the username filled in.
		SecurePrefs.putString(context, "session_expires", "1");
		// With both stored session values overwritten, the session counts as over. The next start
		// stays on the login screen, prefilled with the username saved by the earlier login.
		SecurePrefs.putString(context, "session_login_date", "1");
		LoginActivity expired = Screens.startLogin().get();
		Screens.await(() -> USER.equals(((TextView) expired.findViewById(R.id.login_username)).getText().toString()));
		assertNull(shadowOf(expired).getNextStartedActivity());
	}

	@Test
	public void newerStableReleaseShowsUpdateDialogAndEndsSession() throws Exception {
		// Stored first, so the test can see the update path clear it.
		SecurePrefs.putString(context, "autocomplete_username", USER);
		System.setProperty("server.stable", "5.3.0");
		LoginActivity login = Screens.startLogin().get();
		Screens.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's description must name the release the server reports.
		assertTrue(((TextView) dialog.findViewById(R.id.popup_description)).getText().toString().contains("5.3.0"));
		// The cleared username, the missing profile and the absence of any started activity
		// together show that the session ended and the user stays on login.
		assertEquals("", SecurePrefs.getString2(context, "autocomplete_username", ""));
		assertNull(ConnectionManager.getUserProfile());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}
}
