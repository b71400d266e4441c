package app.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import app.error.ErrorCode;
import app.error.ErrorLogger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WriteSequenceTest {
	static final String DATA = "00".repeat(5) + "AB" + "00".repeat(122);
	static final String MASK = "XX".repeat(5) + "AB" + "XX".repeat(122);

	@Before
	public void setUp() {
		ErrorLogger.init(RuntimeEnvironment.getApplication());
	}

	private static String step(String slave, String start, String data, String verify, String setPage) {
		return ",{\"SlaveAddress\":\"0x" + slave + "\",\"MemoryStart\":\"0x" + start + "\",\"Length\":128,"
				+ "\"SleepTime\":5,\"BlockSize\":1,\"Data\":\"" + data + "\",\"IsVerified\":\"" + verify
				+ "\",\"isSetPageStep\":\"" + setPage + "\"}";
	}

	/** The data of the last step after decodeSteps, with the field all zero in the optic. */
	private static String decode(String formFactor, String field, String slave, String page, String start) {
		Map fields = new HashMap();
		fields.put("FormFactor", formFactor);
		fields.put(field, "00".repeat(128));
		WriteSequence parsed = WriteSequence.parseWriteSteps("{\"Steps\":[" + step(slave, "00", "0x00", "no", "no").substring(1)
				+ (page == null ? "" : step(slave, "7F", page, "no", "yes")) + step(slave, start, "0x" + DATA, "yes", "no") + "]}");
		I2cStep[] out = WriteSequence.decodeSteps(parsed, new TransceiverRequest(fields, new JsonObject())).getSteps();
		assertSame(parsed.getSteps()[0], out[0]);
		return out[out.length - 1].getData();
	}

	@Test
	public void decodeStepsMasksTheFieldOfEachFamily() {
		assertEquals(MASK, decode("SFP", "SerialID", "A0", null, "00"));
		assertEquals(MASK, decode("SFP", "TuneFields", "A2", "02", "80"));
		assertEquals(DATA, decode("SFP", "TuneFields", "A2", "05", "80"));
		assertEquals(MASK, decode("QSFP", "Thresholds", "A0", "0x03", "80"));
		assertEquals(MASK, decode("XFP", "CouiCode", "A0", "02", "80"));

		// A page select as the very first step picks the field too.
		Map fields = new HashMap();
		fields.put("FormFactor", "SFP");
		fields.put("TuneFields", "00".repeat(128));
		WriteSequence parsed = WriteSequence.parseWriteSteps("{\"Steps\":[" + step("A2", "7F", "02", "no", "yes").substring(1)
				+ step("A2", "80", "0x" + DATA, "yes", "no") + "]}");
		assertEquals(MASK, WriteSequence.decodeSteps(parsed, new TransceiverRequest(fields, new JsonObject())).getSteps()[1].getData());
	}

	@Test
	public void serialIdIsTheVendorSerialOrEmpty() {
		Map fields = new HashMap();
		TransceiverRequest request = new TransceiverRequest(fields, new JsonObject());
		assertEquals("", request.getSerialId());
		fields.put("SerialID", "00".repeat(68));
		assertEquals("", request.getSerialId());
		// A serial padded with NUL bytes keeps each byte in its place.
		fields.put("SerialID", "00".repeat(68) + "534E3132" + "00".repeat(56));
		assertEquals("SN12" + "\0".repeat(12), request.getSerialId());
	}

	@Test
	public void maskDiffMarksEqualChunks() {
		assertEquals("XX33", WriteSequence.maskDiff("1122", "0x1133", 1));
		assertEquals("1133", WriteSequence.maskDiff("1122", "1133", 2));
		assertEquals("XXXX", WriteSequence.maskDiff("1122", "1122", 2));
	}

	@Test
	public void parseDefaults() {
		String base = "\"SlaveAddress\":\"0xA2\",\"MemoryStart\":\"0x80\",\"Length\":4,\"SleepTime\":7";
		I2cStep step = I2cStep.parse(JsonParser.parseString("{" + base + "}").getAsJsonObject(), I2cStep.Operation.WRITE);
		assertEquals(ErrorCode.JSON_NO_VERIFY, ErrorLogger.getLastError().getCode());
		assertEquals(I2cStep.Operation.WRITE + " 162 128 4 7 4 ", step.getOperation() + " " + step.getSlaveAddress() + " "
				+ step.getMemoryStart() + " " + step.getLength() + " " + step.getSleepTime() + " " + step.getBlockSize() + " " + step.getData());
		assertFalse(step.isVerify() || step.isSetPage());
		assertEquals(I2cStep.Operation.READ, I2cStep.parse(JsonParser.parseString("{\"Action\":\"read\"," + base + "}")
				.getAsJsonObject(), I2cStep.Operation.WRITE).getOperation());
		assertEquals(I2cStep.Operation.UNSPECIFIED, I2cStep.parse(JsonParser.parseString("{\"Action\":\"Erase\"," + base + "}")
				.getAsJsonObject(), I2cStep.Operation.WRITE).getOperation());
		assertEquals(100, I2cStep.parse(JsonParser.parseString("{" + base.replace(",\"SleepTime\":7", "") + "}")
				.getAsJsonObject(), I2cStep.Operation.WRITE).getSleepTime());
	}
}
