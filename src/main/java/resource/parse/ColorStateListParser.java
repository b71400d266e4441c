/*
 * Builds a ColorStateList from an XML selector resource. createFromXml seeks the parser to the
 * first start tag, createFromXmlInner checks that the tag is "selector", and parseSelector turns
 * each direct item child into a state spec and a color. Each color's alpha is scaled by the item's
 * alpha attribute. Attributes resolve through the theme when one is given.
 */
package resource.parse;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ids.ResourceIds;
import ids.StyleableIds;

public abstract class ColorStateListParser {
    /**
     * Used for items that have no color attribute.
     */
    private static final int DEFAULT_COLOR = Color.MAGENTA;
    private static final float DEFAULT_ALPHA = 1.0f;

    /**
     * Create a color state list from a parser, after seeking it to the first start tag.
     */
    public static ColorStateList createFromXml(Resources resources, XmlPullParser xmlParser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        final AttributeSet attributeSet = Xml.asAttributeSet(xmlParser);

        int type;
        // Skips prolog events such as comments and whitespace until the first element or the end
        // of input.
        while ((type = xmlParser.next()) != XmlPullParser.START_TAG &&
                type != XmlPullParser.END_DOCUMENT) {
            // Seek parser to start tag.
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return createFromXmlInner(resources, xmlParser, attributeSet, theme);
    }

    /**
     * Create from inside an XML document. Called on a parser positioned at a tag in a color state list.
     */
    public static ColorStateList createFromXmlInner(Resources resources, XmlPullParser xmlParser, AttributeSet attributeSet, Resources.Theme theme)
            throws IOException, XmlPullParserException {

        final String name = xmlParser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(
                    xmlParser.getPositionDescription() + ": invalid color state list tag " + name);
        }

        return parseSelector(resources, xmlParser, attributeSet, theme);
    }

    private static ColorStateList parseSelector(Resources resources, XmlPullParser xmlParser, AttributeSet attributeSet, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        // Items are taken only one level below the selector; deeper start tags are ignored.
        final int innerDepth = xmlParser.getDepth() + 1;
        int depth;
        int type;

        int[][] stateSpecArr = new int[20][];
        int[] colorArr = new int[20];
        int index = 0;

        // The loop ends at the end of the document or at an end tag shallower than the items,
        // which is the selector's own closing tag.
        while ((type = xmlParser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = xmlParser.getDepth()) >= innerDepth
                || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG || depth > innerDepth
                    || !xmlParser.getName().equals("item")) {
                continue;
            }

            // The attribute set follows the parser's position, so here it holds the current item's
            // attributes.
            final TypedArray styledAttributes = obtainAttributes(resources, theme, attributeSet,
                    StyleableIds.COLOR_STATE_LIST_ITEM);

            final int baseColor = styledAttributes.getColor(
                    StyleableIds.COLOR_INDEX, DEFAULT_COLOR);

            final float alphaMod;
            // Alpha comes from ALPHA_INDEX, else from ALPHA_FALLBACK_INDEX, else 1.0, which keeps
            // the color's own alpha.
            if (styledAttributes.hasValue(StyleableIds.ALPHA_INDEX)) {
                alphaMod = styledAttributes.getFloat(StyleableIds.ALPHA_INDEX,
                        DEFAULT_ALPHA);
            } else if (styledAttributes.hasValue(
                    StyleableIds.ALPHA_FALLBACK_INDEX)) {
                alphaMod = styledAttributes.getFloat(
                        StyleableIds.ALPHA_FALLBACK_INDEX, DEFAULT_ALPHA);
            } else {
                alphaMod = DEFAULT_ALPHA;
            }

            styledAttributes.recycle();

            final int numAttrs = attributeSet.getAttributeCount();
            int[] stateSpec = new int[numAttrs];
            int i = 0;
            // Every other attribute is a state: true stores its id and false stores the negated
            // id. Example: state_pressed="true", state_enabled="false" and a color give [pressed,
            // -enabled], and trimStateSet cuts the array to those 2 entries.
            for (int j = 0; j < numAttrs; j++) {
                final int stateResId = attributeSet.getAttributeNameResource(j);
                // Color and alpha attributes are not part of the state spec.
                if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
                        && stateResId != ResourceIds.ALPHA_ATTR) {
                    stateSpec[i++] = attributeSet.getAttributeBooleanValue(j, false) ? stateResId : -stateResId;
                }
            }
            stateSpec = StateSet.trimStateSet(stateSpec, i);

            // Apply alpha modulation.
            final int color = modulateColor(baseColor, alphaMod);

            // Both arrays start with room for 20 and are reassigned from the helper's return
            // value, so any larger array it returns is kept.
            colorArr = GrowingArrays.appendInt(colorArr, index, color);
            stateSpecArr = (int[][]) GrowingArrays.append(stateSpecArr, index, stateSpec);
            index++;
        }

        // Copies only the filled entries into arrays of exact size; a selector with no items
        // yields empty arrays.
        final int[] colors = new int[index];
        final int[][] stateSpecs = new int[index][];
        System.arraycopy(colorArr, 0, colors, 0, index);
        System.arraycopy(stateSpecArr, 0, stateSpecs, 0, index);

        return new ColorStateList(stateSpecs, colors);
    }

    /**
     * Modulates the alpha channel of a color.
     */
    private static int modulateColor(int color, float alphaMod) {
        // Example: color 0x80FF0000 has alpha 128; an alphaMod of 0.5 gives round(64.0) = 64, so
        // the result is 0x40FF0000 with the RGB bits untouched.
        final int colorAlpha = Color.alpha(color);
        final int scaledAlpha = Math.round(colorAlpha * alphaMod);
        return (color & 0xFFFFFF) | (scaledAlpha << 24);
    }

    /**
     * Returns the typed array for the specified set of attributes. If the
     * specified theme is null, the standard attribute set will be used.
     */
    private static TypedArray obtainAttributes(Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // With a theme, obtainStyledAttributes also resolves theme attribute references; the
        // default style attribute and resource are both 0.
        if (theme == null) {
            return res.obtainAttributes(set, attrs);
        }
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }
}
