package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.y0_2;

import p1.g_2;

/**
 * Adds a foreground drawable that is positioned by a gravity and drawn over the view's content.
 */
public abstract class a_2 extends y0_2 {

    private Drawable q_3;
    private final Rect r;
    private final Rect s_3;

    private int t;
    protected boolean u;
    boolean v;

    public a_2(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.r = new Rect();
        this.s_3 = new Rect();
        this.t = 119;
        this.u = true;
        this.v = false;
        TypedArray typedArray = b_2.h(context, attributeSet, g_2.N, defStyleAttr, 0);
        // Gravity is read before the drawable is applied, because setForeground checks the gravity
        // field while the constructor is still running.
        this.t = typedArray.getInt(g_2.P, 119);
        Drawable drawable = typedArray.getDrawable(g_2.O);
        if (drawable != null) {
            setForeground(drawable);
        }
        this.u = typedArray.getBoolean(g_2.Q, true);
        typedArray.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // The content is drawn first so the foreground paints over it.
        super.draw(canvas);
        Drawable drawable = this.q_3;
        if (drawable != null) {
            // Bounds are recomputed only after a size or layout change, then the flag is cleared.
            // Ordinary redraws reuse the last bounds.
            if (this.v) {
                this.v = false;
                Rect rect = this.r;
                Rect bounds = this.s_3;
                // Sizes come from the view's own edges, so the rect is local. For example, left 10
                // and right 110 give width 100 and a rect from 0 to 100.
                int width = getRight() - getLeft();
                int height = getBottom() - getTop();
                if (this.u) {
                    rect.set(0, 0, width, height);
                } else {
                    rect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
                }
                Gravity.apply(this.t, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, bounds);
                drawable.setBounds(bounds);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.q_3;
        if (drawable != null) {
            drawable.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.q_3;
        if (drawable == null || !drawable.isStateful()) {
            return;
        }
        this.q_3.setState(getDrawableState());
    }

    @Override
    public Drawable getForeground() {
        return this.q_3;
    }

    @Override
    public int getForegroundGravity() {
        return this.t;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.q_3;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR keeps a pending recompute requested by onSizeChanged when a later layout pass reports
        // no change.
        this.v = changed | this.v;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.v = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable oldDrawable = this.q_3;
        if (oldDrawable != drawable) {
            if (oldDrawable != null) {
                // The old drawable is detached so its invalidations and scheduled frames no longer
                // reach this view.
                oldDrawable.setCallback(null);
                unscheduleDrawable(this.q_3);
            }
            this.q_3 = drawable;
            if (drawable != null) {
                // A view marked will-not-draw may be skipped, and then the foreground would never
                // be painted.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.t == 119) {
                    drawable.getPadding(new Rect());
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        // The comparison uses the raw argument, so a value that only matches the stored gravity
        // after the bits below are filled in still triggers a layout.
        if (this.t != gravity) {
            // Bits are added only when the masked part is zero, so any part the caller did set is
            // kept as given.
            if ((8388615 & gravity) == 0) {
                gravity |= 8388611;
            }
            if ((gravity & 112) == 0) {
                gravity |= 48;
            }
            this.t = gravity;
            if (gravity == 119 && this.q_3 != null) {
                Rect rect = new Rect();
                this.q_3.getPadding(rect);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // This lets the foreground's invalidations and animation callbacks be accepted by this
        // view.
        return super.verifyDrawable(drawable) || drawable == this.q_3;
    }
}
