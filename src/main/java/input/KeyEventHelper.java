package input;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

/**
 * Sends a window's keys: first the view tree's refusal, then the component's default dispatch.
 */
public final class KeyEventHelper {

    /**
     * A component (an activity) that exposes its default key dispatch, so that dispatch can run it
     * without re-entering the component's own override.
     */
    public interface SuperDispatcher {
        boolean superDispatchKeyEvent(KeyEvent event);
    }

    private KeyEventHelper() {
    }

    /**
     * Offers the key to the view tree before the component's dispatch; true when it is taken. The
     * window itself hands keys to the tree's unhandled-key listeners
     * (View.addOnUnhandledKeyEventListener), so nothing is left to take here.
     */
    public static boolean preDispatch(View root, KeyEvent event) {
        return false;
    }

    /**
     * Runs the component's default dispatch of the key (the view tree of root, then the
     * callback's own key handlers); false when there is no component to take it.
     */
    public static boolean dispatch(SuperDispatcher component, View root, Window.Callback callback, KeyEvent event) {
        if (component == null) {
            return false;
        }
        return component.superDispatchKeyEvent(event);
    }
}
