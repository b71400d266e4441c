/*
 * Hosts one screen fragment at a time in content_frame, swapping it when a menu item is chosen and
 * setting the matching title. The menu is built from DrawerItem with each item's id set to its
 * ordinal, which lets a selection map back to the enum. A missing user profile stops navigation.
 */
package com.prinenex.recoder.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.network.ConnectionManager;
import app.ui.fragments.AboutFragment;
import app.ui.fragments.BaseFragment;
import app.ui.fragments.ChangeBrandsFragment;
import app.ui.fragments.HomeFragment;
import app.ui.fragments.HotfixFragment;
import app.ui.fragments.PasswordFragment;
import app.ui.fragments.PowerFragment;
import app.ui.fragments.TuneFragment;

import com.prinenex.recoder.R;

import compat.BaseActivity;

/**
 * The main screen after login. It shows one fragment at a time, Home first; the action bar menu
 * lists the drawer items to move between them.
 */
public class MainActivity extends BaseActivity implements BaseFragment.Navigator {

	/**
	 * The screens the user can move between, each with its title.
	 */
	public enum DrawerItem {
		HOME(R.string.home),
		CHANGE_BRANDS(R.string.changeBrands),
		HOTFIX(R.string.hotfix),
		TUNE(R.string.tune),
		POWER(R.string.power),
		PASSWORD(R.string.password),
		ABOUT(R.string.about);

		/**
		 * String resource id used both for the menu item and for the activity title.
		 */
		private final int titleId;

		DrawerItem(int titleId) {
			this.titleId = titleId;
		}
	}

	private Fragment createFragment(DrawerItem drawerItem) {
		// HOME and any item without a case get a HomeFragment.
		switch (drawerItem) {
		case CHANGE_BRANDS:
			return new ChangeBrandsFragment();
		case HOTFIX:
			return new HotfixFragment();
		case TUNE:
			return new TuneFragment();
		case POWER:
			return new PowerFragment();
		case PASSWORD:
			return new PasswordFragment();
		case ABOUT:
			return new AboutFragment();
		default:
			return new HomeFragment();
		}
	}

	@Override
	public void navigateTo(DrawerItem drawerItem) {
		// A screen's session check may have logged out and opened login: build no screen then.
		if (ConnectionManager.getUserProfile() == null) {
			return;
		}
		// replace drops whatever fragment was in content_frame; nothing is added to the back
		// stack, so Back does not return to the previous screen.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, createFragment(drawerItem)).commit();
		setTitle(drawerItem.titleId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the last fragment, so navigating to Home
		// only on a fresh start keeps the screen the user was on.
		if (savedInstanceState == null) {
			navigateTo(DrawerItem.HOME);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (DrawerItem drawerItem : DrawerItem.values()) {
			// Id and order are both the ordinal, so the menu follows the enum's order and
			// values()[id] finds the item again.
			menu.add(Menu.NONE, drawerItem.ordinal(), drawerItem.ordinal(), drawerItem.titleId);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		navigateTo(DrawerItem.values()[item.getItemId()]);
		return true;
	}
}
