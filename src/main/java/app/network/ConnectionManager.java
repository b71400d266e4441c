/*
 * Static entry point for the web API: each public call builds a ConnectionRequest with its
 * RequestType, HTTP method, endpoint, auth flag and form parameters, then hands it to
 * dispatchRequest, which starts a ConnectionTask thread when a network is up. Session state lives
 * in two static fields, the bearer token and the user profile, and is mirrored in SecurePrefs by
 * saveLogin, restored by restoreSession and cleared by logoutCurrentSession. ConnectionTask reads
 * the token through getAccessToken when it sends an authorised request, so a login or a restored
 * session must set it before such calls are sent. Every call needs a callback with a non-null
 * Context, because dispatchRequest asks it for connectivity.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.crypto.SecurePrefs;
import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.transceiver.TransceiverRequest;
import app.transceiver.UserInfo;

/**
 * This class should be the singular point that interacts with the main api web
 * service.  All data should come through this class's interface
 */
public abstract class ConnectionManager {

    /**
     * Process-wide profile shared by every caller; null until setUserProfile is called, and reset
     * to null by logoutCurrentSession.
     */
    private static UserInfo userProfile;
    /**
     * Bearer token that ConnectionTask sends for requests built with requiresAuth true. It starts
     * empty, is set by saveLogin or by a successful restoreSession, and is emptied on logout;
     * while empty, the header carries only the Bearer prefix.
     */
    private static String access_token = "";

    /*
     * Public API calls
     */

