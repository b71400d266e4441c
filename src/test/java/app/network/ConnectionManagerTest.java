package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.crypto.AesCipher;
import app.crypto.SecurePrefs;
import app.error.ErrorCode;
import app.error.ErrorLogger;

import java.util.Map;
import java.util.function.Consumer;

import com.prinenex.recoder.Screens;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * ConnectionManager's failures against the API server stand-in, its session rules and SecurePrefs.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
	private static final String USER = "technician";
	private static final String PASSWORD = "optics-2024";

	private final Context context = RuntimeEnvironment.getApplication();
	private ConnectionRequest result;
	private final ConnectionCallback callback = new ConnectionCallback() {
		@Override
		public void onRequestComplete(ConnectionRequest request) {
			result = request;
		}

		@Override
		public Context getContext() {
			return context;
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		ApiServer.start();
	}

	@Before
	public void setUp() {
		ErrorLogger.init(context);
		ErrorLogger.clearErrors();
		AesCipher.init();
	}

	/** Starts a call and runs the main looper until its callback arrives. */
	private ConnectionRequest call(Consumer<ConnectionCallback> start) throws InterruptedException {
		result = null;
		start.accept(callback);
		Screens.await(() -> result != null);
		return result;
	}

	private void offline() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void missingTokenErrorBodyAndNoNetworkFail() throws Exception {
		ConnectionManager.logoutCurrentSession(context);
		assertEquals("", ConnectionManager.getAccessToken());
		assertNull(ConnectionManager.getUserProfile());
		assertFalse(call(ConnectionManager::getUserInformation).isSuccess());
		assertEquals(ErrorCode.REQUEST_FAIL, ErrorLogger.getLastError().getCode());
		assertTrue(ErrorLogger.getLastError().getMessage().contains("'invalid_token'"));

		offline();
		result = null;
		ConnectionManager.getLatestAppVersion(callback);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(result);
		assertEquals(ErrorCode.NOT_CONNECTED, ErrorLogger.getLastError().getCode());
	}

	@Test
	public void sessionRules() {
		ConnectionManager.saveLogin(context, USER, PASSWORD, "token", 0);
		// The app's own clock, as saveLogin stored it
		int now = Integer.parseInt(SecurePrefs.getString2(context, "session_login_date", ""));
		ConnectionManager.saveLogin(context, USER, PASSWORD, "token", now - 1);
		assertFalse(ConnectionManager.isConnectedAndLoggedIn(context));
		ConnectionManager.saveLogin(context, USER, PASSWORD, "token", now + 60);
		assertTrue(ConnectionManager.isConnectedAndLoggedIn(context));

		// Offline, a login of less than a day ago keeps the session.
		offline();
		assertFalse(ConnectionManager.isConnectedAndLoggedIn(context));
		assertTrue(ConnectionManager.isSessionValid(context));
		SecurePrefs.putString(context, "session_login_date", Integer.toString(now - 86400));
		assertFalse(ConnectionManager.isSessionValid(context));

		ConnectionManager.logoutCurrentSession(context);
		assertEquals("", ConnectionManager.getAccessToken());
		assertEquals("", SecurePrefs.getString2(context, "autocomplete_password", ""));
	}

	@Test
	public void securePrefsRoundTripHidesKeysAndValues() {
		SecurePrefs.putString(context, "user_name", "technician");
		SecurePrefs.putBoolean(context, "user_hotfix", true);
		assertEquals("technician", SecurePrefs.getString2(context, "user_name", ""));
		assertTrue(SecurePrefs.getBoolean(context, "user_hotfix", false));
		assertEquals("fallback", SecurePrefs.getString2(context, "user_email", "fallback"));
		Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(context).getAll();
		assertEquals(2, stored.size());
		assertFalse(stored.toString().contains("technician") || stored.toString().contains("user_name"));

		// A full name keeps its spaces and letters outside ASCII; a missing flag gives the default.
		SecurePrefs.putString(context, "user_name", "Zo\u00eb Ann Lee");
		assertEquals("Zo\u00eb Ann Lee", SecurePrefs.getString2(context, "user_name", ""));
		assertTrue(SecurePrefs.getBoolean(context, "user_active", true));
	}
}
