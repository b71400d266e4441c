// Stand-in for the Material library's R.styleable (short name g_2): the ForegroundLinearLayout
// styleable, declared in res/values/attrs.xml.
package p1;

import com.prinenex.recoder.R;

public final class g_2 {
	public static final int[] N = R.styleable.ForegroundLinearLayout;
	public static final int O = R.styleable.ForegroundLinearLayout_android_foreground;
	public static final int P = R.styleable.ForegroundLinearLayout_android_foregroundGravity;
	public static final int Q = R.styleable.ForegroundLinearLayout_foregroundInsidePadding;

	private g_2() {
	}
}