    public static void updatePassword(ConnectionCallback callback, String passwordConfirmation, String password) {
        // Authorised PUT to the current user's resource; both password fields travel as
        // form-encoded body parameters, not in the URL.
        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.UPDATE_USER_PASS,
                ConnectionRequest.HttpMethod.PUT,
                "https://service.example:443/api/v1.1/users/me",
                true,
                callback
        );
        // Parameters go into a HashMap, so a second addParam with the same key replaces the first,
        // and the body order is not the call order.
        conn_req.addParam("password", password);
        conn_req.addParam("password_confirmation", passwordConfirmation);
        dispatchRequest(conn_req);
    }

    /**
     * Api method used to get list of brands
     */
    public static void getBrands(ConnectionCallback callback, TransceiverRequest transceiverRequest) {
        ErrorLogger.log("ConnectionManager", "APIGetBrands()");
        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_BRANDS,
                ConnectionRequest.HttpMethod.POST,
                "https://service.example:443/api/v1.1/brands",
                true,
                callback
        );
        // encode supplies the device payload, and the timestamp beside it is taken when the
        // request is built, not when the background thread sends it.
        conn_req.addParam("code", transceiverRequest.encode());
        // Seconds since the Unix epoch, truncated and cast to int; for example 1234567 ms becomes
        // 1234.
        conn_req.addParam("timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000L)));
        dispatchRequest(conn_req);
    }

    /**
     * Api method used to get list of patches
     */
    public static void getPatches(ConnectionCallback callback, TransceiverRequest transceiverRequest) {
        ErrorLogger.log("ConnectionManager", "APIGetPatches()");
        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_PATCHES,
                ConnectionRequest.HttpMethod.POST,
                "https://service.example:443/api/v1.1/patches",
                true,
                callback
        );
        conn_req.addParam("code", transceiverRequest.encode());
        conn_req.addParam("timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000L)));
        dispatchRequest(conn_req);
    }

    /**
     * Api method to retrieve patch write json
     */
    public static void getPatchWriteJson(ConnectionCallback callback, TransceiverRequest transceiverRequest,
                                         String patchId, String serialNumber) {
        ErrorLogger.log("ConnectionManager", "APIGetPatchWriteJSON()");
        // The patch id is appended to the path exactly as given, without URL encoding, so it must
        // already be valid in a path.
        String mftApiTransceiverConn = "https://service.example:443/api/v1.1/transceivers/X/patches/" +
                patchId;
        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_PATCH_WRITE_JSON,
                ConnectionRequest.HttpMethod.PUT,
                mftApiTransceiverConn,
                true,
                callback
        );
        conn_req.addParam("code", transceiverRequest.encode());
        conn_req.addParam("timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000L)));
        // The serial number is optional: null or empty leaves the key out of the body entirely, so
        // the server sees no serial_number field at all.
        if (serialNumber != null && serialNumber.length() > 0) {
            conn_req.addParam("serial_number", serialNumber);
        }
        dispatchRequest(conn_req);
    }

    /**
     * Api method to retrieve the latest release version information
     */
    public static void getLatestAppVersion(ConnectionCallback callback) {

        ErrorLogger.log("ConnectionManager", "getLatestAppVersion()");

        // Unauthenticated GET with no parameters, so ConnectionTask sends neither an Authorization
        // header nor a body.
        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_LATEST_RELEASE,
                ConnectionRequest.HttpMethod.GET,
                "https://service.example:443/latest-releases/android/",
                false,
                callback
        );
        dispatchRequest(conn_req);
    }

    /**
     * Returns the current access token (may be invalid)
     */
    public static String getAccessToken() {
        // Returns the in-memory value only; it reads neither SecurePrefs nor the expiry.
        // isConnectedAndLoggedIn is what reloads it from storage.
        return access_token;
    }

    /**
     * Api method to gather transceiver information
     */
    public static void getTransceiverInfo(ConnectionCallback callback, TransceiverRequest transceiverRequest) {
        ErrorLogger.log("ConnectionManager", "APIGetTransceiverInfo()");
        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_TRANSCEIVER_INFO,
                ConnectionRequest.HttpMethod.POST,
                "https://service.example:443/api/v1.1/transceivers/X",
                true,
                callback
        );
        conn_req.addParam("code", transceiverRequest.encode());
        conn_req.addParam("timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000L)));
        dispatchRequest(conn_req);
    }

    /**
     * Api method used to get list of tune channels
     */
    public static void getTuneChannels(ConnectionCallback callback, TransceiverRequest transceiverRequest) {
        ErrorLogger.log("ConnectionManager", "APIGetTuneChannels()");
        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_TUNE_CHANNELS,
                ConnectionRequest.HttpMethod.POST,
                "https://service.example:443/api/v1.1/channels",
                true,
                callback
        );
        conn_req.addParam("code", transceiverRequest.encode());
        conn_req.addParam("timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000L)));
        dispatchRequest(conn_req);
    }

    /**
     * Api method to retrieve tune write json
     */
    public static void getTuneWriteJson(ConnectionCallback callback, TransceiverRequest transceiverRequest,
                                        String cdcBpfChannel) {
        ErrorLogger.log("ConnectionManager", "APIGetTuneWriteJSON()");

        // The channel is concatenated into the path unencoded, the same way as the patch and brand
        // variants.
        String mftApiTransceiverConn = "https://service.example:443/api/v1.1/transceivers/X/channels/" +
                cdcBpfChannel;

        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_TUNE_WRITE_JSON,
                ConnectionRequest.HttpMethod.PUT,
                mftApiTransceiverConn,
                true,
                callback
        );
        conn_req.addParam("code", transceiverRequest.encode());
        conn_req.addParam("timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000L)));
        dispatchRequest(conn_req);
    }

    /**
     * Null before a profile has been stored and again after logout.
     */
    public static UserInfo getUserProfile() {
        return userProfile;
    }

    /**
     * Api method to retrieve user information
     */
    public static void getUserInformation(ConnectionCallback callback) {
        ErrorLogger.log("ConnectionManager", "APIGetUserInformation()");

        // Authorised GET without parameters; the callback receives the raw response text, and
        // setUserProfile is a separate step that stores a profile.
        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_USER_INFO,
                ConnectionRequest.HttpMethod.GET,
                "https://service.example:443/api/v1.1/users/me",
                true,
                callback
        );
        dispatchRequest(conn_req);
    }

    /**
     * Api method to retrieve brand write json
     */
    public static void getBrandWriteJson(ConnectionCallback callback, TransceiverRequest transceiverRequest,
                                         String brandId) {
        ErrorLogger.log("ConnectionManager", "APIGetBrandWriteJSON()");

        String mftApiTransceiverConn = "https://service.example:443/api/v1.1/transceivers/X/brands/" +
                brandId;

        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_BRAND_WRITE_JSON,
                ConnectionRequest.HttpMethod.PUT,
                mftApiTransceiverConn,
                true,
                callback
        );
        conn_req.addParam("code", transceiverRequest.encode());
        conn_req.addParam("timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000L)));
        dispatchRequest(conn_req);
    }

    /**
     * Checks to see if the device is connected to the internet
     *
     * @param appContext The application context
     * @return boolean true if device connected to the internet, false if not
     */
    public static boolean isNetworkConnected(Context appContext) {
        // Connectivity is judged only by the active network's reported state, not by reaching the
        // server.
        ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // When there is no active network the lookup gives null, which counts as offline instead
        // of throwing.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Loads the stored token into access_token only when it is present and not yet expired,
     * returning true only in that case; every other outcome leaves access_token unchanged.
     */
    private static boolean restoreSession(Context context) {
        String token = SecurePrefs.getString2(context, "session_take", "");
        String expireTime = SecurePrefs.getString2(context, "session_expires", "");
        // Both values must be non-empty, and neither may equal the failure marker string, ignoring
        // case; otherwise the session counts as absent.
        if (token.length() != 0 && expireTime.length() != 0 &&
                !token.equalsIgnoreCase("**Failure**") &&
                !expireTime.equalsIgnoreCase("**Failure**")) {
            // The stored expiry is an absolute epoch second and the check is inclusive: with
            // expiry 1000, a current time of 1000 restores the session and 1001 does not. A
            // non-numeric stored value throws NumberFormatException out of this method.
            if (Integer.parseInt(expireTime) >= (int) (System.currentTimeMillis() / 1000L)) {
                access_token = token;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether there's a connection and a valid session, or the last login happened less
     * than a day ago
     *
     * @param context The app context
     * @return True if this device has an active connection and a valid saved session, or the last
     * login is less than a day old, false otherwise
     */
    public static boolean isSessionValid(Context context) {
        // Online path: it needs the saved token to restore, which also loads access_token as a
        // side effect.
        if (isConnectedAndLoggedIn(context)) {
            return true;
        } else {
            // saveLogin writes the login date through SecurePrefs.
            int savedLoginDate = Integer.parseInt(SecurePrefs.getString2(context,
                    "session_login_date", "-1"));

            // Offline fallback by login age only, with no look at token expiry: a login at 5000
            // checked at 8600 gives 3600, under a day, so true. With nothing stored, the default
            // -1 makes the difference the current time plus one, which passes 86400 once the clock
            // is past the epoch's first day, so false.
            if (((int) (System.currentTimeMillis() / 1000L)) - savedLoginDate >=
                    86400) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns if the user has authorized their account and are connected to the server
     *
     * @param context The app context
     * @return True if this device is internet capable and a valid saved session exists, false
     * otherwise
     */
    public static boolean isConnectedAndLoggedIn(Context context) {
        // Short-circuits: restoreSession, and the token load inside it, run only when a network is
        // active.
        return isNetworkConnected(context) && restoreSession(context);
    }

    /**
     * Api method to login the user
     * @param callback    The callback to return data to
     * @param username    The username
     * @param password    The password of the given username
     */
    public static void loginGetToken(ConnectionCallback callback, String username, String password) {
        ErrorLogger.log("ConnectionManager", "loginGetToken()");
        // Unauthenticated POST, because this is the call that obtains a token; the credentials are
        // sent as a password grant in the form body.
        ConnectionRequest conn_req = new ConnectionRequest(
                RequestType.GET_LOGIN_TOKEN,
                ConnectionRequest.HttpMethod.POST,
                "https://service.example:443/oauth/token",
                false,
                callback
        );
        conn_req.addParam("grant_type", "password");
        conn_req.addParam("username", username);
        conn_req.addParam("password", password);
        dispatchRequest(conn_req);
    }

    /**
     * Api method to logout the user
     * @param context     The app context
     */
    public static void logoutCurrentSession(Context context) {
        ErrorLogger.log("ConnectionManager", "logoutCurrentSession()");

        // Rather than deleting the token, logout writes the current time as its expiry, so
        // restoreSession rejects it in any later second.
        SecurePrefs.putString(context, "session_expires",
                String.valueOf((int) (System.currentTimeMillis() / 1000L)));
        // Clears the in-memory token, so requests sent from now on carry an empty bearer value.
        access_token = "";
        SecurePrefs.putString(context, "autocomplete_username", "");
        SecurePrefs.putString(context, "autocomplete_password", "");
        SecurePrefs.putString(context, "user_name", "");
        SecurePrefs.putString(context, "user_email", "");
        SecurePrefs.putBoolean(context, "user_active", false);
        SecurePrefs.putBoolean(context, "user_hotfix", false);
        SecurePrefs.putBoolean(context, "privacystatement_accepted", false);
        // The stored token and login date stay in SecurePrefs; only the expiry and the user fields
        // listed above change.
        userProfile = null;
    }

    /**
     * Sets the access token when a user successfully logs in
     *
     * @param context    default context
     * @param username   The username for the account
     * @param password   The password for the account - plain-text
     * @param token      The access token
     * @param expireTime The number in seconds when this token will no longer be valid
     */
    public static void saveLogin(Context context, String username, String password, String token,
                                 int expireTime) {
        ErrorLogger.log("ConnectionManager", "Setting Login");

        // Memory is updated first, so requests sent right after login use the new token without
        // reading storage again.
        access_token = token;
        String sessionLoginDate = Integer.toString((int) (System.currentTimeMillis() / 1000L));
        SecurePrefs.putString(context, "session_take", token);
        // expireTime is stored as given and later compared by restoreSession with the current
        // epoch second, so it must be an absolute time, not a duration.
        SecurePrefs.putString(context, "session_expires", Integer.toString(expireTime));
        // This login date drives the offline one-day allowance in isSessionValid.
        SecurePrefs.putString(context, "session_login_date", sessionLoginDate);
        SecurePrefs.putString(context, "autocomplete_username", username);
        SecurePrefs.putString(context, "autocomplete_password", password);
    }

    /**
     * Set the user profile when the information is returned from the API
     */
    public static void setUserProfile(UserInfo profile) {
        // Replaces the shared profile for every caller; passing null clears it.
        userProfile = profile;
    }

    /**
     * Takes a request and either fails it immediately or wraps it in a connection task to send
     * in the background
     *
     * @param request The request to execute
     */
    private static void dispatchRequest(ConnectionRequest request) {
        //Check if not connected to the internet
        if (!isNetworkConnected(request.getCallback().getContext())) {
            // The request is marked finished and unsuccessful at once on the calling thread, and
            // no task is started.
            ErrorLogger.error("ConnectionManager", ErrorCode.NOT_CONNECTED);
            request.complete(false);
        } else {
            // Each request gets its own thread; nothing limits how many run at once or orders
            // their completions.
            ConnectionTask connTask = new ConnectionTask(request);
            connTask.start();
        }
    }
}
