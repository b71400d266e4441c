// Stand-in for the Material library's ThemeEnforcement (short name b_2): h obtains styled attributes.
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class b_2 {
	private b_2() {
	}

	public static TypedArray h(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
		return context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes);
	}
}
