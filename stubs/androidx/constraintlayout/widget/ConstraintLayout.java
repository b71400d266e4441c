/*
 * Children are laid out as in a FrameLayout, with no constraint attributes applied, unlike the
 * library's ConstraintLayout, which positions them by their constraints.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ConstraintLayout library: a plain frame layout that holds the home screen's
 * hotfix panel.
 */
public class ConstraintLayout extends FrameLayout {

	public ConstraintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
