/*
 * Builds the about screen from fragment_about, filling a privacy notice that contains a clickable
 * HTML link and a formatted version line. onResume and onStop switch the activity action bar's
 * logo off and back on. Each looks up the activity again and logs a missing one instead of
 * crashing.
 */
package app.ui.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.crypto.HtmlUtils;
import app.error.ErrorCode;
import app.error.ErrorLogger;

import com.prinenex.recoder.R;

import java.util.Objects;

/**
 * Shows the privacy link and version text, and hides the action bar logo between onResume and onStop.
 */
public class AboutFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView privacyTextView = view.findViewById(R.id.about_privacy);
        // Without this movement method, the anchor produced by fromHtml below would not respond to
        // taps.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Resources res = getResources();

        // The two extra format arguments wrap part of privacyText in an opening and a closing
        // anchor tag. The resulting HTML is then turned into styled text.
        privacyTextView.setText(HtmlUtils.fromHtml(res.getString(R.string.privacyText,
                "<a href=\"https://privacy.example/index.php?controller=attachment&id_attachment=79\">",
                "</a>")));

        TextView versionTextView = view.findViewById(R.id.about_version);
        // The version number is a fixed literal passed into the version format string.
        versionTextView.setText(res.getString(R.string.version, "5.2.1"));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // requireNonNull turns a detached fragment's null activity into a
            // NullPointerException, which the catch logs under NULL_REFERENCE_ERROR.
            Activity activity = Objects.requireNonNull(getActivity());
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayUseLogoEnabled(false);
            }
        } catch (NullPointerException ex) {
            ErrorLogger.error("About", ErrorCode.NULL_REFERENCE_ERROR, ex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Uses the same activity lookup and logging as onResume.
            Activity activity = Objects.requireNonNull(getActivity());
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                // Restores the logo that onResume turned off; the two must stay paired.
                actionBar.setDisplayUseLogoEnabled(true);
            }
        } catch (NullPointerException ex) {
            ErrorLogger.error("About", ErrorCode.NULL_REFERENCE_ERROR, ex);
        }
    }
}
