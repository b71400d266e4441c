/*
 * Runs the optic tasks as threads against a ProgrammerBoard plugged in through BoardShadow. It
 * checks the OpticReport each task hands to the host, and afterwards the board's memory and GPIO
 * registers. Each task reports once through setOpticReport; run starts the task and turns the main
 * looper until that report arrives, so report holds the latest task's result. The LEVEL1 and
 * LEVEL3 serials make the tasks choose different GPIO presets and power handling. ErrorLogger
 * keeps the last error, which several tests read.
 */
package optic.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.crypto.HexUtils;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.optic.ModuleInfo;
import app.optic.OpticType;
import app.transceiver.OpticalPower;
import app.transceiver.TransceiverRequest;
import app.transceiver.WriteSequence;
import board.BoardShadow;
import board.ProgrammerBoard;
import com.prinenex.recoder.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import transceiver.OpticReport;
import transceiver.TransceiverHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoardShadow.class)
public class OpticTasksTest {
	static final String SN = "SN0123456789ABCD";
	static final String LEVEL1 = "BRD0040001", LEVEL3 = "BRD0030001";

	private final Context app = RuntimeEnvironment.getApplication();
	private OpticReport report;
	/**
	 * The report is written by the task side and read by await on the test thread.
	 */
	private final TransceiverHost host = new TransceiverHost() {
		public Context getContext() {
			return app;
		}

		public void setOpticReport(OpticReport info) {
			report = info;
		}
	};

	/** An empty first step, page 01 select, a verified write of 4 bytes, a write that skips 0x90. */
	static WriteSequence sequence() {
		// The results depend on these steps. The 0x7B step has length 0 and writes nothing. The
		// page select moves the later steps to page 1. The 0x80 step writes 11 22 33 44 and
		// verifies it. In the 0x90 step, XX keeps the byte already there and 55 is written after
		// it.
		return WriteSequence.parseWriteSteps("{\"Steps\":[" + step("7B", 0, "0x", "no", "no") + "," + step("7F", 1, "01", "no", "yes") + ","
				+ step("80", 4, "0x11223344", "yes", "no") + "," + step("90", 2, "0xXX55", "no", "no") + "]}");
	}

	/**
	 * Builds one step for slave address 0xA2 with SleepTime 5 and BlockSize 8; verified and
	 * setPage take the strings "yes" or "no".
	 */
	static String step(String start, int length, String data, String verified, String setPage) {
		return "{\"SlaveAddress\":\"0xA2\",\"MemoryStart\":\"0x" + start + "\",\"Length\":" + length
				+ ",\"SleepTime\":5,\"BlockSize\":8,\"Data\":\"" + data + "\",\"IsVerified\":\"" + verified
				+ "\",\"isSetPageStep\":\"" + setPage + "\"}";
	}

	@Before
	public void setUp() {
		// Set up before each test, because the tasks log through it and the assertions read its
		// last error.
		ErrorLogger.init(app);
	}

	private ProgrammerBoard plug(String serial, OpticType type) {
		ProgrammerBoard board = ProgrammerBoard.withOptic(serial, type, "ACME", "PN-10G-LR", SN);
		// Each plugIn replaces the board that BoardShadow holds, so later tasks in the same test
		// talk to the newest board.
		BoardShadow.plugIn(app, board);
		return board;
	}

	private Map run(Thread task) throws InterruptedException {
		// Cleared first, so await waits for this task's report and not the previous one.
		report = null;
		task.start();
		Screens.await(() -> report != null);
		// The properties come back as a raw Map, and callers cast the values they expect.
		return report.getProperties();
	}

	private static String hex(byte[] bytes) {
		return HexUtils.toHex(bytes);
	}

	private static void assertGpio(ProgrammerBoard board, int direction, int pushPull, int latch) {
		assertEquals(direction, board.gpioDirection);
		assertEquals(pushPull, board.gpioPushPull);
		assertEquals(latch, board.gpioLatch);
	}

