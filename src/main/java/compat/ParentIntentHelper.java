/*
 * Resolves an activity's declared parent by reading its manifest entry with meta-data, preferring
 * parentActivityName over the meta-data key, and builds an explicit intent for it in the same
 * package. The Activity overload turns a lookup failure into a logged null.
 */
package compat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Finds the parent of an activity from its manifest entry: android:parentActivityName, or the
 * meta-data android.support.PARENT_ACTIVITY.
 */
public final class ParentIntentHelper {
    private static final String PARENT_ACTIVITY = "android.support.PARENT_ACTIVITY";

    private ParentIntentHelper() {
    }

    /**
     * The intent that starts the parent of the activity, or null when it declares none.
     */
    public static Intent getParentIntent(Activity activity) {
        try {
            return getParentIntent(activity, activity.getComponentName());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ParentIntentHelper", "getParentIntent: bad parentActivityName in manifest");
            return null;
        }
    }

    /**
     * The intent that starts the parent of the component, or null when it declares none.
     */
    public static Intent getParentIntent(Context context, ComponentName component) throws PackageManager.NameNotFoundException {
        // GET_META_DATA is needed, or metaData would be left null.
        ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
        String parent = info.parentActivityName;
        // metaData is null when the entry declares none, so it is checked before the key is read.
        if (parent == null && info.metaData != null) {
            parent = info.metaData.getString(PARENT_ACTIVITY);
        }
        if (parent == null) {
            return null;
        }
        // A leading dot marks a name relative to the package: package a.b with .Settings gives
        // a.b.Settings.
        if (parent.charAt(0) == '.') {
            parent = component.getPackageName() + parent;
        }
        return new Intent().setComponent(new ComponentName(component.getPackageName(), parent));
    }
}
