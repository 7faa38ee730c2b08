/*
 * Wraps a window manager binder interface and uses reflection to register rotation watchers on it
 * for the default display.
 */
package ai.nreal.launcher.devicesimulator.wrappers;

import android.os.IInterface;
import android.util.Log;
import android.view.Display;
import android.view.IRotationWatcher;

import java.lang.reflect.Method;

public final class WindowManager {
    private static final String TAG = WindowManager.class.getSimpleName();

    private final IInterface manager;

    public WindowManager(IInterface manager) {
        this.manager = manager;
    }

    /**
     * The watcher hears of each rotation of the default display.
     */
    public void registerRotationWatcher(IRotationWatcher rotationWatcher) {
        try {
            // The method is looked up on the proxy's runtime class by its exact signature; if it
            // is absent or the call fails, the error is only logged, so the caller keeps running
            // without rotation updates.
            Method watchRotation = manager.getClass().getMethod("watchRotation", IRotationWatcher.class, int.class);
            watchRotation.invoke(manager, rotationWatcher, Display.DEFAULT_DISPLAY);
        } catch (Exception e) {
            Log.e(TAG, "registerRotationWatcher: " + e);
        }
    }
}
