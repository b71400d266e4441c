/*
 * Static helpers that load a drawable through the context, and a color state list by parsing its
 * XML resource with the context's theme.
 */
package app.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import resource.parse.ColorStateListParser;

/**
 * Loads drawables and color state lists by resource id. A null result lets the caller fall back
 * to the framework's own loading.
 */
public abstract class ResourceLoader {
    public static Drawable getDrawable(Context context, int resId) {
        // Uses the context's theme for theme-dependent drawables.
        return context.getDrawable(resId);
    }

    /**
     * Reads a color state list XML resource with ColorStateListParser. A resource that is not
     * such an XML file, such as a plain color, gives null.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        Resources resources = context.getResources();
        // try-with-resources closes the parser on every path, including when parsing fails.
        try (XmlResourceParser parser = resources.getXml(resId)) {
            // Passing the theme lets theme attributes used in the list resolve.
            return ColorStateListParser.createFromXml(resources, parser, context.getTheme());
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            // Only these three failures are caught; any other exception from the parser reaches
            // the caller.
            return null;
        }
    }
}
