/*
 * Exposes generated styleable arrays together with the index of each attribute inside them, so a
 * parser can obtain one array and read each value by index.
 */
package ids;

import com.prinenex.recoder.R;

/**
 * Attribute arrays and their indices for the styleables of res/values/attrs.xml that the resource
 * parsers read.
 */
public final class StyleableIds {
    /**
     * An item of a color state list: color, alpha and the fallback alpha.
     */
    public static final int[] COLOR_STATE_LIST_ITEM = R.styleable.ColorStateListItem;
    /**
     * Each index is valid only against COLOR_STATE_LIST_ITEM; used with another array, it reads
     * the wrong slot.
     */
    public static final int COLOR_INDEX = R.styleable.ColorStateListItem_android_color;
    public static final int ALPHA_INDEX = R.styleable.ColorStateListItem_android_alpha;
    /**
     * The app's own alpha attribute, the one that ResourceIds.ALPHA_ATTR names.
     */
    public static final int ALPHA_FALLBACK_INDEX = R.styleable.ColorStateListItem_alpha;

    /**
     * A font-family element: a font provider request, or none for a family of font files.
     */
    public static final int[] FONT_FAMILY_ATTRS = R.styleable.FontFamily;
    /**
     * Authority, package and query together describe a provider request; the certs, weight and
     * timeout entries go with it.
     */
    public static final int FONT_FAMILY_AUTHORITY = R.styleable.FontFamily_fontProviderAuthority;
    public static final int FONT_FAMILY_PACKAGE = R.styleable.FontFamily_fontProviderPackage;
    public static final int FONT_FAMILY_QUERY = R.styleable.FontFamily_fontProviderQuery;
    public static final int FONT_FAMILY_CERTS = R.styleable.FontFamily_fontProviderCerts;
    public static final int FONT_FAMILY_WEIGHT = R.styleable.FontFamily_fontProviderWeight;
    public static final int FONT_FAMILY_TIMEOUT = R.styleable.FontFamily_fontProviderFetchTimeout;

    /**
     * A font element. Each attribute has the app's own form and the framework's form (_ALT).
     */
    public static final int[] FONT_ATTRS = R.styleable.FontFamilyFont;
    /**
     * Each pair below indexes the same FONT_ATTRS array, one slot for each form of the attribute,
     * so both forms can be read from one TypedArray.
     */
    public static final int FONT_WEIGHT = R.styleable.FontFamilyFont_fontWeight;
    public static final int FONT_WEIGHT_ALT = R.styleable.FontFamilyFont_android_fontWeight;
    public static final int FONT_ITALIC = R.styleable.FontFamilyFont_fontStyle;
    public static final int FONT_ITALIC_ALT = R.styleable.FontFamilyFont_android_fontStyle;
    /**
     * Picks a font inside a collection file by its position.
     */
    public static final int FONT_TTC_INDEX = R.styleable.FontFamilyFont_ttcIndex;
    public static final int FONT_TTC_INDEX_ALT = R.styleable.FontFamilyFont_android_ttcIndex;
    public static final int FONT_VARIATION_SETTINGS = R.styleable.FontFamilyFont_fontVariationSettings;
    public static final int FONT_VARIATION_SETTINGS_ALT = R.styleable.FontFamilyFont_android_fontVariationSettings;
    public static final int FONT_RESOURCE = R.styleable.FontFamilyFont_font;
    public static final int FONT_RESOURCE_ALT = R.styleable.FontFamilyFont_android_font;

    /**
     * No instances; only the constants are used.
     */
    private StyleableIds() {
    }
}
