/*
 * Reads a drawable or a color state list from a styled attribute array. It first tries to resolve
 * the attribute's resource id through ResourceLoader and falls back to the TypedArray's own value
 * when there is no id or the loader returns null.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import app.res.ResourceLoader;

public abstract class ResourceAttrs  {
    public static Drawable loadDrawable(Context context, TypedArray attrs, int attrIdx) {
        // An inline value has resource id 0, so it skips the loader and is read by getDrawable,
        // which returns null for an absent attribute.
        if (attrs.hasValue(attrIdx)) {
            int resId = attrs.getResourceId(attrIdx, 0);
            if (resId != 0) {
                Drawable drawable = ResourceLoader.getDrawable(context, resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return attrs.getDrawable(attrIdx);
    }

    /**
     * Follows the same order as loadDrawable: loader by resource id first, then the TypedArray
     * value.
     */
    public static ColorStateList loadColorStateList(Context context, TypedArray attrs, int attrIdx) {
        if (attrs.hasValue(attrIdx)) {
            int resId = attrs.getResourceId(attrIdx, 0);
            if (resId != 0) {
                ColorStateList colorStateList = ResourceLoader.getColorStateList(context, resId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return attrs.getColorStateList(attrIdx);
    }
}
