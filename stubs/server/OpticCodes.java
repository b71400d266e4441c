/*
 * Part of the stand-in for the API server at https://service.example:443 (see ApiServer): reads an
 * optic from the transceiver code that the app sends and builds the encrypted write sequences that
 * give it a brand, a patch or a channel. Offsets follow the public memory maps: the serial ID block
 * (SerialID field) of SFF-8472 (SFP, A0h 0-127), SFF-8636 (QSFP, page 00h) and INF-8077 (XFP,
 * table 01h), which share the offsets used here, and SFF-8690 (tunable SFP, A2h page 02h, the
 * TuneFields field).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One optic as a transceiver code describes it.
 */
final class OpticCodes {
	/** The app's code scheme: AES/CBC without padding over space-padded JSON, as hex. */
	private static final SecretKeySpec KEY = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(US_ASCII), "AES");
	private static final IvParameterSpec IV = new IvParameterSpec("f9e8d7c6b5a43210".getBytes(US_ASCII));
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	/** ITU-T G.694.1 grid: channel n sits at 190 THz + n * 100 GHz. */
	private static final double ITU_ORIGIN_GHZ = 190000, ITU_STEP_GHZ = 100;

	private final String formFactor;
	private final byte[] id;
	private final byte[] tune;

	private OpticCodes(JsonObject transceiver) {
		this.formFactor = transceiver.get("FormFactor").getAsString();
		this.id = HEX.parseHex(transceiver.get("SerialID").getAsString());
		JsonElement tuneFields = transceiver.get("TuneFields");
		this.tune = tuneFields == null || tuneFields.isJsonNull() ? null : HEX.parseHex(tuneFields.getAsString());
	}

	/**
	 * Decrypts a transceiver code (TransceiverRequest.encode) and reads its Transceiver fields.
	 */
	static OpticCodes read(String code) throws ApiServer.ApiError {
		JsonObject request;
		try {
			byte[] json = cipher(Cipher.DECRYPT_MODE, HEX.parseHex(code));
			request = JsonParser.parseString(new String(json, UTF_8).trim()).getAsJsonObject();
		} catch (RuntimeException | GeneralSecurityException e) {
			throw new ApiServer.ApiError(400, "invalid_code", "The transceiver code could not be read");
		}
		return new OpticCodes(request.getAsJsonObject("Transceiver"));
	}

	private static byte[] cipher(int mode, byte[] input) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, KEY, IV);
		return cipher.doFinal(input);
	}

	private boolean isSfp() {
		return this.formFactor.equals("SFP");
	}

	private String text(int offset, int length) {
		return new String(this.id, offset, length, US_ASCII).trim();
	}

	private static int word(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF);
	}

	/**
	 * The transceiver info: the fields of the serial ID block, the brand that its vendor name and
	 * OUI match, and the current channel of a tunable optic.
	 */
	JsonObject info(JsonObject data) {
		JsonObject info = new JsonObject();
		JsonElement type = data.getAsJsonObject("identifiers").get(String.format("%02X", this.id[0]));
		JsonObject brand = currentBrand(data);
		JsonObject channel = currentChannel(data);
		String date = text(84, 6);
		info.addProperty("type", type == null ? "Unknown" : type.getAsString());
		info.addProperty("coded_to", brand == null ? "" : brand.get("name").getAsString());
		info.addProperty("serial_number", text(68, 16));
		info.addProperty("vendor_name", text(20, 16));
		info.addProperty("part_name", text(40, 16));
		info.addProperty("coded_date", date.matches("\\d{6}")
				? "20" + date.substring(0, 2) + "-" + date.substring(2, 4) + "-" + date.substring(4) : "");
		info.addProperty("form_factor", this.formFactor);
		// SFP gives nm; QSFP and XFP give units of 0.05 nm.
		info.addProperty("wavelength", isSfp() ? word(this.id, 60) : word(this.id, 58) / 20);
		info.addProperty("revision", text(56, isSfp() ? 4 : 2));
		info.addProperty("channel_frequency", channel == null ? "" : channel.get("frequency").getAsString());
		info.addProperty("channel_id", channel == null ? "" : channel.get("itugridnumber").getAsString());
		info.addProperty("channel_uid", channel == null ? "" : "C" + channel.get("itugridnumber").getAsString());
		info.addProperty("distance", distance());
		// Diagnostics are optional only on SFP (A0h byte 92 bit 6).
		info.addProperty("is_dom", !isSfp() || (this.id[92] & 0x40) != 0);
		return info;
	}

	private String distance() {
		int km = this.id[14] & 0xFF, next = this.id[15] & 0xFF;
		if (km > 0) {
			return km + " km";
		} else if (isSfp() && next > 0) {
			return next * 100 + " m";
		} else if (isSfp()) {
			// OM3 fibre, in units of 10 m
			return (this.id[19] & 0xFF) * 10 + " m";
		}
		// QSFP and XFP: 50 um fibre, in units of 2 m
		return next * 2 + " m";
	}

	private boolean fits(JsonObject item) {
		return item.getAsJsonArray("form_factors").contains(new JsonPrimitive(this.formFactor));
	}

	private JsonObject currentBrand(JsonObject data) {
		String oui = HEX.formatHex(this.id, 37, 40);
		for (JsonElement element : data.getAsJsonArray("brands")) {
			JsonObject brand = element.getAsJsonObject();
			if (brand.get("vendor_name").getAsString().equalsIgnoreCase(text(20, 16))
					&& brand.get("oui").getAsString().equalsIgnoreCase(oui)) {
				return brand;
			}
		}
		return null;
	}

	private JsonObject find(JsonObject data, String list, String id) throws ApiServer.ApiError {
		for (JsonElement element : data.getAsJsonArray(list)) {
			JsonObject item = element.getAsJsonObject();
			if (item.get("id").getAsString().equals(id) && fits(item)) {
				return item;
			}
		}
		throw new ApiServer.ApiError(404, "not_found", "No such item in " + list + " for this optic");
	}

	/**
	 * The brands for this form factor; the one that the optic carries is marked with a check.
	 */
	JsonArray brands(JsonObject data) {
		JsonObject current = currentBrand(data);
		JsonArray brands = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("brands")) {
			JsonObject brand = element.getAsJsonObject();
			if (fits(brand)) {
				JsonObject item = new JsonObject();
				item.add("id", brand.get("id"));
				item.addProperty("name", brand.get("name").getAsString() + (brand == current ? " \u2713" : ""));
				item.addProperty("status", brand == current ? "current" : "available");
				brands.add(item);
			}
		}
		return brands;
	}

	/**
	 * The patches for this form factor that would change the optic: any that sets a serial, and
	 * those whose bytes differ from the optic's.
	 */
	JsonArray patches(JsonObject data) {
		JsonArray patches = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("patches")) {
			JsonObject patch = element.getAsJsonObject();
			boolean askSerial = patch.get("is_ask_serial").getAsBoolean();
			if (fits(patch) && (askSerial || !Arrays.equals(patched(patch), this.id))) {
				JsonObject item = new JsonObject();
				item.add("id", patch.get("id"));
				item.add("name", patch.get("name"));
				item.addProperty("is_ask_serial", askSerial);
				patches.add(item);
			}
		}
		return patches;
	}

	private byte[] patched(JsonObject patch) {
		byte[] content = this.id.clone();
		for (Map.Entry<String, JsonElement> entry : patch.getAsJsonObject("bytes").entrySet()) {
			content[Integer.parseInt(entry.getKey())] = (byte) Integer.parseInt(entry.getValue().getAsString(), 16);
		}
		return content;
	}

	private static void put(byte[] content, int offset, String text, int length) {
		System.arraycopy(String.format("%-" + length + "s", text).getBytes(US_ASCII), 0, content, offset, length);
	}

	/**
	 * The code that gives the optic the brand: its vendor name and OUI, and today's date code.
	 */
	String brandCode(JsonObject data, String brandId) throws ApiServer.ApiError {
		JsonObject brand = find(data, "brands", brandId);
		byte[] content = this.id.clone();
		put(content, 20, brand.get("vendor_name").getAsString(), 16);
		System.arraycopy(HEX.parseHex(brand.get("oui").getAsString()), 0, content, 37, 3);
		put(content, 84, LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")), 6);
		return serialIdCode(content);
	}

	/**
	 * The code that applies the patch's bytes and, for a patch that asks for it, the serial.
	 */
	String patchCode(JsonObject data, String patchId, String serial) throws ApiServer.ApiError {
		JsonObject patch = find(data, "patches", patchId);
		byte[] content = patched(patch);
		if (patch.get("is_ask_serial").getAsBoolean()) {
			if (serial == null || serial.isEmpty() || serial.length() > 16) {
				throw new ApiServer.ApiError(422, "validation_error", "A serial number of 1 to 16 characters is needed");
			}
			put(content, 68, serial, 16);
		}
		return serialIdCode(content);
	}

	/**
	 * Writes a whole serial ID block with fresh check codes (CC_BASE over 0-62, CC_EXT over 64-94):
	 * password entry first, then the page select on QSFP (00h) and XFP (01h), then the verified
	 * write.
	 */
	private String serialIdCode(byte[] content) {
		content[63] = checksum(content, 0, 63);
		content[95] = checksum(content, 64, 95);
		JsonArray steps = new JsonArray();
		steps.add(step(isSfp() ? 0xA2 : 0xA0, 0x7B, "0x00000000", 4, false, false));
		if (!isSfp()) {
			steps.add(step(0xA0, 0x7F, this.formFactor.equals("XFP") ? "01" : "00", 1, false, true));
		}
		steps.add(step(0xA0, isSfp() ? 0x00 : 0x80, "0x" + HEX.formatHex(content), 8, true, false));
		return encrypt(steps);
	}

	private static byte checksum(byte[] content, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += content[i] & 0xFF;
		}
		return (byte) sum;
	}

	private static JsonObject step(int slave, int start, String data, int blockSize, boolean verify, boolean setPage) {
		JsonObject step = new JsonObject();
		step.addProperty("Action", "Write");
		step.addProperty("SlaveAddress", String.format("0x%02X", slave));
		step.addProperty("MemoryStart", String.format("0x%02X", start));
		step.addProperty("Length", data.replaceFirst("^0x", "").length() / 2);
		step.addProperty("SleepTime", 20);
		step.addProperty("Data", data);
		step.addProperty("BlockSize", blockSize);
		step.addProperty("IsVerified", verify ? "yes" : "no");
		step.addProperty("isSetPageStep", setPage ? "yes" : "no");
		return step;
	}

	private static String encrypt(JsonArray steps) {
		JsonObject sequence = new JsonObject();
		sequence.add("Steps", steps);
		String json = sequence.toString();
		json += " ".repeat(16 - json.length() % 16);
		try {
			return HEX.formatHex(cipher(Cipher.ENCRYPT_MODE, json.getBytes(UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The channels of a tunable SFP (A0h byte 65 bit 6, SFF-8690 fields) that the service tunes
	 * to, each grid step of the optic from its first to its last frequency; nulls for any other
	 * optic, which the app reads as not tunable.
	 */
	JsonObject channels(JsonObject data) {
		JsonObject answer = new JsonObject();
		JsonArray list = channelList(data);
		JsonObject current = currentChannel(data);
		answer.add("first_channel", list.isEmpty() ? JsonNull.INSTANCE : list.get(0).getAsJsonObject().get("itugridnumber"));
		answer.add("last_channel", list.isEmpty() ? JsonNull.INSTANCE : list.get(list.size() - 1).getAsJsonObject().get("itugridnumber"));
		answer.add("current_channel", current == null ? JsonNull.INSTANCE : current.get("itugridnumber"));
		answer.add("channels_list", list);
		return answer;
	}

	private JsonArray channelList(JsonObject data) {
		JsonArray list = new JsonArray();
		if (!isSfp() || this.tune == null || (this.id[65] & 0x40) == 0) {
			return list;
		}
		JsonObject range = data.getAsJsonObject("tunable_channels");
		// Laser first and last frequency (THz and GHz*10 words) and grid spacing (GHz*10)
		double first = word(this.tune, 4) * 1000 + word(this.tune, 6) / 10.0;
		double last = word(this.tune, 8) * 1000 + word(this.tune, 10) / 10.0;
		double grid = word(this.tune, 12) / 10.0;
		for (int number = 1; grid > 0 && first + (number - 1) * grid <= last; number++) {
			double frequency = first + (number - 1) * grid;
			double itu = (frequency - ITU_ORIGIN_GHZ) / ITU_STEP_GHZ;
			if (itu >= range.get("first").getAsDouble() && itu <= range.get("last").getAsDouble()) {
				JsonObject channel = new JsonObject();
				channel.addProperty("id", number);
				channel.addProperty("frequency", (int) Math.round(frequency));
				channel.addProperty("itugridnumber", Math.round(itu * 100) / 100.0);
				channel.addProperty("wavelength", Math.round(299792458.0 / frequency * 100) / 100.0);
				list.add(channel);
			}
		}
		return list;
	}

	/** The listed channel whose number the optic's channel number set (A2h page 02h 144) holds. */
	private JsonObject currentChannel(JsonObject data) {
		for (JsonElement channel : channelList(data)) {
			if (channel.getAsJsonObject().get("id").getAsInt() == word(this.tune, 16)) {
				return channel.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * The code that sets the channel number: password entry, page 02h select, verified write.
	 */
	String tuneCode(JsonObject data, String channel) throws ApiServer.ApiError {
		for (JsonElement element : channelList(data)) {
			JsonObject item = element.getAsJsonObject();
			if (item.get("itugridnumber").getAsDouble() == Double.parseDouble(channel)) {
				JsonArray steps = new JsonArray();
				steps.add(step(0xA2, 0x7B, "0x00000000", 4, false, false));
				steps.add(step(0xA2, 0x7F, "02", 1, false, true));
				steps.add(step(0xA2, 0x90, String.format("0x%04X", item.get("id").getAsInt()), 2, true, false));
				return encrypt(steps);
			}
		}
		throw new ApiServer.ApiError(422, "validation_error", "The optic cannot tune to channel " + channel);
	}
}