	@Test
	public void readContentGivesTheOpticMemory() throws Exception {
		ProgrammerBoard board = plug(LEVEL1, OpticType.SFP);
		// board.read takes slave address, page, offset and length. Each field below is the hex of
		// one 128-byte block read the same way.
		Map fields = ((TransceiverRequest) run(new ReadContentTask(host)).get("transceiver_data")).getFields();
		assertTrue(report.isPresent());
		assertEquals(ModuleInfo.READ_CONTENT, report.getModule());
		assertEquals(hex(board.read(0xA0, 0, 0, 128)), fields.get("SerialID"));
		assertEquals(hex(board.read(0xA0, 0, 128, 128)), fields.get("UserEeprom"));
		assertEquals(hex(board.read(0xA2, 0, 0, 128)), fields.get("Thresholds"));
		assertEquals(hex(board.read(0xA2, 1, 128, 128)), fields.get("CouiCode"));
		assertEquals(hex(board.read(0xA2, 2, 128, 128)), fields.get("TuneFields"));
		assertEquals("SFP", fields.get("FormFactor"));
		// Boards below level 3 end in the DEFAULT preset.
		assertGpio(board, 0xCC, 0x0C, 0x00);

		OpticType[] types = {OpticType.QSFP, OpticType.XFP, OpticType.SFP_DAC};
		// formFactors lines up with types by index, so SFP_DAC is expected to report SFP.
		String[] formFactors = {"QSFP", "XFP", "SFP"};
		for (int i = 0; i < types.length; i++) {
			OpticType type = types[i];
			board = plug(LEVEL3, type);
			TransceiverRequest request = (TransceiverRequest) run(new ReadContentTask(host)).get("transceiver_data");
			assertEquals(SN, request.getSerialId());
			assertEquals(formFactors[i], request.getFields().get("FormFactor"));
			// Worked case: QSFP takes Thresholds from A0 page 3 at offset 128, XFP from the same
			// page at 0, and SFP_DAC yields no Thresholds at all.
			assertEquals(type == OpticType.SFP_DAC ? null : hex(board.read(0xA0, 3, type == OpticType.XFP ? 0 : 128, 128)),
					request.getFields().get("Thresholds"));
			// Level 3 boards end in the same GPIO state for every optic type, which differs from
			// the level 1 DEFAULT state above.
			assertGpio(board, 0x8F, 0x0F, 0x03);
		}
	}

	@Test
	public void writeContentWritesAndSkipsXx() throws Exception {
		ProgrammerBoard board = plug(LEVEL3, OpticType.SFP);
		// Preset so the XX of the 0x90 step has a byte to keep: 0x77 survives and 0x55 follows it,
		// giving 7755.
		board.write(0xA2, 1, 0x90, (byte) 0x77);
		// board_version reports 3 for the LEVEL3 board.
		assertEquals(3, run(new WriteContentTask(host, sequence())).get("board_version"));
		assertTrue(report.isPresent());
		assertEquals("11223344", hex(board.read(0xA2, 1, 0x80, 4)));
		assertEquals("7755", hex(board.read(0xA2, 1, 0x90, 2)));
		// The page select leaves page 0's byte 0x7F at zero.
		assertEquals(0, board.read(0xA2, 0, 0x7F, 1)[0]);

		// A step that throws part way is no success.
		run(new WriteContentTask(host, WriteSequence.parseWriteSteps("{\"Steps\":[" + step("80", 2, "0x123", "no", "no") + "]}")));
		assertFalse(report.isPresent());
	}

	@Test
	public void verifyContentComparesTheMemory() throws Exception {
		ProgrammerBoard board = plug(LEVEL1, OpticType.SFP);
		// Writes the four bytes the verified step expects, so the first verify matches.
		board.write(0xA2, 1, 0x80, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44);
		assertEquals(true, run(new VerifyContentTask(host, new WriteSequence[]{sequence()})).get("is_identical"));
		assertTrue(report.isPresent());
		// Changes the last verified byte from 0x44 to 0x45, so the second verify fails and logs
		// VERIFICATION_FAILURE.
		board.write(0xA2, 1, 0x83, (byte) 0x45);
		assertEquals(false, run(new VerifyContentTask(host, new WriteSequence[]{sequence()})).get("is_identical"));
		assertFalse(report.isPresent());
		assertEquals(ErrorCode.VERIFICATION_FAILURE, ErrorLogger.getLastError().getCode());

		// A page select, or a verify step, as the first step counts as well.
		String page = step("7F", 1, "01", "no", "yes") + ",", check = step("80", 4, "0x11223345", "yes", "no");
		// The step checking 11 22 33 45 matches only after the page select moves it to page 1,
		// where 0x83 now holds 0x45. On its own, the step reads page 0, which differs.
		assertEquals(true, run(new VerifyContentTask(host, new WriteSequence[]{WriteSequence.parseWriteSteps("{\"Steps\":[" + page + check + "]}")}))
				.get("is_identical"));
		assertEquals(false, run(new VerifyContentTask(host, new WriteSequence[]{WriteSequence.parseWriteSteps("{\"Steps\":[" + check + "]}")}))
				.get("is_identical"));
	}

