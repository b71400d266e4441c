/*
 * Runs one HTTP exchange per thread: run opens the connection with 7-second timeouts, adds the
 * bearer header when required, writes the parameters as a form-encoded body, reads the response or
 * error stream into the request and logs any error. Whatever happens, run ends in notifyResult,
 * which marks the request complete and posts it to the main looper of the callback's Context,
 * where ResultHandler calls onRequestComplete. Only a 200 status counts as success.
 */
package app.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.error.ErrorCode;
import app.error.ErrorLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a task that is to run in a background thread in order to dispatch a request to the
 * connection manager without blocking UI
 */
class ConnectionTask extends Thread {
    private final ConnectionRequest request;
    private static final Charset charset = StandardCharsets.UTF_8;

    /**
     * Runs on the main looper's thread, so onRequestComplete may touch the UI; the request arrives
     * as the message object.
     */
    class ResultHandler extends Handler {
        ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            ConnectionRequest request = (ConnectionRequest) message.obj;
            request.getCallback().onRequestComplete(request);
        }
    }

    /**
     * Initializes the connection task
     *
     * @param request  http transport request
     */
    ConnectionTask(ConnectionRequest request) {
        super();

        this.request = request;

    }

    private void notifyResult(boolean success) {
        // Completion is recorded before posting, so the callback already sees isSuccess set.
        request.complete(success);

        //Explicitly declare handler to return result to UI thread
        //Invoke callback method with request
        Looper looper = request.getCallback().getContext().getMainLooper();
        // A fresh Handler bound to the main looper is made for each result; tasks share no handler
        // state.
        Handler handler = new ResultHandler(looper);
        Message message = handler.obtainMessage();
        message.obj = request;
        handler.sendMessage(message);
    }

    /**
     * Builds a form-encoded string with each key and value encoded as UTF-8: entries a to "x y"
     * and b to "1" give a=x+y&b=1, in HashMap order. A key or value that is not a String fails the
     * cast.
     */
    private String buildQuery(Map params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Iterator i = params.entrySet().iterator(); i.hasNext(); ) {
            // The flag puts an ampersand between entries but never before the first; an empty map
            // yields an empty string.
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            Map.Entry pair = (Map.Entry) i.next();

            result.append(URLEncoder.encode((String) pair.getKey(), charset.name()));
            result.append("=");
            result.append(
                    URLEncoder.encode((String) pair.getValue(), charset.name()));
        }

        return result.toString();
    }

    /**
     * Parses the error json returned from the api
     * @param responseCode the response code
     * @param errorString the error returning from the call
     */
    private void handleErrorResponse(int responseCode, String errorString) {

        try {
            String error = "";
            String errorDescription = "";

            JsonParser errParser = new JsonParser();
            // Text that does not parse, or that parses to something other than an object, ends in
            // the catch below.
            JsonObject errObject = errParser.parse(errorString).getAsJsonObject();

            error = errObject.get("error").getAsString();

            // error_description is optional and falls back to an empty string in the log line.
            if (errObject.has("error_description")) {
                errorDescription = errObject.get("error_description").getAsString();
            }

            ErrorLogger.error("ConnectionTask", ErrorCode.REQUEST_FAIL, "An error occurred '" +
                    error + "' - " + errorDescription);

        } catch (JsonParseException | IllegalStateException err) {
            // An unparseable 500 body gets a generic server-error message; any other code logs the
            // parse exception itself.
            if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                ErrorLogger.error("ConnectionTask", ErrorCode.REQUEST_FAIL, "Error: " +
                        responseCode + " - A server error Occurred.");
            } else {
                ErrorLogger.error("ConnectionTask", ErrorCode.REQUEST_FAIL, err);
            }
        }
    }

    /**
     * Executes the task asynchronously
     */
    public void run() {
        StringBuilder response = new StringBuilder();
        HttpURLConnection conn;
        InputStream in;
        boolean success = false;

        try {
            URL url = new URL(request.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 7000 ms, and running out on either surfaces as
            // SocketTimeoutException.
            conn.setReadTimeout(7000);
            conn.setConnectTimeout(7000);
            conn.setRequestMethod(request.getMethod().getValue());

            //Place the token in the header if needed
            if (request.isAuthRequired()) {
                // The token is read here at send time, so a login that finishes after dispatch but
                // before this line is already used.
                conn.setRequestProperty("Authorization", "Bearer " +
                        ConnectionManager.getAccessToken());
            }
            // Requests with no parameters, such as the user-info and latest-release GETs, send no
            // body.
            if (request.getParams().size() != 0) {
                // Java's HttpURLConnection refuses a body unless output is switched on.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                final BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, charset));
                // The body is flushed and the stream closed before getResponseCode, which sends
                // the request and waits for the status.
                writer.write(buildQuery(request.getParams()));
                writer.flush();
                writer.close();
                os.close();
            }

            int responseCode = conn.getResponseCode();
            // Only exactly 200 reads the normal stream; statuses such as 201 or 204 take the
            // error-stream path and count as failures.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
            } else {
                // An error status without a body has no error stream.
                in = conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0]);
            }

            ErrorLogger.log("ConnectionTask", "Response: " + conn.getResponseMessage());

            // No charset is given here, so the platform default decodes the response bytes.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine drops line breaks, so a multi-line body is stored joined with no
            // separators.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            //Pass response to request for processing
            request.setResponse(response.toString());

            // The response was stored for success and error statuses alike, so a callback can
            // inspect an error body too.
            ErrorLogger.log("ConnectionTask", "response: " + response.length() + " characters");

            if (responseCode == HttpURLConnection.HTTP_OK) {
                success = true;
            } else {
                handleErrorResponse(responseCode, response.toString());
            }

        } catch (SocketTimeoutException e) {
            // A timeout, a socket error and any other failure all leave success false, and the
            // response text stays as last set: empty if reading never finished.
            ErrorLogger.error("ConnectionTask", ErrorCode.REQUEST_TIMEOUT);
        } catch (SocketException e) {
            ErrorLogger.error("ConnectionTask", ErrorCode.REQUEST_FAIL);
        } catch (Exception e) {
            ErrorLogger.error("ConnectionTask", ErrorCode.REQUEST_FAIL, e);
        }

        //Process request
        notifyResult(success);
    }
}
