/*
 * Holds descriptive fields for one transceiver, each read as a string from the data object of a
 * JSON response. The constructor is private, so the static parse method is the only way to create
 * one. parse requires all fourteen keys and returns null when the JSON text cannot be parsed. The
 * first six fields are public; the rest have no accessor here.
 */
package app.transceiver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import app.error.ErrorCode;
import app.error.ErrorLogger;

public class TransceiverInfo {



    public final String type;
    public final String codedTo;
    public final String serialNumber;
    public final String vendorName;
    public final String partName;
    public final String codedDate;
    private final String formFactor;
    private final String wavelength;
    private final String revision;
    private final String channelFrequency;
    private final String channelId;
    private final String channelUid;
    private final String isDom;
    private final String distance;

    /**
     * Takes distance before isDom, which is the reverse of the field order, so arguments must be
     * passed in this order.
     */
    private TransceiverInfo(String type,
                           String codedTo,
                           String serialNumber,
                           String vendorName,
                           String partName,
                           String codedDate,
                           String formFactor,
                           String wavelength,
                           String revision,
                           String channelFrequency,
                           String channelId,
                           String channelUid,
                           String distance,
                           String isDom) {
        this.type = type;
        this.codedTo = codedTo;
        this.serialNumber = serialNumber;
        this.vendorName = vendorName;
        this.partName = partName;
        this.codedDate = codedDate;
        this.formFactor = formFactor;
        this.wavelength = wavelength;
        this.revision = revision;
        this.channelFrequency = channelFrequency;
        this.channelId = channelId;
        this.channelUid = channelUid;
        this.isDom = isDom;
        this.distance = distance;
    }


    public static TransceiverInfo parse(String json) {
        TransceiverInfo transceiverInfo;
        try {
            JsonObject response = new JsonParser().parse(json).getAsJsonObject();
            // Every value comes from the nested data object and is read with getAsString, so
            // numbers and booleans are kept as their text.
            JsonObject data = response.getAsJsonObject("data");
            // A missing key makes get return null, and the next call then throws a
            // NullPointerException, which is not caught here. A JSON null value throws
            // UnsupportedOperationException.
            String type = data.get("type").getAsString();
            String codedTo = data.get("coded_to").getAsString();
            String serialNumber = data.get("serial_number").getAsString();
            String vendorName = data.get("vendor_name").getAsString();
            String partName = data.get("part_name").getAsString();
            String codedDate = data.get("coded_date").getAsString();
            String formFactor = data.get("form_factor").getAsString();
            String wavelength = data.get("wavelength").getAsString();
            String revision = data.get("revision").getAsString();
            String channelFrequency = data.get("channel_frequency").getAsString();
            String channelId = data.get("channel_id").getAsString();
            String channelUid = data.get("channel_uid").getAsString();
            String distance = data.get("distance").getAsString();
            String isDom = data.get("is_dom").getAsString();

            transceiverInfo = new TransceiverInfo(type,codedTo,serialNumber,vendorName,
                    partName,codedDate,formFactor,wavelength,revision,channelFrequency,
                    channelId,channelUid,distance,isDom);
        } catch (JsonParseException e) {
            // Malformed JSON text makes the parser throw a subclass of JsonParseException, so the
            // error is logged and parse returns null.
            ErrorLogger.error("TransceiverInfo", ErrorCode.JSON_PARSE_ERROR, e);
            transceiverInfo = null;
        }
        return transceiverInfo;
    }

}
