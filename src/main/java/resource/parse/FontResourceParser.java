/*
 * Parses a font family XML resource into one of two entry types. parse() seeks the first start tag
 * and parseRoot() hands a font-family element to parseFamily(). When the family names a provider
 * authority, package and query, its children are skipped and a ProviderFontFamily is built around
 * a FontProviderRequest with certificates from loadCertificates(). Otherwise each font child
 * becomes a FontFile inside a FontFamilyArray. skipElement() keeps the parser aligned by consuming
 * whole unwanted subtrees.
 */
package resource.parse;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ids.StyleableIds;
import provider.FontProviderRequest;

public abstract class FontResourceParser {
    /**
     * Marker type that lets parse() return either a FontFamilyArray or a ProviderFontFamily; the
     * result's concrete type has to be checked.
     */
    public interface FontFamilyEntry {
    }

    /**
     * Returns a TypedValue type constant, such as TYPE_REFERENCE, for the entry at index.
     */
    private static int getTypeAt(TypedArray typedArray, int index) {
        return typedArray.getType(index);
    }

    public static final class FontFamilyArray implements FontFamilyEntry {
        /**
         * Stored as given, in the document order of the font elements, and returned by getFonts()
         * without copying.
         */
        private final FontFile[] fonts;

        public FontFamilyArray(FontFile[] fonts) {
            this.fonts = fonts;
        }

        public FontFile[] getFonts() {
            return this.fonts;
        }
    }

    public static final class FontFile {
        private final String fileName;
        private int weight;
        private boolean italic;
        /**
         * Null when neither variation settings attribute is present.
         */
        private String variationSettings;
        /**
         * Index into a font collection file; 0 when neither TTC index attribute is set.
         */
        private int ttcIndex;
        /**
         * Resource id of the font file; 0 when the font attribute gives no resource id.
         */
        private int resourceId;

        public FontFile(String fileName, int weight, boolean italic, String variationSettings, int ttcIndex, int resourceId) {
            this.fileName = fileName;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }

        public String getFileName() {
            return this.fileName;
        }

        public int getResourceId() {
            return this.resourceId;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public String getVariationSettings() {
            return this.variationSettings;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }
    }

    public static final class ProviderFontFamily implements FontFamilyEntry {
        private final FontProviderRequest request;
        /**
         * Defaults to 1, and timeout to 500, when the family leaves those attributes out, as read
         * in parseFamily.
         */
        private final int weight;
        private final int timeout;

        public ProviderFontFamily(FontProviderRequest request, int weight, int timeout) {
            this.request = request;
            this.weight = weight;
            this.timeout = timeout;
        }

        public int getWeight() {
            return this.weight;
        }

        public FontProviderRequest getRequest() {
            return this.request;
        }

        public int getTimeout() {
            return this.timeout;
        }
    }

    /**
     * Throws XmlPullParserException when the document holds no element at all.
     */
    public static FontFamilyEntry parse(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Seek parser to start tag.
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return parseRoot(parser, resources);
    }

    /**
     * Returns a list of certificate sets, each a list of decoded byte arrays. An id of 0 or an
     * empty array gives an empty list.
     */
    public static List loadCertificates(Resources resources, int certificateId) {
        if (certificateId == 0) {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(certificateId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            List certificates = new ArrayList();
            // A reference type means the array holds references to string arrays, giving one
            // certificate set per entry. Otherwise the resource itself
            // is a single string array.
            if (getTypeAt(typedArray, 0) == TypedValue.TYPE_REFERENCE) {
                for (int i = 0; i < typedArray.length(); i++) {
                    int certId = typedArray.getResourceId(i, 0);
                    // Entries that give no resource id come back as 0 and are skipped.
                    if (certId != 0) {
                        certificates.add(decodeCertificates(resources.getStringArray(certId)));
                    }
                }
            } else {
                certificates.add(decodeCertificates(resources.getStringArray(certificateId)));
            }
            return certificates;
        } finally {
            // Recycled on every path, including the early return for an empty array.
            typedArray.recycle();
        }
    }

    private static FontFamilyEntry parseRoot(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        // This throws unless the parser sits on a <font-family> start tag.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        if (parser.getName().equals("font-family")) {
            return parseFamily(parser, resources);
        }
        skipElement(parser);
        return null;
    }

