/*
 * A LinearLayout that keeps its own foreground drawable, reading the drawable, its gravity and a
 * padding flag from XML attributes. Size and layout changes set a flag, draw uses that flag to
 * recompute the drawable's bounds with Gravity.apply, and state, hotspot and jump calls are
 * forwarded so the drawable follows the view's drawable state.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.prinenex.recoder.R;

/**
 * Adds a foreground drawable that is positioned by a gravity and drawn over the view's content.
 */
public abstract class ForegroundLinearLayout extends LinearLayout {

    /**
     * Drawn over the children; while it is set, its callback is this view.
     */
    private Drawable foreground;
    /**
     * Scratch rects reused by draw, so no Rect is allocated per frame: selfBounds is the container
     * and overlayBounds the result.
     */
    private final Rect selfBounds;
    private final Rect overlayBounds;

    private int foregroundGravity;
    /**
     * When true, draw uses the whole view as the container; when false, it uses the area inside
     * the padding.
     */
    protected boolean foregroundInsidePadding;
    /**
     * Set by onSizeChanged and onLayout, and cleared by draw once the bounds are recomputed.
     */
    boolean foregroundBoundsChanged;

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.selfBounds = new Rect();
        this.overlayBounds = new Rect();
        this.foregroundGravity = Gravity.FILL;
        this.foregroundInsidePadding = true;
        this.foregroundBoundsChanged = false;
        // Attributes come from the XML set and the default style attribute, with no default style
        // resource.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Gravity is read before the drawable is applied, because setForeground checks the gravity
        // field while the constructor is still running.
        this.foregroundGravity = typedArray.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, Gravity.FILL);
        Drawable drawable = typedArray.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            setForeground(drawable);
        }
        // setForeground does not read this flag, so reading it after the drawable is set has no
        // effect on that call.
        this.foregroundInsidePadding = typedArray.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // The TypedArray must be recycled after the last read; values read earlier stay valid.
        typedArray.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // The content is drawn first so the foreground paints over it.
        super.draw(canvas);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Bounds are recomputed only after a size or layout change, then the flag is cleared.
            // Ordinary redraws reuse the last bounds.
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                Rect rect = this.selfBounds;
                Rect bounds = this.overlayBounds;
                // Sizes come from the view's own edges, so the rect is local. For example, left 10
                // and right 110 give width 100 and a rect from 0 to 100.
                int width = getRight() - getLeft();
                int height = getBottom() - getTop();
                if (this.foregroundInsidePadding) {
                    rect.set(0, 0, width, height);
                } else {
                    // For example, width 100 with left and right padding of 8 gives a container
                    // from 8 to 92.
                    rect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
                }
                // Gravity.apply places a box of the drawable's intrinsic size in the container:
                // FILL stretches it over the whole container, while CENTER puts a drawable 20 wide
                // at 40 to 60 in a container from 0 to 100.
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, bounds);
                drawable.setBounds(bounds);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Forwarding the touch point lets a ripple-like foreground start from where the view
            // was touched.
            drawable.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.foreground;
        // There is nothing to update when there is no foreground or its look does not depend on
        // state.
        if (drawable == null || !drawable.isStateful()) {
            return;
        }
        this.foreground.setState(getDrawableState());
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        // Makes the foreground skip its state transition animation, as the superclass does for the
        // view's own drawables.
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.foreground;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR keeps a pending recompute requested by onSizeChanged when a later layout pass reports
        // no change.
        this.foregroundBoundsChanged = changed | this.foregroundBoundsChanged;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change forces new bounds on the next draw.
        this.foregroundBoundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable oldDrawable = this.foreground;
        if (oldDrawable != drawable) {
            if (oldDrawable != null) {
                // The old drawable is detached so its invalidations and scheduled frames no longer
                // reach this view.
                oldDrawable.setCallback(null);
                // unscheduleDrawable cancels any animation callbacks the old drawable had queued
                // on this view.
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // A view marked will-not-draw may be skipped, and then the foreground would never
                // be painted.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    // A new drawable takes the view's current state at once instead of waiting for
                    // the next state change.
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    drawable.getPadding(new Rect());
                }
            } else {
                // With no foreground, the view goes back to skipping its own draw.
                setWillNotDraw(true);
            }
            // Both layout and a redraw are requested so that the change is shown.
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        // The comparison uses the raw argument, so a value that only matches the stored gravity
        // after the bits below are filled in still triggers a layout.
        if (this.foregroundGravity != gravity) {
            // Bits are added only when the masked part is zero, so any part the caller did set is
            // kept as given.
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
                // Example: CENTER_VERTICAL alone has no horizontal bits, so START is added;
                // CENTER_HORIZONTAL alone gets TOP from the next check.
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.foregroundGravity = gravity;
            if (gravity == Gravity.FILL && this.foreground != null) {
                Rect rect = new Rect();
                this.foreground.getPadding(rect);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // This lets the foreground's invalidations and animation callbacks be accepted by this
        // view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }
}
