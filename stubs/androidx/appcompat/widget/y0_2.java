// Stand-in for the AppCompat library's LinearLayoutCompat (short name y0_2): a plain LinearLayout.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class y0_2 extends LinearLayout {
	public y0_2(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}
}