    private static FontFamilyEntry parseFamily(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        TypedArray typedArray = resources.obtainAttributes(Xml.asAttributeSet(parser), StyleableIds.FONT_FAMILY_ATTRS);
        String authority = typedArray.getString(StyleableIds.FONT_FAMILY_AUTHORITY);
        String providerPackage = typedArray.getString(StyleableIds.FONT_FAMILY_PACKAGE);
        String query = typedArray.getString(StyleableIds.FONT_FAMILY_QUERY);
        int certificatesId = typedArray.getResourceId(StyleableIds.FONT_FAMILY_CERTS, 0);
        // Weight falls back to 1 and timeout to 500 when absent; a certificatesId of 0 means no
        // certificates.
        int weight = typedArray.getInteger(StyleableIds.FONT_FAMILY_WEIGHT, 1);
        int timeout = typedArray.getInteger(StyleableIds.FONT_FAMILY_TIMEOUT, 500);
        typedArray.recycle();
        // A missing authority, package or query selects the local font branch.
        if (authority == null || providerPackage == null || query == null) {
            List fonts = new ArrayList();
            // parseFont and skipElement each consume their element through its end tag, so the
            // next END_TAG seen here is the family's own closing tag. Text events pass without
            // action.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equals("font")) {
                        fonts.add(parseFont(parser, resources));
                    } else {
                        skipElement(parser);
                    }
                }
            }
            // A family with no font children returns null rather than an empty array.
            if (fonts.isEmpty()) {
                return null;
            }
            return new FontFamilyArray((FontFile[]) fonts.toArray(new FontFile[fonts.size()]));
        }
        // Provider families ignore their children; the loop ends at the family's closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            skipElement(parser);
        }
        return new ProviderFontFamily(new FontProviderRequest(authority, providerPackage, query,
                loadCertificates(resources, certificatesId)), weight, timeout);
    }

    private static FontFile parseFont(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        TypedArray typedArray = resources.obtainAttributes(Xml.asAttributeSet(parser), StyleableIds.FONT_ATTRS);
        // Each attribute is read from its primary index when present, else from its ALT index.
        // Weight defaults to 400, and italic is true only for the value 1.
        int weight = typedArray.getInt(
                typedArray.hasValue(StyleableIds.FONT_WEIGHT) ?
                        StyleableIds.FONT_WEIGHT : StyleableIds.FONT_WEIGHT_ALT, 400);
        boolean isItalic = typedArray.getInt(
                typedArray.hasValue(StyleableIds.FONT_ITALIC) ?
                        StyleableIds.FONT_ITALIC : StyleableIds.FONT_ITALIC_ALT, 0) == 1;
        int ttcIndexAttr = typedArray.hasValue(StyleableIds.FONT_TTC_INDEX) ?
                StyleableIds.FONT_TTC_INDEX : StyleableIds.FONT_TTC_INDEX_ALT;
        String variationSettings = typedArray.getString(
                typedArray.hasValue(StyleableIds.FONT_VARIATION_SETTINGS) ?
                        StyleableIds.FONT_VARIATION_SETTINGS : StyleableIds.FONT_VARIATION_SETTINGS_ALT);
        int ttcIndex = typedArray.getInt(ttcIndexAttr, 0);
        // The same attribute supplies both the resource id and the file name string.
        int fontAttr = typedArray.hasValue(StyleableIds.FONT_RESOURCE) ?
                StyleableIds.FONT_RESOURCE : StyleableIds.FONT_RESOURCE_ALT;
        int resourceId = typedArray.getResourceId(fontAttr, 0);
        String filename = typedArray.getString(fontAttr);
        typedArray.recycle();
        // Skips nested content so the parser ends on this font's closing tag, which the loop in
        // parseFamily relies on.
        while (parser.next() != XmlPullParser.END_TAG) {
            skipElement(parser);
        }
        return new FontFile(filename, weight, isItalic, variationSettings, ttcIndex, resourceId);
    }

    /**
     * Must be called with the parser on a start tag. depth counts open elements, and the method
     * returns after the matching end tag. Example: for <a><b/>text</a>, starting at a, START b
     * makes 2, END b makes 1, the text is ignored, and END a makes 0.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                default:
                    continue;
            }
        }
    }

    /**
     * Decodes each string with Base64.DEFAULT into a byte array, keeping input order; a malformed
     * string makes Base64.decode throw IllegalArgumentException.
     */
    private static List decodeCertificates(String[] certificateStrings) {
        List certificates = new ArrayList();
        for (String certString : certificateStrings) {
            certificates.add(Base64.decode(certString, Base64.DEFAULT));
        }
        return certificates;
    }
}
