/*
 * Builds user account data either from stored preferences or from an API response. save writes the
 * values back under the same preference keys that load reads, so a saved instance can be reloaded
 * later. The privacy flag never comes from the API JSON; parse takes it from the caller.
 */
package app.transceiver;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.crypto.SecurePrefs;
import app.error.ErrorCode;
import app.error.ErrorLogger;

/**
 * Basic user information: user name, user email and account flags. It is parsed from the "data"
 * object of an API response and can be loaded from and saved to the preferences.
 */
public class UserInfo {

    private final String  userName, userEmail;
    private final boolean hotfix, active, privacyAccepted;

    private UserInfo(String userName, String userEmail, boolean active,
                     boolean hotfix, boolean privacyAccepted) {
        this.userName = userName;
        this.userEmail = userEmail;
        this.active = active;
        this.hotfix = hotfix;
        this.privacyAccepted = privacyAccepted;
    }

    /**
     * Reads the five stored values, using empty strings and false as defaults.
     */
    public static UserInfo load(Context context) {
        String userName = SecurePrefs.getString2(context, "user_name", "");
        String userEmail = SecurePrefs.getString2(context, "user_email", "");

        boolean active = SecurePrefs.getBoolean(context, "user_active", false);
        boolean hotfix = SecurePrefs.getBoolean(context, "user_hotfix", false);
        boolean privacyAccepted = SecurePrefs.getBoolean(context, "privacystatement_accepted", false);
        // An empty stored user name, which is also the default when nothing was saved, means there
        // is no user and gives null. The email is not checked.
        if (userName.equals(""))
            return null;

        return new UserInfo(userName,userEmail, active, hotfix, privacyAccepted);
    }

    public static UserInfo parse(JsonObject json, boolean privacyAccepted) {
        try {
            // Reads username, email, is_active and is_hotfix_supports from the data object. A
            // missing key throws a NullPointerException, which is not caught here.
            JsonObject data = json.getAsJsonObject("data");

            String userName = data.get("username").getAsString();
            String userEmail = data.get("email").getAsString();
            boolean active = data.get("is_active").getAsBoolean();
            boolean hotfix = data.get("is_hotfix_supports").getAsBoolean();
            return new UserInfo(userName, userEmail, active, hotfix, privacyAccepted);
        } catch (JsonParseException e) {
            ErrorLogger.error("ApiUserInfo", ErrorCode.JSON_PARSE_ERROR, e);
            return null;
        }
    }

    public boolean isHotfix() {
        return hotfix;
    }

    public boolean isActive() {
        return active;
    }

    public String getUserName() {
        return this.userName;
    }

    public boolean save(Context context) {
        boolean success = false;
        // Nothing is written unless both name and email are non-empty. In that case all five
        // values are stored and true is returned.
        if ((this.userName.length() != 0) && (this.userEmail.length() != 0)) {
            SecurePrefs.putString(context, "user_name", this.userName);
            SecurePrefs.putString(context, "user_email", this.userEmail);
            SecurePrefs.putBoolean(context, "user_active", active);
            SecurePrefs.putBoolean(context, "user_hotfix", hotfix);
            SecurePrefs.putBoolean(context, "privacystatement_accepted", privacyAccepted);
            success = true;
        } else {
            ErrorLogger.error("ApiUserInfo", ErrorCode.USER_INFO_NOT_PRESENT);
        }
        return success;
    }
}
