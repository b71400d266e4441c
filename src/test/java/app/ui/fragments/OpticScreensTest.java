package app.ui.fragments;

import static com.prinenex.recoder.Screens.await;
import static com.prinenex.recoder.Screens.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.brand.Brand;
import app.error.ErrorCode;
import app.network.ConnectionRequest;
import app.network.RequestType;
import app.optic.OpticType;
import board.BoardShadow;
import board.ProgrammerBoard;

import com.prinenex.recoder.R;
import com.prinenex.recoder.Screens;
import com.prinenex.recoder.activities.MainActivity;
import com.prinenex.recoder.activities.MainActivity.DrawerItem;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The optic screens as a user runs them: logged in from LoginActivity, a drawer item, then its
 * buttons and spinners, with the board and API server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoardShadow.class)
public class OpticScreensTest {
	private static final String SN = "SN0123456789ABCD";
	private static final String LEVEL1 = "BRD0040001", LEVEL3 = "BRD0030001";

	private MainActivity main;
	private ProgrammerBoard board;
	private Fragment screen;

	private void open(DrawerItem item, String boardSerial, OpticType type) throws Exception {
		this.main = Screens.loginToMain();
		plug(boardSerial, type);
		this.screen = Screens.open(this.main, item);
	}

	private void plug(String boardSerial, OpticType type) {
		this.board = ProgrammerBoard.withOptic(boardSerial, type, "ACME", "PN-10G-LR", SN);
		BoardShadow.plugIn(this.main, this.board);
	}

	private <T extends View> T view(int id) {
		return this.screen.getView().findViewById(id);
	}

	private String text(int id) {
		return Screens.text(this.screen, id);
	}

	private static String[] items(Spinner spinner) {
		String[] items = new String[spinner.getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = spinner.getItemAtPosition(i).toString();
		}
		return items;
	}

	/** Waits for the spinner that a read fills. */
	private Spinner listed(int id) throws InterruptedException {
		Spinner spinner = view(id);
		await(() -> spinner.getVisibility() == View.VISIBLE);
		return spinner;
	}

	/** Hands the screen an answer of the API server, as ConnectionTask does when a call ends. */
	private void answer(RequestType type, String body) {
		ConnectionRequest request = new ConnectionRequest(type, ConnectionRequest.HttpMethod.PUT, "", true, (BaseFragment) this.screen);
		request.setResponse(body);
		request.complete(true);
		((BaseFragment) this.screen).onRequestComplete(request);
	}

	@Test
	public void changeBrandsRefreshesCodesAndVerifies() throws Exception {
		open(DrawerItem.CHANGE_BRANDS, LEVEL3, OpticType.SFP);
		view(R.id.button_refresh).performClick();
		Spinner brands = listed(R.id.changeBrandsSpinner);
		await(() -> SN.equals(text(R.id.brandChange_field_serial)));
		assertEquals("SFP/SFP+", text(R.id.brandChange_field_type));
		assertEquals("ACME", text(R.id.brandChange_field_vendor));
		assertEquals("PN-10G-LR", text(R.id.brandChange_field_partName));
		assertEquals("2025-01-01", text(R.id.brandChange_field_time_coded));
		assertEquals("", text(R.id.brandChange_field_brand));
		assertEquals("Fabrikam", ((Brand) brands.getItemAtPosition(1)).getName());

		brands.setSelection(1);
		view(R.id.button_code).performClick();
		await(() -> "Optic coded successfully!".equals(toast()));
		await(() -> "Fabrikam".equals(text(R.id.brandChange_field_brand)));
		assertEquals("FABRIKAM", text(R.id.brandChange_field_vendor));
		assertEquals(LocalDate.now().toString(), text(R.id.brandChange_field_time_coded));
		listed(R.id.changeBrandsSpinner);

		// The server offers no brand for XFP: the placeholder, and nothing to code.
		plug(LEVEL3, OpticType.XFP);
		view(R.id.button_refresh).performClick();
		await(() -> "XFP".equals(text(R.id.brandChange_field_type)) && view(R.id.button_refresh).isEnabled());
		brands = listed(R.id.changeBrandsSpinner);
		assertEquals(this.main.getString(R.string.noBrandsAvailable), ((Brand) brands.getSelectedItem()).getName());
		assertFalse(view(R.id.button_code).isEnabled());
	}

