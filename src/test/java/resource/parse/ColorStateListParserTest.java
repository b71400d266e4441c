/*
 * Robolectric tests that read the app's color state list through
 * ColorStateListParser.createFromXml and through ResourceAttrs. They check the color chosen for
 * given state sets, alpha scaling and the default color. They also check that a font XML file is
 * rejected, and that a plain color or drawable attribute still loads through ResourceAttrs.
 */
package resource.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.R.attr;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.prinenex.recoder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import app.resources.ResourceAttrs;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListParserTest {
	/**
	 * Each test gets a new instance, so the context and resources come from the Robolectric
	 * application set up for that test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final Resources res = this.context.getResources();

	@Test
	public void readsStatesAlphaAndDefaultColor() throws Exception {
		ColorStateList list = ColorStateListParser.createFromXml(this.res, this.res.getXml(R.color.item_states), null);
		// android:alpha scales the alpha byte; state_enabled="false" matches a state set without it.
		assertEquals(0x800000FF, list.getColorForState(new int[] {attr.state_pressed, attr.state_enabled}, 0));
		// With no states set, the chosen item has its alpha byte scaled to 0x40 and its color
		// green, so this item is not the default item at 38.
		assertEquals(0x4000FF00, list.getColorForState(new int[0], 0));
		assertEquals(Color.MAGENTA, list.getColorForState(new int[] {attr.state_enabled, attr.state_checked}, 0));
		assertEquals(0xFFFF0000, list.getDefaultColor());
		// The same font family file that FontResourceParserTest reads as a family is not a color
		// list, and the parser throws instead of returning a list.
		assertThrows(XmlPullParserException.class,
				() -> ColorStateListParser.createFromXml(this.res, this.res.getXml(R.font.mono_family), null));
	}

	@Test
	public void resourceAttrsLoadThroughResourceLoader() {
		// The TypedArray holds values in the order of the int array passed here, so indices 0, 1
		// and 2 below mean textColor, textColorHint and background.
		TypedArray array = this.context.obtainStyledAttributes(Robolectric.buildAttributeSet()
				.addAttribute(attr.textColor, "@color/item_states")
				.addAttribute(attr.textColorHint, "@color/white")
				.addAttribute(attr.background, "@drawable/home_logo").build(),
				new int[] {attr.textColor, attr.textColorHint, attr.background});
		// The app's own alpha attribute is read only by ColorStateListParser.
		assertEquals(0x4000FF00, ResourceAttrs.loadColorStateList(this.context, array, 0).getColorForState(new int[0], 0));
		// A plain color is no XML file: the TypedArray gives it.
		assertEquals(this.res.getColor(R.color.white, null), ResourceAttrs.loadColorStateList(this.context, array, 1).getDefaultColor());
		assertNotNull(ResourceAttrs.loadDrawable(this.context, array, 2));
		// recycle() hands the array back to the framework, so it comes after the last read from
		// it.
		array.recycle();
	}
}
