/*
 * Packages a transceiver field map and an MFTInfo JSON object into one request object, then
 * encrypts the request and hex-encodes it to a string in encode. getSerialId separately extracts a
 * text serial from the SerialID hex field.
 */
package app.transceiver;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import app.crypto.AesCipher;
import app.crypto.HexUtils;
import app.error.ErrorCode;
import app.error.ErrorLogger;

import java.util.Map;
import java.util.Objects;

public class TransceiverRequest {

    private final String tag = this.getClass().getSimpleName();
    private final Map fields;
    private final JsonObject mftInfo;


    public TransceiverRequest(Map fields, JsonObject mftInfo) {
        this.fields = fields;
        this.mftInfo = mftInfo;
    }

    private JsonObject buildRequest() {
        // If either input is null, the error is logged and null is returned, which makes encode
        // throw through requireNonNull.
        if (fields == null || mftInfo == null) {
            ErrorLogger.error(tag, ErrorCode.DATA_NOT_SET);
            return null;
        }

        // Convert transceiver struct into JSON and add other fields
        // Round-trips the map through Gson so it can be added as a JsonObject.
        String fieldsJson = new Gson().toJson(fields);
        JsonObject transceiver = new JsonParser().parse(fieldsJson).getAsJsonObject();

        JsonObject request = new JsonObject();
        request.addProperty("Log", "");
        request.add("MFTInfo", mftInfo);
        request.add("Transceiver", transceiver);
        // Log is always empty, and Platform carries the Android API level, for example "Android
        // 33".
        request.addProperty("Platform", "Android " + Build.VERSION.SDK_INT);

        return request;
    }

    public String encode() {
        JsonElement json = buildRequest();
        Objects.requireNonNull(json);
        byte[] encoded = AesCipher.encrypt(json.toString());
        // A null from encrypt is turned into a NullPointerException, so encode never returns null.
        if (encoded == null) {
            throw new NullPointerException("Data Was null");
        }
        String out = HexUtils.toHex(encoded);
        return Objects.requireNonNull(out);
    }

    public Map getFields() {
        return fields;
    }

    public String getSerialId() {
        String text = "";
        try {
            // Takes the 32 characters at indexes 136 to 167 of the SerialID hex string and
            // converts them to text.
            byte[] bytes = HexUtils.parseHexBytes(((String) fields.get("SerialID")).substring(136, 136 + 32));
            text = HexUtils.bytesToString(bytes);
        } catch (JsonParseException | NullPointerException | ClassCastException | IndexOutOfBoundsException e) {
            ErrorLogger.error(tag, ErrorCode.GENERIC_ERROR,
                    "Transceiver JSON did not contain field 'SerialID'");
        }
        return text;
    }

}
