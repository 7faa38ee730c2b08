/*
 * Calls a forwardEvent(InputEvent) method on an object of unknown type through reflection, logging
 * each event. The method is looked up once in the constructor, only among methods declared by the
 * object's own class and not inherited ones, and every call reuses it.
 */
package ai.nreal.launcher.devicesimulator.wrappers;

import android.util.Log;
import android.view.InputEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InputForwarder {
    private static final String TAG = InputForwarder.class.getSimpleName();
    private Object forwarder;
    private Method methodForwardEvent;

    public InputForwarder(Object forwarder) {
        this.forwarder = forwarder;
        try {
            methodForwardEvent = forwarder.getClass().getDeclaredMethod("forwardEvent", InputEvent.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public boolean forwardEvent(InputEvent event) {
        try {
            Log.i(TAG, "forwardEvent: " + event);
            // The boxed Boolean result is unboxed; reflective access or invocation failures are
            // printed and reported as false.
            return (boolean) methodForwardEvent.invoke(forwarder, event);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return false;

    }
}
