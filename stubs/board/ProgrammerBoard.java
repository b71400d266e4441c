package board;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import app.optic.OpticType;

/**
 * Stand-in for the USB programmer board (a device: a USB to I2C bridge, product id 60048) with one
 * optic in its slot. It answers the 64-byte reports that MftBus and SetupFrame send: 0x02 GPIO
 * configuration, 0x04 GPIO latch (value, mask), 0x06 bus setup, 0x11 write-read request (slave,
 * length, address width, address), each 0x12 read request answered by a 0x13 reply (status, chunk
 * length, data from byte 3, at most 61 bytes), and 0x14 writes (slave, length, address, data).
 * Every reply comes from the optic memory it holds, and every write changes it. The optic memory
 * follows SFF-8472 (SFP: A0h and paged A2h), SFF-8636 (QSFP) and INF-8077 (XFP): 128 bytes of
 * lower memory and 128-byte upper pages selected by byte 127. An empty slot answers no address.
 */
public class ProgrammerBoard {
	public static final int VENDOR_ID = 0x10C4;
	public static final int PRODUCT_ID = 60048;

	// Status byte of a 0x13 reply, as app.optic.ReadStatus reads it.
	private static final int IDLE = 0, BUSY = 1, COMPLETE = 2, ERROR = 3;

	private final String serial;
	private final Map<Integer, Chip> chips = new HashMap<>();
	private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
	private byte[] pending;
	private int pendingPos;

	/** Read requests still to be answered BUSY, as a slow bus does. */
	public int busyReplies;
	public int gpioDirection, gpioPushPull, gpioLatch;

	/**
	 * A board with an empty slot. The sixth character of the serial gives its speed level (see
	 * UsbDeviceConnector).
	 */
	public ProgrammerBoard(String serial) {
		this.serial = serial;
	}

	/**
	 * A board holding an optic of the given type (SFP, SFP_DAC, QSFP or XFP) with the given
	 * vendor, part number and serial number in its serial ID.
	 */
	public static ProgrammerBoard withOptic(String boardSerial, OpticType type, String vendor, String partNumber, String serialNumber) {
		ProgrammerBoard board = new ProgrammerBoard(boardSerial);
		byte[] id;
		switch (type) {
			case SFP:
			case SFP_DAC:
				id = serialId(0x03, type == OpticType.SFP_DAC ? 0x21 : 0x07, vendor, partNumber, serialNumber, 60, 1310);
				board.chips.put(0xA0, new Chip(false, id));
				if (type == OpticType.SFP) {
					Chip a2 = new Chip(true, null);
					a2.lower[96] = 25; // temperature 25 C
					a2.lower[98] = (byte) 0x80; // Vcc 3.3 V
					a2.lower[99] = (byte) 0xE8;
					a2.lower[104] = 0x13; // RX power 0.5 mW
					a2.lower[105] = (byte) 0x88;
					// SFF-8690 tuning: 191.30 to 196.10 THz on a 50 GHz grid, channel 1 set.
					put16(a2.page(2), 4, 191, 3000, 196, 1000, 500, 0, 1);
					board.chips.put(0xA2, a2);
				}
				break;
			case QSFP:
			case XFP:
				boolean xfp = type == OpticType.XFP;
				int code = xfp ? 0x06 : 0x11;
				Chip a0 = new Chip(true, null);
				a0.lower[0] = (byte) code;
				a0.lower[127] = (byte) (xfp ? 1 : 0);
				System.arraycopy(serialId(code, 0x07, vendor, partNumber, serialNumber, 58, 1310 * 20), 0, a0.page(xfp ? 1 : 0), 0, 128);
				board.chips.put(0xA0, a0);
				break;
			default:
				break;
		}
		return board;
	}

	/**
	 * Serial ID block: identifier, connector, vendor name at 20, part number at 40, wavelength,
	 * serial number at 68, date code at 84 and the two check codes at 63 and 95.
	 */
	private static byte[] serialId(int identifier, int connector, String vendor, String partNumber, String serialNumber, int wavelengthAt, int wavelength) {
		byte[] b = new byte[128];
		b[0] = (byte) identifier;
		b[2] = (byte) connector;
		ascii(b, 20, vendor);
		ascii(b, 40, partNumber);
		b[wavelengthAt] = (byte) (wavelength >> 8);
		b[wavelengthAt + 1] = (byte) wavelength;
		ascii(b, 68, serialNumber);
		ascii(b, 84, "250101");
		b[63] = sum(b, 0, 63);
		b[95] = sum(b, 64, 95);
		return b;
	}

