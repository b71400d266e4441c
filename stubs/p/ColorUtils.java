package p;

import android.content.Context;

/**
 * Stand-in for the support library's colour helper: reads a colour resource in the context's
 * theme.
 */
public class ColorUtils {

	public static int c(Context context, int colorId) {
		return context.getColor(colorId);
	}
}
