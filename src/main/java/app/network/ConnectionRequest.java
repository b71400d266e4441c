/*
 * Holds one API call: its fixed RequestType, method, URL, auth flag and callback, a mutable
 * form-parameter map, and the response text and success flag that ConnectionTask fills in before
 * handing the request back to the callback.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

/**
 * This class acts as the model and holds data related to the request
 */
public class ConnectionRequest {
    private final RequestType type;
    private final HttpMethod method;
    private final String url;
    /**
     * Raw HashMap of String keys to String values; keys are unique, and its unspecified iteration
     * order becomes the order of the body.
     */
    private final HashMap params;
    private final boolean requiresAuth;
    private final ConnectionCallback callback;
    /**
     * Starts empty and stays empty when the request fails before any response is read.
     */
    private String response;
    private boolean finished;
    private boolean success;

    public enum HttpMethod {
        POST("POST"),
        GET("GET"),
        PUT("PUT");

        private final String value;

        HttpMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public ConnectionRequest(RequestType type, HttpMethod method,
                             String url, boolean requiresAuth, ConnectionCallback callback) {
        this.params = new HashMap();
        this.response = "";

        this.type = type;
        this.method = method;
        this.url = url;
        this.callback = callback;
        this.finished = false;
        this.success = false;
        this.requiresAuth = requiresAuth;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Called once per request, by ConnectionTask after the exchange or by dispatchRequest when
     * offline; success stays false until then.
     */
    public void complete(boolean success) {
        finished = true;
        this.success = success;
    }

    public ConnectionCallback getCallback() {
        return this.callback;
    }

    public HttpMethod getMethod() {
        return this.method;
    }

    public Map getParams() {
        return params;
    }

    public String getResponse() {
        return response;
    }

    public RequestType getType() {
        return this.type;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isAuthRequired() {
        return requiresAuth;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
