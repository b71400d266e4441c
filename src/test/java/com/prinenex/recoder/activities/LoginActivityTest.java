package com.prinenex.recoder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.prinenex.recoder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void launcherShowsLoginAndPrivacyBoxEnablesButton() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.prinenex.recoder");
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		Button login = activity.findViewById(R.id.loginButton);
		CheckBox privacy = activity.findViewById(R.id.privacyStatementCheckbox);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_username).getVisibility());
		assertFalse(login.isEnabled());
		privacy.setChecked(true);
		assertTrue(login.isEnabled());
		privacy.setChecked(false);
		assertFalse(login.isEnabled());
	}
}
