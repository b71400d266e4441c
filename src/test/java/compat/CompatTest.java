/*
 * Checks helpers of the compat package under Robolectric. The first test covers BaseActivity's
 * lifecycle reporting and key dispatch, driving an ActivityController one step at a time. The
 * second builds a parent chain with TaskStackBuilder from activity entries registered by hand in
 * ShadowPackageManager, then tries ActivityHelper's result start and finishAffinity. Screen's
 * parent is List and List's parent is Home, so the built stack runs Home, List, Screen.
 */
package compat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.lifecycle.Lifecycle.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CompatTest {
    private static final String PKG = "com.prinenex.recoder";

    /** A screen on BaseActivity that records the keys reaching its own handler. */
    public static class Screen extends BaseActivity {
        /**
         * Holds the key code of the last key that onKeyDown received; zero until a key arrives.
         */
        int lastKey;

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            this.lastKey = keyCode;
            // Returning true marks the key as handled, and dispatchKeyEvent then reports true.
            return true;
        }
    }

    @Test
    public void baseActivityReportsItsLifecycleAndSendsKeys() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        Screen screen = controller.get();
        // Before create the lifecycle is still INITIALIZED, and each controller step below moves
        // it on.
        assertEquals(State.INITIALIZED, screen.getLifecycle().getCurrentState());
        controller.create();
        assertEquals(State.CREATED, screen.getLifecycle().getCurrentState());
        controller.start().resume();
        assertEquals(State.RESUMED, screen.getLifecycle().getCurrentState());
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(KeyEvent.KEYCODE_A, screen.lastKey);
        controller.pause();
        assertEquals(State.STARTED, screen.getLifecycle().getCurrentState());
        controller.saveInstanceState(new Bundle());
        // Saving state already lowers the reported state to CREATED, ahead of stop.
        assertEquals(State.CREATED, screen.getLifecycle().getCurrentState());
        controller.stop().destroy();
        assertEquals(State.DESTROYED, screen.getLifecycle().getCurrentState());
    }

    @Test
    public void taskStackBuilderStartsTheManifestParentsOfAnActivity() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addOrUpdateActivity(activity(PKG + ".Home", null));
        ActivityInfo list = activity(PKG + ".List", null);
        list.metaData = new Bundle();
        // A name starting with a dot is relative to PKG, so this parent resolves to PKG + ".Home".
        list.metaData.putString("android.support.PARENT_ACTIVITY", ".Home");
        pm.addOrUpdateActivity(list);
        // Screen names its parent through parentActivityName, while List names its parent through
        // the meta-data, so both ways of naming a parent are exercised.
        pm.addOrUpdateActivity(activity(Screen.class.getName(), PKG + ".List"));
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        // addParentStack puts Home, then List, ahead of the Screen intent added after it.
        TaskStackBuilder.create(screen).addParentStack(screen).addIntent(new Intent(screen, Screen.class)).startActivities();
        // Robolectric hands back the started intents from the last (the top) to the first (the root).
        assertEquals(Screen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PKG + ".List", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent root = shadowOf(app).getNextStartedActivity();
        assertEquals(PKG + ".Home", root.getComponent().getClassName());
        // The root intent carries FLAG_ACTIVITY_CLEAR_TASK, so starting the stack replaces the
        // task that was there.
        assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // A component the package manager does not know makes addParentStack throw
        // IllegalArgumentException, and starting an empty stack throws IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> TaskStackBuilder.create(app).addParentStack(new ComponentName(PKG, PKG + ".Missing")));
        assertThrows(IllegalStateException.class, () -> TaskStackBuilder.create(app).startActivities());
        // A stack with a parent that names no activity falls back to its top alone.
        shadowOf(app).checkActivities(true);
        TaskStackBuilder.create(app).addIntent(new Intent().setClassName(PKG, PKG + ".Gone")).addIntent(new Intent(app, Screen.class)).startActivities();
        assertEquals(Screen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Null here shows that .Gone was never recorded as started.
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityHelper.startActivityForResult(screen, new Intent(screen, Screen.class), 7, null);
        // The request code reaches the for-result record unchanged.
        assertEquals(7, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        ActivityHelper.finishAffinity(screen);
        assertTrue(screen.isFinishing());
    }

    /**
     * Builds a bare ActivityInfo in PKG; parent is null for an activity without one.
     */
    private static ActivityInfo activity(String name, String parent) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = PKG;
        info.name = name;
        info.parentActivityName = parent;
        return info;
    }
}
