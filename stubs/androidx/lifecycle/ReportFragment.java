// Stand-in for the lifecycle-runtime AAR's ReportFragment.injectIfNeededIn, which makes an
// activity report its lifecycle: after injectIfNeededIn(activity), each step of the activity moves
// the LifecycleRegistry that it owns. Uses the activity's own lifecycle callbacks (API 29 and up).
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ReportFragment implements Application.ActivityLifecycleCallbacks {

    private ReportFragment() {
    }

    public static void injectIfNeededIn(Activity activity) {
        // Registers activity callbacks only and adds no fragment. The library also adds a fragment
        // to the activity that reports the steps below API 29, while
        // Activity.registerActivityLifecycleCallbacks exists only from API 29.
        activity.registerActivityLifecycleCallbacks(new ReportFragment());
    }

    private static void move(Activity activity, Lifecycle.State state) {
        if (activity instanceof LifecycleOwner && ((LifecycleOwner) activity).getLifecycle() instanceof LifecycleRegistry) {
            ((LifecycleRegistry) ((LifecycleOwner) activity).getLifecycle()).setCurrentState(state);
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
