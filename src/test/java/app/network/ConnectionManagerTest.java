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
import app.crypto.HexUtils;
import app.crypto.SecurePrefs;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.transceiver.I2cStep;
import app.transceiver.TransceiverInfo;
import app.transceiver.TransceiverRequest;
import app.transceiver.TuneData;
import app.transceiver.UserInfo;
import app.transceiver.WriteSequence;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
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
 * Every ConnectionManager call against the API server stand-in, answers parsed as the app parses
 * them.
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

	private String ok(Consumer<ConnectionCallback> start) throws InterruptedException {
		ConnectionRequest request = call(start);
		assertTrue(request.getResponse(), request.isSuccess());
		return request.getResponse();
	}

	private static JsonObject json(String response) {
		return JsonParser.parseString(response).getAsJsonObject();
	}

	private void login(String password) throws InterruptedException {
		JsonObject token = json(ok(cb -> ConnectionManager.loginGetToken2(cb, USER, password)));
		ConnectionManager.saveLogin(context, USER, password, token.get("access_token").getAsString(),
				token.get("expires").getAsInt());
	}

	private void offline() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static WriteSequence firstCode(String response) {
		String code = json(response).getAsJsonObject("data").getAsJsonArray("codes").get(0).getAsString();
		return WriteSequence.parseWriteSteps(new String(AesCipher.decrypt(code, false)).replaceAll("\\P{Print}", ""));
	}

	/**
	 * An SFP's serial ID block and SFF-8690 tune fields: tunable from 191.35 to 192.10 THz in 50 GHz
	 * steps (ITU 13.5 to 21), set to its channel 3 (ITU 14.5).
	 */
	private static Map<String, String> sfp() {
		byte[] id = new byte[128];
		id[0] = 0x03;
		id[65] = 0x40;
		byte[] text = String.format("%-16s\0\0\0\0%-16s", "ACME OPTICS", "SFP-10G-ZR").getBytes();
		System.arraycopy(text, 0, id, 20, text.length);
		System.arraycopy("AC1234".getBytes(), 0, id, 68, 6);
		Map<String, String> fields = new HashMap<>();
		fields.put("SerialID", HexUtils.toHex(id));
		fields.put("TuneFields", "0000000000BF0DAC00C003E801F400000003" + "00".repeat(110));
		fields.put("FormFactor", "SFP");
		return fields;
	}

	@Test
	public void loginSavesSessionAndFetchesProfile() throws Exception {
		login(PASSWORD);
		assertTrue(ConnectionManager.isConnectedAndLoggedIn(context));
		assertEquals(USER, SecurePrefs.getString2(context, "autocomplete_username", ""));

		UserInfo user = UserInfo.parse(json(ok(ConnectionManager::getUserInformation)), true);
		assertEquals(USER, user.getUserName());
		assertTrue(user.isActive() && user.isHotfix());

		JsonObject release = json(ok(ConnectionManager::getLatestAppVersion2)).getAsJsonObject("data");
		assertTrue(HexUtils.isVersionAtLeast("5.2.1", release.get("stable").getAsString()));
	}

	@Test
	public void passwordChangeTakesEffectAndErrorBodiesBecomeRequestFail() throws Exception {
		login(PASSWORD);
		ok(cb -> ConnectionManager.updatePassword(cb, "new-secret", "new-secret"));
		ConnectionRequest refused = call(cb -> ConnectionManager.loginGetToken2(cb, USER, PASSWORD));
		assertFalse(refused.isSuccess());
		assertEquals(ErrorCode.REQUEST_FAIL, ErrorLogger.getLastError().getCode());
		assertTrue(ErrorLogger.getLastError().getMessage().contains("'invalid_client'"));

		login("new-secret");
		assertFalse(call(cb -> ConnectionManager.updatePassword(cb, "other", "new-secret")).isSuccess());
		assertTrue(ErrorLogger.getLastError().getMessage().contains("'validation_error'"));
		ok(cb -> ConnectionManager.updatePassword(cb, PASSWORD, PASSWORD));
	}

	@Test
	public void brandIsListedCodedAndCarriedAfterWriting() throws Exception {
		login(PASSWORD);
		Map<String, String> fields = sfp();
		TransceiverRequest optic = new TransceiverRequest(fields, new JsonObject());
		TransceiverInfo info = TransceiverInfo.parse(ok(cb -> ConnectionManager.getTransceiverInfo(cb, optic)));
		assertEquals("AC1234", info.serialNumber);
		assertEquals("ACME OPTICS", info.vendorName);
		assertEquals("SFP-10G-ZR", info.partName);
		assertEquals("", info.codedTo);

		JsonArray brands = json(ok(cb -> ConnectionManager.getBrands(cb, optic))).getAsJsonArray("data");
		assertEquals("Contoso", brands.get(0).getAsJsonObject().get("name").getAsString());
		WriteSequence code = firstCode(ok(cb -> ConnectionManager.getBrandWriteJson(cb, optic, "1")));
		I2cStep[] steps = code.getSteps();
		assertFalse(steps[0].isVerify());
		// The app writes only the 8-byte blocks that change; the identifier block stays.
		assertTrue(WriteSequence.decodeSteps(code, optic).getSteps()[1].getData().startsWith("XXXXXXXXXXXXXXXX"));

		fields.put("SerialID", steps[1].getData().substring(2));
		assertEquals("Contoso", TransceiverInfo.parse(ok(cb -> ConnectionManager.getTransceiverInfo(cb, optic))).codedTo);
		brands = json(ok(cb -> ConnectionManager.getBrands(cb, optic))).getAsJsonArray("data");
		assertEquals("Contoso \u2713", brands.get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	public void patchWithSerialIsCarriedAfterWriting() throws Exception {
		login(PASSWORD);
		Map<String, String> fields = sfp();
		TransceiverRequest optic = new TransceiverRequest(fields, new JsonObject());
		JsonObject patch = json(ok(cb -> ConnectionManager.getPatches(cb, optic))).getAsJsonArray("data")
				.get(1).getAsJsonObject();
		assertTrue(patch.get("is_ask_serial").getAsBoolean());

		String id = patch.get("id").getAsString();
		I2cStep[] steps = firstCode(ok(cb -> ConnectionManager.getPatchWriteJson(cb, optic, id, "NEW-SERIAL"))).getSteps();
		assertFalse(steps[0].isVerify());
		fields.put("SerialID", steps[steps.length - 1].getData().substring(2));
		assertEquals("NEW-SERIAL", TransceiverInfo.parse(ok(cb -> ConnectionManager.getTransceiverInfo(cb, optic))).serialNumber);
		assertFalse(call(cb -> ConnectionManager.getPatchWriteJson(cb, optic, id, null)).isSuccess());
	}

	@Test
	public void tuneListsChannelsAndSetsTheChosenOne() throws Exception {
		login(PASSWORD);
		Map<String, String> fields = sfp();
		TransceiverRequest optic = new TransceiverRequest(fields, new JsonObject());
		TuneData tune = TuneData.parse(ok(cb -> ConnectionManager.getTuneChannels(cb, optic)));
		assertEquals(13.5, tune.getFirstChannel(), 0);
		assertEquals(21, tune.getLastChannel(), 0);
		assertEquals(14.5, tune.getCurrentChannel(), 0);
		assertEquals(16, tune.getChannelNames().size());

		String channel = Double.toString(tune.findChannel(20.5).getChannel());
		I2cStep[] steps = firstCode(ok(cb -> ConnectionManager.getTuneWriteJson(cb, optic, channel))).getSteps();
		assertFalse(steps[0].isVerify());
		assertTrue(steps[1].isSetPage() && steps[1].getData().equals("02"));
		// The verified step writes the channel number at A2h page 02h byte 144 (field offset 16).
		String tuneFields = fields.get("TuneFields");
		fields.put("TuneFields", tuneFields.substring(0, 32) + steps[2].getData().substring(2) + tuneFields.substring(36));
		assertEquals(20.5, TuneData.parse(ok(cb -> ConnectionManager.getTuneChannels(cb, optic))).getCurrentChannel(), 0);

		fields.remove("TuneFields");
		assertNull(TuneData.parse(ok(cb -> ConnectionManager.getTuneChannels(cb, optic))));
	}

	@Test
	public void missingTokenUnreadableAnswerAndNoNetworkFail() throws Exception {
		ConnectionManager.logoutCurrentSession2(context);
		assertEquals("", ConnectionManager.getAccessToken());
		assertNull(ConnectionManager.getUserProfile());
		assertFalse(call(ConnectionManager::getUserInformation).isSuccess());
		assertTrue(ErrorLogger.getLastError().getMessage().contains("'invalid_token'"));

		login(PASSWORD);
		// The server fails on a code without fields and answers plain text.
		TransceiverRequest empty = new TransceiverRequest(new HashMap(), new JsonObject());
		assertFalse(call(cb -> ConnectionManager.getTransceiverInfo(cb, empty)).isSuccess());
		assertEquals(ErrorCode.REQUEST_FAIL, ErrorLogger.getLastError().getCode());
		assertEquals("Error: 500 - A server error Occurred.", ErrorLogger.getLastError().getMessage());

		offline();
		result = null;
		ConnectionManager.getLatestAppVersion2(callback);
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

		ConnectionManager.logoutCurrentSession2(context);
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
	}
}
