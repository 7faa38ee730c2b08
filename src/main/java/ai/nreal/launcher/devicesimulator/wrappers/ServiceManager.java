/*
 * Looks up system binders by name through the hidden android.os.ServiceManager.getService, which
 * the constructor finds once by reflection, and turns each binder into its AIDL interface through
 * the matching Stub.asInterface. getWindowManager wraps the window service in a WindowManager on
 * its first call and returns that same wrapper afterwards.
 */
package ai.nreal.launcher.devicesimulator.wrappers;

import android.annotation.SuppressLint;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;

/**
 * Reaches the system's services through the hidden android.os.ServiceManager.
 */
@SuppressLint("PrivateApi,DiscouragedPrivateApi")
public final class ServiceManager {
    private final Method getServiceMethod;
    private WindowManager windowManager;

    public ServiceManager() {
        try {
            getServiceMethod = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
        } catch (Exception e) {
            // Any reflection failure, here or in getService, surfaces as an AssertionError rather
            // than a checked exception.
            throw new AssertionError(e);
        }
    }

    private IInterface getService(String service, String type) {
        try {
            IBinder binder = (IBinder) getServiceMethod.invoke(null, service);
            Method asInterfaceMethod = Class.forName(type + "$Stub").getMethod("asInterface", IBinder.class);
            return (IInterface) asInterfaceMethod.invoke(null, binder);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = new WindowManager(getService("window", "android.view.IWindowManager"));
        }
        return windowManager;
    }
}
