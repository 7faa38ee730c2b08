/*
 * Holds an input-manager binder interface and resolves its public createInputForwarder(int) method
 * by reflection on construction. If no such method exists, it prints the stack trace and leaves
 * the field null. The three mode constants are plain int values 0, 1 and 2 for callers of
 * injectInputEvent.
 */
package ai.nreal.launcher.devicesimulator.wrappers;

import android.annotation.SuppressLint;
import android.os.IInterface;
import android.util.Log;
import android.view.InputEvent;

import java.lang.reflect.Method;

@SuppressLint("PrivateApi,DiscouragedPrivateApi")
public final class InputManager {
    public static final int INJECT_INPUT_EVENT_MODE_ASYNC = 0;
    public static final int INJECT_INPUT_EVENT_MODE_WAIT_FOR_RESULT = 1;
    public static final int INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH = 2;

    private static final String TAG = InputManager.class.getSimpleName();

    private final IInterface manager;
    Method createInputForwarder;

    public InputManager(IInterface manager) {
        this.manager = manager;

        Log.i(TAG, "InputManager: " + manager);

        try {
            // getMethod searches public methods including inherited ones, unlike the
            // getDeclaredMethod lookup in InputForwarder.
            createInputForwarder = manager.getClass().getMethod("createInputForwarder", int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public boolean injectInputEvent(InputEvent inputEvent, int mode) {
        return false;
    }
}
