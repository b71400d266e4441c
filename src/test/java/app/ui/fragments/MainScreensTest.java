package app.ui.fragments;

import static com.prinenex.recoder.Screens.PASSWORD;
import static com.prinenex.recoder.Screens.open;
import static com.prinenex.recoder.Screens.text;
import static com.prinenex.recoder.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import app.crypto.SecurePrefs;

import com.prinenex.recoder.R;
import com.prinenex.recoder.Screens;
import com.prinenex.recoder.activities.LoginActivity;
import com.prinenex.recoder.activities.MainActivity;
import com.prinenex.recoder.activities.MainActivity.DrawerItem;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void drawerItemsOpenTheirScreensAndExpiredSessionGoesToLogin() throws Exception {
		MainActivity main = Screens.loginToMain();
		assertTrue(Screens.shown(main) instanceof HomeFragment);
		Class<?>[] screens = {HomeFragment.class, ChangeBrandsFragment.class, HotfixFragment.class, TuneFragment.class,
				PowerFragment.class, PasswordFragment.class, AboutFragment.class};
		for (DrawerItem item : DrawerItem.values()) {
			assertEquals(screens[item.ordinal()], open(main, item).getClass());
		}

		SecurePrefs.putString(context, "session_expires", "1");
		SecurePrefs.putString(context, "session_login_date", "1");
		open(main, DrawerItem.HOME);
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Session is out of date, please login", toast());

		// Offline with a day-old login, an optic screen goes to login too, and then builds no Home.
		main = Screens.loginToMain();
		SecurePrefs.putString(context, "session_login_date", "1");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(open(main, DrawerItem.CHANGE_BRANDS) instanceof ChangeBrandsFragment);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeShowsUserSessionHotfixPanelAndOfflineNotice() throws Exception {
		MainActivity main = Screens.loginToMain();
		Fragment home = Screens.shown(main);
		assertEquals("Welcome, Technician", text(home, R.id.home_text_authenticated_user));
		long loginDate = Long.parseLong(SecurePrefs.getString2(context, "session_login_date", "0"));
		assertEquals(DateFormat.getDateFormat(main).format(new Date((loginDate + 86400) * 1000L)),
				text(home, R.id.home_text_session_expiration));
		assertEquals(View.VISIBLE, home.getView().findViewById(R.id.Hotfix).getVisibility());
		assertEquals(View.INVISIBLE, home.getView().findViewById(R.id.home_text_offline).getVisibility());

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home = open(main, DrawerItem.HOME);
		assertEquals(View.VISIBLE, home.getView().findViewById(R.id.home_text_offline).getVisibility());
		assertEquals(context.getString(R.string.offlineMode), toast());
	}

	@Test
	public void aboutShowsPrivacyLinkAndVersion() throws Exception {
		Fragment about = open(Screens.loginToMain(), DrawerItem.ABOUT);
		Spanned privacy = (Spanned) ((TextView) about.getView().findViewById(R.id.about_privacy)).getText();
		URLSpan[] links = privacy.getSpans(0, privacy.length(), URLSpan.class);
		assertEquals("privacy statement", privacy.subSequence(privacy.getSpanStart(links[0]), privacy.getSpanEnd(links[0])).toString());
		assertTrue(links[0].getURL().startsWith("https://privacy.example/"));
		assertEquals("Version 5.2.1", text(about, R.id.about_version));
	}

	@Test
	public void passwordChecksInOrderThenChangesIt() throws Exception {
		Fragment password = open(Screens.loginToMain(), DrawerItem.PASSWORD);
		String[][] tries = {
				{"wrong", "secret1", "secret1", "Password is incorrect, Aborting"},
				{PASSWORD, "secret1", "secret2", "New password does not match confirmation"},
				{PASSWORD, "short", "short", "New password should be at least 6 characters"}};
		for (String[] attempt : tries) {
			type(password, attempt[0], attempt[1], attempt[2]);
			assertEquals(attempt[3], toast());
		}
		// The same password again, so that the server's user keeps it for the other tests.
		type(password, PASSWORD, PASSWORD, PASSWORD);
		Screens.await(() -> "Password Changed successfully".equals(toast()));
		assertEquals("", text(password, R.id.oldPw) + text(password, R.id.newPw) + text(password, R.id.confirmPw));
	}

	private static void type(Fragment password, String old, String changed, String confirmed) {
		((TextView) password.getView().findViewById(R.id.oldPw)).setText(old);
		((TextView) password.getView().findViewById(R.id.newPw)).setText(changed);
		((TextView) password.getView().findViewById(R.id.confirmPw)).setText(confirmed);
		password.getView().findViewById(R.id.confirmButton).performClick();
	}
}
