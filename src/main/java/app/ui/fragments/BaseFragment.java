package app.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.network.ConnectionCallback;
import app.network.ConnectionManager;
import app.network.ConnectionRequest;
import transceiver.TransceiverHost;
import transceiver.OpticReport;

import com.prinenex.recoder.R;
import com.prinenex.recoder.activities.LoginActivity;
import com.prinenex.recoder.activities.MainActivity;

import java.util.Objects;

/**
 * A base fragment class that will be responsible for common fragment functionality.
 */
public abstract class BaseFragment extends Fragment implements ConnectionCallback, View.OnClickListener, TransceiverHost  {

    /**
     * The host context must implement this; onAttach enforces it by casting.
     */
    public interface Navigator {
        /**
         * This is a method to allow navigation between a fragment and the MainActivity.
         * @param drawerItem The drawer item that you wish to navigate to.
         */
        void navigateTo(MainActivity.DrawerItem drawerItem);
    }

    private final String tag = this.getClass().getSimpleName();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so ticks
     * run on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            // The next run is queued before onTick, so the one-second cadence continues until
            // removeCallbacks is called in onPause.
            handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            onTick();
        }
    };

    Navigator listener;

    /**
     * Called every second while the fragment is resumed.
     */
    void onTick() {

    }

    /**
     * Logs out the stored session before opening login so the new screen starts without it.
     */
    private void redirectToLogin() {
        Toast.makeText(getActivity(),"Session is out of date, please login", Toast.LENGTH_LONG).show();
        ConnectionManager.logoutCurrentSession(this.getContext());
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to a screen that
        // needs a session.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a Navigator fails here at attach time rather than at the first
            // navigateTo call.
            listener = (Navigator) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * This is the callback from a ContentTask
     * */
    @Override
    public void setOpticReport(OpticReport report) {

    }

    /**
     * This is the callback for a completed ConnectionRequest.
     * */
    @Override
    public void onRequestComplete(ConnectionRequest request) {

    }

    @Override
    public void onClick(View v) { }

    void showErrorToast(String text) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View layout;
        try {
            layout = inflater.inflate(R.layout.error_toast,
                    Objects.requireNonNull(getActivity()).findViewById(R.id.error_toast_layout_id));

            TextView textView = layout.findViewById(R.id.text);
            textView.setText(text);

            Toast toast = new Toast(getContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (NullPointerException ex) {
            ErrorLogger.error(tag, ErrorCode.NULL_REFERENCE_ERROR, ex);
            throw ex;
        }
    }

    void showToast(String text) {
        Toast.makeText(this.getContext(),
                text,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this the handler keeps calling onTick and keeps the fragment referenced.
        handler.removeCallbacks(clockTicker);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With an invalid session the ticker is never started; onPause removing it is then harmless.
        if(!ConnectionManager.isSessionValid(getActivity())) {
            redirectToLogin();
            return;
        }
        handler.post(clockTicker);
    }
}
