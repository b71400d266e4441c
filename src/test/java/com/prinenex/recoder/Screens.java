/*
 * Test helpers that run the app's screens the way a user would. startLogin starts ApiServer and a
 * LoginActivity, typeLogin fills and submits the form, and loginToMain follows the started intent
 * into MainActivity. open, shown, text and toast read back what the screens show. Work done off
 * the main thread reaches the UI through the main looper, so await and the explicit idle calls
 * advance that looper; callers wait through await instead of asserting right after a click.
 */
package com.prinenex.recoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prinenex.recoder.activities.LoginActivity;
import com.prinenex.recoder.activities.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * Drives the app as a user does, against the API server stand-in: login from LoginActivity, the
 * drawer items of MainActivity, and what the screens show.
 */
public final class Screens {
	public static final String USER = "technician";
	public static final String PASSWORD = "optics-2024";

	private Screens() {
	}

	/** Runs the main looper, its clock going on by 100 ms a turn, until done holds. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 turns, each a 10 ms real sleep that lets other threads run plus 100 ms of
		// looper time. The wait therefore gives up after about 10 s of real time and 100 s of
		// looper clock.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Checked once more after the loop, so a condition that turned true on the last turn still
		// passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** LoginActivity started as the launcher, once its release check has been answered. */
	public static ActivityController<LoginActivity> startLogin() throws Exception {
		ApiServer.start();
		// Normal permissions, granted at install on a device.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
		// Clears toasts left by earlier starts, so toast() reports only what this start produces.
		ShadowToast.reset();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// The short real sleep lets work on other threads post its result, which idle then runs on
		// the main looper; a slower answer is not waited for here.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	/** Types the credentials, accepts the privacy statement and taps login. */
	public static void typeLogin(Activity login, String user, String password) {
		((TextView) login.findViewById(R.id.login_username)).setText(user);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		((TextView) login.findViewById(R.id.privacyStatementCheckbox)).performClick();
		// Clicked after the privacy checkbox, since the button is enabled only while that box is
		// checked.
		login.findViewById(R.id.loginButton).performClick();
	}

	/** Logs in from LoginActivity and opens the MainActivity that it starts. */
	public static MainActivity loginToMain() throws Exception {
		LoginActivity login = startLogin().get();
		typeLogin(login, USER, PASSWORD);
		// Login answers asynchronously, so this waits for the activity start it requests; peek
		// leaves the intent in place for the next line to take.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Robolectric does not launch started activities by itself, so MainActivity is built from
		// the captured intent, extras included.
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** Picks a drawer item from the action bar menu and gives back the fragment that it shows. */
	public static Fragment open(MainActivity main, MainActivity.DrawerItem item) {
		// The item's ordinal is passed as the menu item id, so the menu ids must follow the
		// DrawerItem order.
		shadowOf(main).clickMenuItem(item.ordinal());
		// Idling runs the fragment transaction the click posted, so shown finds the new fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return shown(main);
	}

	public static Fragment shown(MainActivity main) {
		// Null when no fragment sits in the content frame.
		return main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static String text(Fragment fragment, int id) {
		// The fragment's view must already be created, and the view with this id must be a
		// TextView.
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	/** The text of the latest toast, plain or in the error toast layout. */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		View view = toast == null ? null : toast.getView();
		// A toast whose custom view holds R.id.text, the error layout, gives that text. Any other
		// toast, or none at all, falls back to Robolectric's text of the latest toast.
		return view != null && view.findViewById(R.id.text) != null
				? ((TextView) view.findViewById(R.id.text)).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}
}
