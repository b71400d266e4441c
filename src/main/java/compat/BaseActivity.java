/*
 * A base Activity that sends key events through KeyEventHelper and exposes an AndroidX lifecycle.
 * Both key and shortcut events first go to KeyEventHelper.preDispatch with the window's decor
 * view, and stop there if it consumes them. Other key events go to KeyEventHelper.dispatch, which
 * can fall back to superDispatchKeyEvent. Shortcuts go straight to the superclass.
 */
package compat;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import collection.CompactMap;
import input.KeyEventHelper;

public abstract class BaseActivity extends Activity implements KeyEventHelper.SuperDispatcher, LifecycleOwner {
    private CompactMap store = new CompactMap();
    private LifecycleRegistry lifecycleRegistry;

    public BaseActivity() {
        this.lifecycleRegistry = new LifecycleRegistry(this);
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        // This reaches Activity's own dispatch. Calling dispatchKeyEvent here would enter the
        // override below again.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        if (decor != null && KeyEventHelper.preDispatch(decor, event)) {
            return true;
        }

        return KeyEventHelper.dispatch(this, decor, this, event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        if (decor != null && KeyEventHelper.preDispatch(decor, event)) {
            return true;
        }

        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches the AndroidX ReportFragment, which sends this activity's lifecycle events into
        // the registry returned by getLifecycle.
        androidx.lifecycle.ReportFragment.injectIfNeededIn(this);
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Moves the lifecycle back to CREATED before state is saved, so observers no longer treat
        // the activity as started.
        this.lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }
}
