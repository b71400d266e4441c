package e0;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment, which the app calls under short names. It hands
 * each call on to the platform's android.app.Fragment.
 */
public class Fragment extends android.app.Fragment {

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		W(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Z(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return d0(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		t0();
	}

	@Override
	public void onPause() {
		super.onPause();
		p0();
	}

	@Override
	public void onStop() {
		super.onStop();
		w0();
	}

	/** onAttach */
	public void W(Context context) {
	}

	/** onCreate */
	public void Z(Bundle savedInstanceState) {
	}

	/** onCreateView */
	public View d0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/** onResume */
	public void t0() {
	}

	/** onPause */
	public void p0() {
	}

	/** onStop */
	public void w0() {
	}

	/** getActivity */
	public final android.app.Activity j() {
		return getActivity();
	}

	/** getContext */
	public final Context p() {
		return getContext();
	}

	/** getContext */
	public final Context a() {
		return getContext();
	}

	/** getResources */
	public final Resources A() {
		return getResources();
	}

	/** isAdded */
	public final boolean M() {
		return isAdded();
	}

	/** getString */
	public final String F(int resId) {
		return getString(resId);
	}

	/** getString with format arguments */
	public final String G(int resId, Object... formatArgs) {
		return getString(resId, formatArgs);
	}

	/** startActivity */
	public final void h1(Intent intent) {
		startActivity(intent);
	}
}
