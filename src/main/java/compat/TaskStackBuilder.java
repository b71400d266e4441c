/*
 * Builds an ordered list of Intents that forms a made-up back stack, then launches them as one new
 * task. An intent added later sits above the earlier ones. addParentStack puts an activity's chain
 * of parents below the current end of the list. startActivities makes the first intent start a
 * new, cleared task over the home screen, and launches the whole array. If
 * ContextHelper.startActivities returns false, only the top intent is started.
 */
package compat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import content.ContextHelper;

public final class TaskStackBuilder implements Iterable<Intent> {
  private final ArrayList<Intent> intents = new ArrayList<>();
  private final Context context;

  private TaskStackBuilder(Context context) {
    this.context = context;
  }

  public static TaskStackBuilder create(Context context) {
    return new TaskStackBuilder(context);
  }

  public TaskStackBuilder addIntent(Intent nextIntent) {
    intents.add(nextIntent);
    return this;
  }

  public TaskStackBuilder addParentStack(Activity sourceActivity) {
    Intent parent = null;
    // An activity can give its own parent through IntentProvider. If it gives null, the lookup
    // falls back to ParentIntentHelper.
    if (sourceActivity instanceof IntentProvider) {
      parent = ((IntentProvider) sourceActivity).getParentIntent();
    }
    if (parent == null) {
      parent = ParentIntentHelper.getParentIntent(sourceActivity);
    }
    if (parent != null) {
      ComponentName target = parent.getComponent();
      // An intent with no explicit component is resolved through the PackageManager, so that its
      // own parents can be looked up too.
      if (target == null) {
        target = parent.resolveActivity(context.getPackageManager());
      }
      // Ancestors go in first and the parent last, so the parent ends up directly above them.
      addParentStack(target);
      addIntent(parent);
    }
    return this;
  }

  public TaskStackBuilder addParentStack(ComponentName sourceActivityName) {
    // Each ancestor is inserted at this same index, so the one found later goes below the one
    // found earlier. Example: starting from [A], parent P gives [A, P], then grandparent G gives
    // [A, G, P].
    final int insertAt = intents.size(); // position at end
    try {
      Intent parent = ParentIntentHelper.getParentIntent(context, sourceActivityName);
      while (parent != null) {
        intents.add(insertAt, parent);
        parent = ParentIntentHelper.getParentIntent(context, parent.getComponent());
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
      // A component that cannot be found is rethrown as an unchecked exception, and the original
      // exception is kept as its cause.
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  public Iterator<Intent> iterator() {
    return intents.iterator();
  }

  public void startActivities() {
    startActivities(null);
  }

  public void startActivities(Bundle options) {
    if (intents.isEmpty()) {
      throw new IllegalStateException(
          "No intents added to TaskStackBuilder; cannot startActivities");
    }

    Intent[] intents = this.intents.toArray(new Intent[this.intents.size()]);
    // The root intent is copied before flags are added, so the stored intent stays unchanged.
    // NEW_TASK with CLEAR_TASK replaces any existing task, and TASK_ON_HOME returns to the home
    // screen when the task ends.
    intents[0] = new Intent(intents[0]).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

    if (!ContextHelper.startActivities(context, intents, options)) {
      // In the fallback, only the topmost intent starts, in a new task, without the back stack
      // below it.
      Intent topIntent = new Intent(intents[intents.length - 1]);
      topIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(topIntent);
    }
  }

  public interface IntentProvider {
    Intent getParentIntent();
  }
}
