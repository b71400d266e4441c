// Stand-in for the lifecycle-runtime AAR's hook (androidx.lifecycle e_2.e) that makes an activity
// report its lifecycle: after e(activity), each step of the activity moves the LifecycleRegistry
// that it owns. Uses the activity's own lifecycle callbacks (API 29 and up).
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class e_2 implements Application.ActivityLifecycleCallbacks {

    private e_2() {
    }

    public static void e(Activity activity) {
        activity.registerActivityLifecycleCallbacks(new e_2());
    }

    private static void move(Activity activity, Lifecycle.State state) {
        if (activity instanceof LifecycleOwner && ((LifecycleOwner) activity).getLifecycle() instanceof LifecycleRegistry) {
            ((LifecycleRegistry) ((LifecycleOwner) activity).getLifecycle()).e(state);
        }
    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        move(activity, Lifecycle.State.CREATED);
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        move(activity, Lifecycle.State.STARTED);
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        move(activity, Lifecycle.State.RESUMED);
    }

    @Override
    public void onActivityPrePaused(Activity activity) {
        move(activity, Lifecycle.State.STARTED);
    }

    @Override
    public void onActivityPreStopped(Activity activity) {
        move(activity, Lifecycle.State.CREATED);
    }

    @Override
    public void onActivityPreDestroyed(Activity activity) {
        move(activity, Lifecycle.State.DESTROYED);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    public void onActivityStarted(Activity activity) {}
    public void onActivityResumed(Activity activity) {}
    public void onActivityPaused(Activity activity) {}
    public void onActivityStopped(Activity activity) {}
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    public void onActivityDestroyed(Activity activity) {}
}
