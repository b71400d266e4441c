/*
 * Robolectric tests of MftBus over a UsbDeviceConnector, with BoardShadow putting a simulated
 * ProgrammerBoard on USB. Each test starts with ErrorLogger cleared and a connected board holding
 * an SFP optic. The tests cover clampByteCount, the number of busy replies a field read tolerates,
 * and what an unconnected board and a board with a lettered serial give.
 */
package transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.optic.MemoryMap;
import app.optic.OpticType;
import app.transceiver.SetupFrame;
import board.BoardShadow;
import board.ProgrammerBoard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoardShadow.class)
public class MftBusTest {
	private ProgrammerBoard board;
	private MftBus bus;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		// ErrorLogger must be initialised before it is cleared. Clearing stops an error from an
		// earlier test from deciding the getLastError checks.
		ErrorLogger.init(app);
		ErrorLogger.clearErrors();
		board = ProgrammerBoard.withOptic("BRD0040001", OpticType.SFP, "ACME", "PN", "SN1");
		BoardShadow.plugIn(app, board);
		UsbDeviceConnector connector = new UsbDeviceConnector();
		assertTrue(connector.connect(app));
		bus = new MftBus(connector, new SetupFrame());
	}

	@Test
	public void clampByteCountStopsBeforeXxAndAtDataEnd() {
		// Two hex characters make one byte. The count stops before the "xx" pair, so 2 of the 4
		// asked; "XX" at 298 stops it at once, whatever the letter case.
		assertEquals(2, MftBus.clampByteCount("AABBxxCC", 4));
		assertEquals(0, MftBus.clampByteCount("XXAA", 4));
		// The requested count caps the result, and at 300 the dangling character C makes no third
		// byte.
		assertEquals(2, MftBus.clampByteCount("AABBCCDD", 2));
		assertEquals(2, MftBus.clampByteCount("AABBC", 4));
	}

	@Test
	public void readGivesUpOnTheSixthBadReply() {
		// The board answers this many read requests as busy. Five still lets the read through; a
		// sixth makes readFields return null and log READ_FAILURE_ALL_FIELDS.
		board.busyReplies = 5;
		assertNotNull(bus.readFields(MemoryMap.BASIC_PLAN));
		board.busyReplies = 6;
		assertNull(bus.readFields(MemoryMap.BASIC_PLAN));
		assertEquals(ErrorCode.READ_FAILURE_ALL_FIELDS, ErrorLogger.getLastError().getCode());
	}

	@Test
	public void disconnectedBoardReadsNothingAndALetteredSerialConnects() {
		MftBus disconnected = new MftBus(new UsbDeviceConnector(), new SetupFrame());
		// This connector never had connect called, so readOptic gives null and logs
		// OPTIC_NOT_CONNECTED. writeTypeField must then return without throwing.
		assertNull(disconnected.readOptic());
		assertEquals(ErrorCode.OPTIC_NOT_CONNECTED, ErrorLogger.getLastError().getCode());
		disconnected.writeTypeField();

		Context app = RuntimeEnvironment.getApplication();
		// The sixth character of this serial is the letter A, and the board still connects, with
		// speed level 0.
		BoardShadow.plugIn(app, new ProgrammerBoard("BRD00A0001"));
		UsbDeviceConnector connector = new UsbDeviceConnector();
		assertTrue(connector.connect(app));
		assertEquals(0, connector.getSpeedLevel());
	}
}
