/*
 * Static helpers that pass each call straight to the given Activity. startActivityForResult
 * forwards the options Bundle without change.
 */
package compat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import content.ContextHelper;

public abstract class ActivityHelper extends ContextHelper {

  public interface Launcher {
  }

  public static Launcher getLauncher() {
    return null;
  }

  public static void finishAffinity(Activity activity) {
    activity.finishAffinity();
  }

  public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
    activity.startActivityForResult(intent, requestCode, options);
  }
}
