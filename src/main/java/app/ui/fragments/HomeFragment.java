/*
 * Builds the home screen from the stored user profile and session data. It shows a welcome line
 * with a capitalised name, the session expiry date, and a hotfix panel shown or hidden by the
 * profile flag. When the user is not connected and logged in, it also shows an offline label and
 * an error toast.
 */
package app.ui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.crypto.SecurePrefs;
import app.network.ConnectionManager;
import app.transceiver.UserInfo;

import com.prinenex.recoder.R;

import java.util.Date;

public class HomeFragment extends BaseFragment {

    private String formatDate(long date) {
        // The stored value is in seconds; multiplying by 1000 gives the milliseconds Date expects,
        // and the result is formatted in the device's short date style.
        Date d = new Date(date * 1000L);
        return DateFormat.getDateFormat(this.getContext()).format(d);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        Resources res = getResources();

        // Setup authenticated text
        TextView authenticatedTextView = view.findViewById(R.id.home_text_authenticated_user);
        UserInfo userInfo = ConnectionManager.getUserProfile();
        String userName = userInfo.getUserName();
        // Upper-cases only the first character, so "operator" becomes "Operator". The name must
        // have at least one character.
        userName = userName.substring(0,1).toUpperCase() + userName.substring(1);
        authenticatedTextView.setText(res.getString(R.string.welcomeMessage, userName));

        // Setup session expiry text
        TextView expiringTextView = view.findViewById(R.id.home_text_session_expiration);
        ConstraintLayout hotfixLayout = view.findViewById(R.id.Hotfix);

        // session_login_date is stored as a decimal string of seconds. With no stored value, the
        // default "0" is parsed.
        int lastLoginDate = Integer.parseInt(SecurePrefs.getString2(getContext(),
                "session_login_date", "0"));
        // Expiry is one day, 86400 seconds, after login; for example, a login at 1000 gives 87400.
        long expiringDate = lastLoginDate + 86400;
        String finalDate = formatDate(expiringDate);
        expiringTextView.setText(finalDate);

        // The layout may lack the Hotfix view, so the panel is toggled only when it is found.
        if(hotfixLayout != null) {
            if(userInfo.isHotfix()) {
                hotfixLayout.setVisibility(View.VISIBLE);
                hotfixLayout.setEnabled(true);
            } else {
                hotfixLayout.setVisibility(View.GONE);
                hotfixLayout.setEnabled(false);
            }
        }

        /* If user switched to offline mode, let them know
           Otherwise, don't show any text. */
        // Offline, both the label and an error toast are shown each time the view is built.
        if(ConnectionManager.isConnectedAndLoggedIn(getContext())) {
            view.findViewById(R.id.home_text_offline).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.home_text_offline).setVisibility(View.VISIBLE);
            showErrorToast(getResources().getString(R.string.offlineMode));
        }

        return view;
    }
}