	private static void ascii(byte[] b, int at, String text) {
		byte[] chars = String.format("%-16s", text).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(chars, 0, b, at, Math.min(16, chars.length));
	}

	private static byte sum(byte[] b, int from, int to) {
		int s = 0;
		for (int i = from; i < to; i++) {
			s += b[i] & 0xFF;
		}
		return (byte) s;
	}

	private static void put16(byte[] b, int at, int... values) {
		for (int v : values) {
			b[at++] = (byte) (v >> 8);
			b[at++] = (byte) v;
		}
	}

	public String getSerial() {
		return this.serial;
	}

	/**
	 * Reads the optic memory at an address of 0 to 255; upper addresses come from the given page.
	 */
	public synchronized byte[] read(int slave, int page, int address, int length) {
		byte[] out = new byte[length];
		Chip chip = this.chips.get(slave);
		for (int i = 0; i < length; i++) {
			out[i] = chip.at(page, (address + i) & 0xFF)[(address + i) & 0x7F];
		}
		return out;
	}

	/**
	 * Writes the optic memory, as read() addresses it.
	 */
	public synchronized void write(int slave, int page, int address, byte... data) {
		Chip chip = this.chips.get(slave);
		for (int i = 0; i < data.length; i++) {
			chip.at(page, (address + i) & 0xFF)[(address + i) & 0x7F] = data[i];
		}
	}

	/**
	 * One bulk transfer: an OUT report is taken in, an IN transfer gets the next reply. Returns
	 * the byte count, or -1 when no reply waits (a timeout).
	 */
	public synchronized int transfer(boolean in, byte[] buffer, int length) {
		if (in) {
			byte[] reply = this.replies.poll();
			if (reply == null) {
				return -1;
			}
			System.arraycopy(reply, 0, buffer, 0, Math.min(length, reply.length));
			return Math.min(length, reply.length);
		}
		Chip chip = this.chips.get(buffer[1] & 0xFF);
		switch (buffer[0]) {
			case 0x02:
				this.gpioDirection = buffer[1] & 0xFF;
				this.gpioPushPull = buffer[2] & 0xFF;
				break;
			case 0x04:
				this.gpioLatch = (this.gpioLatch & ~buffer[2] | buffer[1] & buffer[2]) & 0xFF;
				break;
			case 0x11:
				int count = (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
				// An address no chip answers leaves nothing to read.
				this.pending = chip == null ? null : read(buffer[1] & 0xFF, chip.page(), buffer[5] & 0xFF, count);
				this.pendingPos = 0;
				break;
			case 0x12:
				this.replies.add(nextChunk());
				break;
			case 0x14:
				if (chip != null) {
					int address = buffer[3] & 0xFF;
					for (int i = 4; i < 3 + (buffer[2] & 0xFF); i++, address++) {
						chip.at(chip.page(), address & 0xFF)[address & 0x7F] = buffer[i];
					}
				}
				break;
			default:
				break;
		}
		return length;
	}

	private byte[] nextChunk() {
		byte[] reply = new byte[64];
		reply[0] = 0x13;
		if (this.busyReplies > 0) {
			this.busyReplies--;
			reply[1] = BUSY;
		} else if (this.pending == null) {
			reply[1] = ERROR;
		} else if (this.pendingPos >= this.pending.length) {
			reply[1] = IDLE;
		} else {
			int n = Math.min(61, this.pending.length - this.pendingPos);
			reply[1] = COMPLETE;
			reply[2] = (byte) n;
			System.arraycopy(this.pending, this.pendingPos, reply, 3, n);
			this.pendingPos += n;
		}
		return reply;
	}

	/**
	 * One I2C address: lower memory and its upper pages. A chip without pages has one upper page.
	 */
	private static class Chip {
		final boolean paged;
		final byte[] lower = new byte[128];
		final Map<Integer, byte[]> pages = new HashMap<>();

		Chip(boolean paged, byte[] lowerBytes) {
			this.paged = paged;
			if (lowerBytes != null) {
				System.arraycopy(lowerBytes, 0, this.lower, 0, 128);
			}
		}

		int page() {
			return this.paged ? this.lower[127] & 0xFF : 0;
		}

		byte[] page(int page) {
			return this.pages.computeIfAbsent(this.paged ? page : 0, p -> new byte[128]);
		}

		byte[] at(int page, int address) {
			return address < 128 ? this.lower : page(page);
		}
	}
}