	@Test
	public void hotfixAppliesPatchesWithAndWithoutSerial() throws Exception {
		open(DrawerItem.HOTFIX, LEVEL3, OpticType.SFP);
		view(R.id.hotfix_button_refresh).performClick();
		Spinner patches = listed(R.id.hotfix_spinner);
		assertArrayEquals(new String[]{"Enable DOM", "Set serial number"}, items(patches));
		view(R.id.hotfix_button_apply_hotfix).performClick();
		await(() -> "Custom code verified successfully!".equals(toast()));
		assertEquals(0x68, this.board.read(0xA0, 0, 92, 1)[0]);

		// Applied, the DOM patch is no longer offered; the serial patch asks for a serial.
		view(R.id.hotfix_button_refresh).performClick();
		patches = listed(R.id.hotfix_spinner);
		assertArrayEquals(new String[]{"Set serial number"}, items(patches));
		ShadowToast.reset();
		view(R.id.hotfix_button_apply_hotfix).performClick();
		String[][] serials = {{"", "No serial was entered"}, {"SN12", "The serial 'SN12' is too short"}, {"SN7654321", null}};
		for (String[] serial : serials) {
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(prompt).getView()).setText(serial[0]);
			prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			if (serial[1] != null) {
				assertEquals(serial[1], toast());
			}
		}
		await(() -> "Custom code verified successfully!".equals(toast()));
		await(() -> "SN7654321".equals(text(R.id.hotfix_field_serial)));

		// Write codes that fail to decrypt, or none, are shown and end the progress.
		String[][] answers = {{"[\"00\"]", ErrorCode.ENCRYPTION_ERROR.getMessage()}, {"[]", ErrorCode.UNKNOWN.getMessage()}};
		for (String[] codes : answers) {
			view(R.id.hotfix_button_refresh).performClick();
			listed(R.id.hotfix_spinner);
			view(R.id.hotfix_button_apply_hotfix).performClick();
			answer(RequestType.GET_PATCH_WRITE_JSON, "{\"data\":{\"codes\":" + codes[0] + "}}");
			assertEquals(this.main.getString(R.string.error, codes[1]), toast());
			assertEquals(View.GONE, view(R.id.hotfixProgressBar).getVisibility());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
	}

	@Test
	public void tuneReadsThenTunesToAnotherChannel() throws Exception {
		open(DrawerItem.TUNE, LEVEL3, OpticType.SFP);
		// A tunable SFP (SFF-8472 options, A0h byte 65 bit 6): ITU channels 13 to 61, on 13.
		this.board.write(0xA0, 0, 65, (byte) 0x40);
		view(R.id.readBtn).performClick();
		Spinner channels = listed(R.id.tuneSpinner);
		assertEquals("13 - 61", text(R.id.tuneChannelRange));
		assertEquals("13", text(R.id.currentTuneChannel));
		assertEquals(SN, text(R.id.tuneOpticSerial));
		assertEquals("Channel 13", channels.getSelectedItem());

		channels.setSelection(14);
		view(R.id.tuneBtn).performClick();
		await(() -> "Optic Tuned".equals(toast()));
		await(() -> "20".equals(text(R.id.currentTuneChannel)));
		assertEquals("Channel 20", listed(R.id.tuneSpinner).getSelectedItem());

		// No write codes, or one that fails to decrypt, is an error shown on the screen.
		String[][] answers = {{"[]", ErrorCode.JSON_PARSE_ERROR.getMessage()}, {"[\"00\"]", ErrorCode.ENCRYPTION_ERROR.getMessage()}};
		for (String[] codes : answers) {
			answer(RequestType.GET_TUNE_WRITE_JSON, "{\"data\":{\"codes\":" + codes[0] + "}}");
			assertEquals(codes[1], toast());
		}
	}

	@Test
	public void powerReadsOnceThenOnTicksUntilUnchecked() throws Exception {
		open(DrawerItem.POWER, LEVEL1, OpticType.SFP);
		View read = view(R.id.button_read_power);
		CheckBox continually = view(R.id.checkbox_read_continually);
		// Checked while a single read runs, the box does not make it continuous.
		read.performClick();
		continually.setChecked(true);
		await(() -> "-3.01 dBm".equals(text(R.id.text_rx_power_value)));
		assertEquals(View.VISIBLE, read.getVisibility());

		// Each new RX power (in 0.1 uW: 0.1 mW, then 0.01 mW) shows without another click.
		read.performClick();
		for (String dbm : new String[]{"-10.00 dBm", "-20.00 dBm"}) {
			int rx = dbm.startsWith("-10") ? 1000 : 100;
			this.board.write(0xA2, 0, 104, (byte) (rx >> 8), (byte) rx);
			await(() -> dbm.equals(text(R.id.text_rx_power_value)));
		}
		continually.setChecked(false);
		await(() -> read.getVisibility() == View.VISIBLE);
		// Unchecked, the ticks (3 s of them) read no more.
		this.board.write(0xA2, 0, 104, (byte) 0x27, (byte) 0x10);
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals("-20.00 dBm", text(R.id.text_rx_power_value));

		// Boards below level 3 read the power of SFPs only.
		plug(LEVEL1, OpticType.QSFP);
		read.performClick();
		String error = this.main.getString(R.string.error, ErrorCode.OPTIC_NOT_RECOGNIZED.getMessage());
		await(() -> error.equals(toast()));
	}
}
