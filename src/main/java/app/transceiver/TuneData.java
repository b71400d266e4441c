/*
 * Holds the tunable channel range of a transceiver and its channel list, parsed from the data
 * object of a JSON response. parse first checks that four keys are present and non-null, and
 * returns null if any check fails. findChannel and getChannelNames then work over the parsed
 * channels in their JSON order.
 */
package app.transceiver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import app.error.ErrorCode;
import app.error.ErrorLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TuneData {
    private final double firstChannel;
    private final double lastChannel;
    private final double currentChannel;
    /**
     * Raw list whose elements are TuneChannel objects; each read casts the element back to
     * TuneChannel.
     */
    private final List channels;

    private TuneData(double firstChannel, double lastChannel, double currentChannel, List channels) {
        this.firstChannel = firstChannel;
        this.lastChannel = lastChannel;
        this.currentChannel = currentChannel;
        this.channels = channels;
    }

    public static TuneData parse(String json) {
        TuneData tuneData;
        ErrorLogger.log("TuneData", "json:" + json);
        try {
            JsonObject response = new JsonParser().parse(json).getAsJsonObject();
            JsonObject data = response.getAsJsonObject("data");
            String[] keys = new String[] {"first_channel",
                    "last_channel", "channels_list", "current_channel"};
            for (String key : keys) {
                // A missing key and an explicit JSON null are both rejected here with null, before
                // any value is read.
                if (!data.has(key) || data.get(key).isJsonNull()) {
                    ErrorLogger.error("TuneData", ErrorCode.JSON_PARSE_ERROR);
                    return null;
                }
            }

            double firstChannel = data.get("first_channel").getAsDouble();
            double lastChannel =  data.get("last_channel").getAsDouble();
            double currentChannel =  data.get("current_channel").getAsDouble();
            JsonArray channelsList = data.getAsJsonArray("channels_list");
            int count = channelsList.size();
            List channels = new ArrayList<>();

            // Each entry must carry id, frequency, itugridnumber and wavelength. TuneChannel takes
            // the grid number before the frequency.
            for (int i = 0; i < count; i++) {
                JsonObject channel = channelsList.get(i).getAsJsonObject();
                int id = channel.get("id").getAsInt();
                int frequency = channel.get("frequency").getAsInt();
                double itugridnumber = channel.get("itugridnumber").getAsDouble();
                double wavelength = channel.get("wavelength").getAsDouble();
                channels.add(new TuneChannel(id, itugridnumber, frequency, wavelength));
            }
            tuneData = new TuneData(firstChannel, lastChannel, currentChannel, channels);
        } catch (JsonParseException e) {
            // Malformed JSON text is logged and gives null, as a missing key does.
            ErrorLogger.error("TuneData", ErrorCode.JSON_PARSE_ERROR, e);
            tuneData = null;
        }
        return tuneData;
    }

    /**
     * Returns the first channel whose grid number equals the argument exactly, compared with == on
     * doubles, or null when none match.
     */
    public TuneChannel findChannel(double ituGridNumber) {
        TuneChannel channel = null;
        for (int i = 0; i < channels.size(); i++) {
            if (((TuneChannel) channels.get(i)).getItuGridNumber() == ituGridNumber) {
                channel = (TuneChannel) channels.get(i);
                break;
            }
        }
        return channel;
    }

    public double getCurrentChannel() {
        return currentChannel;
    }

    public double getLastChannel() {
        return lastChannel;
    }

    public double getFirstChannel() {
        return firstChannel;
    }

    public List getChannelNames() {
        List list = new ArrayList<>();
        // The pattern keeps at most one decimal and rounds half-even: 21.0 gives Channel 21, 21.5
        // gives Channel 21.5 and 21.25 gives Channel 21.2.
        NumberFormat format = new DecimalFormat("0.#");

        for (int i = 0; i < channels.size(); i++) {
            String number = format.format(((TuneChannel) channels.get(i)).getItuGridNumber());
            list.add("Channel ".concat(number));
         }

        return list;
    }
}
