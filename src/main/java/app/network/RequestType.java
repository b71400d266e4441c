/*
 * Tags each request with the API call that built it, so one shared callback can tell responses
 * apart.
 */
package app.network;

/**
 * Represents the last controller action that initialized this request
 */
public enum RequestType {
    GET_LOGIN_TOKEN,
    GET_TRANSCEIVER_INFO,
    GET_BRANDS,
    GET_PATCHES,
    GET_TUNE_CHANNELS,
    GET_BRAND_WRITE_JSON,
    GET_PATCH_WRITE_JSON,
    GET_TUNE_WRITE_JSON,
    GET_USER_INFO,
    GET_LATEST_RELEASE,
    UPDATE_USER_PASS
}
