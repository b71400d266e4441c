/*
 * Holds the app's attribute id for alpha; the private constructor allows no instances.
 */
package ids;

import com.prinenex.recoder.R;

/**
 * Attribute ids of the app's own attributes in res/values/attrs.xml.
 */
public final class ResourceIds {
    /**
     * The app's alpha attribute, the fallback for android:alpha in a color state list item.
     */
    public static final int ALPHA_ATTR = R.attr.alpha;

    private ResourceIds() {
    }
}
