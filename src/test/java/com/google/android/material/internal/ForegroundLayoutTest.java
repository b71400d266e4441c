/*
 * Checks that ForegroundLinearLayout places its foreground drawable by the foreground gravity and
 * inside the padding. A Panel is built from an attribute set, given 5 px padding, measured and
 * laid out at 100 by 100, and drawn once. The drawable's bounds are then compared with the
 * expected bottom-right rectangle.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.R.attr;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.prinenex.recoder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLayoutTest {
	/**
	 * Gives the test a constructor that takes a built attribute set, passing a zero default style
	 * attribute.
	 */
	static class Panel extends ForegroundLinearLayout {
		Panel(Context context, AttributeSet attributeSet) {
			super(context, attributeSet, 0);
		}
	}

	@Test
	public void drawsForegroundWhereGravityPutsIt() {
		Panel panel = new Panel(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(attr.foreground, "@drawable/home_logo")
				.addAttribute(attr.foregroundGravity, "bottom|right")
				.addAttribute(R.attr.foregroundInsidePadding, "false").build());
		panel.setPadding(5, 5, 5, 5);
		panel.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		panel.layout(10, 10, 110, 110);
		// The bounds are read only after draw, the step at which the layout applies the gravity to
		// the drawable.
		panel.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		Drawable foreground = panel.getForeground();
		// Layout from 10 to 110 gives a 100 px view, and the 5 px padding puts its right and
		// bottom edges at 100 - 5 = 95 in its own coordinates. A drawable w by h therefore runs
		// from 95 - w to 95 across and from 95 - h to 95 down.
		int w = foreground.getIntrinsicWidth();
		int h = foreground.getIntrinsicHeight();
		// Bottom right inside the padding, in the view's own coordinates.
		assertEquals(new Rect(95 - w, 95 - h, 95, 95), foreground.getBounds());
	}
}