	@Test
	public void aTaskDrivesTheBoardOnlyWithThePermit() throws Exception {
		// Interrupted while it waits for the permit, a task leaves the board alone.
		plug(LEVEL1, OpticType.SFP);
		report = null;
		// run() executes on the test thread, so the interrupt flag set here breaks the wait for
		// the permit at once. Thread.interrupted() clears the flag afterwards, so later waits are
		// unaffected.
		Thread.currentThread().interrupt();
		new ReadContentTask(host).run();
		Thread.interrupted();
		// The report still arrives, marked not present, with no data and THREAD_INTERRUPTED as the
		// last error.
		Screens.await(() -> report != null);
		assertFalse(report.isPresent());
		assertNull(report.getProperties().get("transceiver_data"));
		assertEquals(ErrorCode.THREAD_INTERRUPTED, ErrorLogger.getLastError().getCode());

		// A task that waits for the permit keeps the errors of the one that holds it.
		CountDownLatch holding = new CountDownLatch(1), go = new CountDownLatch(1);
		// On its second getContext call the first task signals holding and blocks on go, keeping
		// the permit until the test releases it.
		TransceiverHost slow = new TransceiverHost() {
			private int calls;

			public Context getContext() {
				if (++calls == 2) {
					holding.countDown();
					try {
						go.await();
					} catch (InterruptedException e) {
						// Rethrown unchecked, since getContext cannot throw InterruptedException.
						throw new IllegalStateException(e);
					}
				}
				return app;
			}

			public void setOpticReport(OpticReport info) {
			}
		};
		Thread first = new ReadContentTask(slow), second = new ReadContentTask(host);
		first.start();
		holding.await();
		// Logged while the first task holds the permit, as if by that task.
		ErrorLogger.error("first", ErrorCode.WRITE_FAILURE);
		second.start();
		// Spins until the second task parks waiting for the permit; WAITING is the state a thread
		// takes while parked on a lock or semaphore.
		while (second.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		// A task that only waits must neither clear nor replace the holder's last error.
		assertEquals(ErrorCode.WRITE_FAILURE, ErrorLogger.getLastError().getCode());
		// Releases the first task, and both joins keep either thread from outliving the test.
		go.countDown();
		first.join();
		second.join();
	}

	@Test
	public void readPowerByBoardLevel() throws Exception {
		// RX power 1000 (-10 dBm); bytes 96 to 99 hold 1.5f little-endian, the level 3 offset.
		for (String serial : new String[]{LEVEL1, LEVEL3}) {
			ProgrammerBoard board = plug(serial, OpticType.SFP);
			board.write(0xA2, 0, 96, (byte) 0, (byte) 0, (byte) 0xC0, (byte) 0x3F);
			// 0x03E8 is 1000 with the high byte first, the raw RX power.
			board.write(0xA2, 0, 104, (byte) 0x03, (byte) 0xE8);
			OpticalPower power = (OpticalPower) run(new ReadPowerTask(host)).get("powerdata");
			assertTrue(report.isPresent());
			if (serial.equals(LEVEL1)) {
				// Level 1 ignores the offset: a raw 1000 gives -10.00 dBm.
				assertEquals("-10.00 dBm", power.formatDbm());
				assertGpio(board, 0xCC, 0x0C, 0x04); // ALT2
			} else {
				// Level 3 adds the 1.5 offset: -10.00 + 1.5 = -8.50 dBm.
				assertEquals("-8.50 dBm", power.formatDbm());
				assertGpio(board, 0x8F, 0x0F, 0x03); // ALT3
			}
		}
	}

	@Test
	public void noBoardThenNoOptic() throws Exception {
		// The UsbManager lists no device yet in this test, so the task fails at the USB
		// connection.
		run(new ReadContentTask(host));
		assertFalse(report.isPresent());
		assertEquals(ErrorCode.USB_CONNECTION_FAILED, ErrorLogger.getLastError().getCode());
		// A board built without withOptic holds no optic, so the connection succeeds but the optic
		// check fails.
		BoardShadow.plugIn(app, new ProgrammerBoard(LEVEL1));
		assertNull(run(new ReadContentTask(host)).get("transceiver_data"));
		assertFalse(report.isPresent());
		assertEquals(ErrorCode.OPTIC_NOT_CONNECTED, ErrorLogger.getLastError().getCode());
	}
}
