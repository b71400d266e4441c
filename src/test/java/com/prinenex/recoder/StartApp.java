/*
 * Runs the app once from start to finish and saves a PNG of each screen. A board holding an SFP
 * optic is plugged in through BoardShadow, and the login screen is captured. loginToMain then logs
 * in, and every DrawerItem is opened in declaration order and captured. NATIVE graphics mode makes
 * the views draw real pixels into the bitmaps.
 */
package com.prinenex.recoder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.optic.OpticType;

import board.BoardShadow;
import board.ProgrammerBoard;

import com.prinenex.recoder.activities.LoginActivity;
import com.prinenex.recoder.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric with the board and API server stand-ins (the README's start
 * command, not part of the test suite): LoginActivity, login as the stand-in's user, then every
 * drawer item of MainActivity, saving a screenshot of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoardShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Plugged in first, so the device is already listed when the activities start.
		BoardShadow.plugIn(RuntimeEnvironment.getApplication(),
				ProgrammerBoard.withOptic("BRD0040001", OpticType.SFP, "ACME", "PN-10G-LR", "SN0123456789ABCD"));
		// This LoginActivity serves only the first screenshot; loginToMain starts a LoginActivity
		// of its own.
		LoginActivity login = Screens.startLogin().get();
		save(login, "login");
		MainActivity main = Screens.loginToMain();
		for (MainActivity.DrawerItem item : MainActivity.DrawerItem.values()) {
			Screens.open(main, item);
			// A second idle lets work posted while the fragment appeared finish before the
			// capture.
			shadowOf(Looper.getMainLooper()).idle();
			save(main, item.name().toLowerCase());
		}
	}

	/**
	 * Draws the whole decor view into a bitmap of its laid-out size. The window must already be
	 * laid out, because a zero width or height makes createBitmap throw.
	 */
	private static void save(Activity activity, String name) throws IOException {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens relative to the working directory and leaves it alone if it
		// exists. Its result is not checked, so a failure shows up only when the stream opens.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
