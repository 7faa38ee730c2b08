/*
 * Process-wide registry of VirtualDisplayContext objects indexed by both name and display id.
 * getInstance() creates the single instance lazily, but only once a context has been supplied
 * through initContext or the Application constructor; otherwise it returns null.
 * createVirtualDisplay rejects duplicate names and registers each new context in both maps, and
 * the close methods unregister and release one context. update() refreshes every registered
 * context's texture, and release() tears everything down and resets the static state.
 */
package ai.nreal.launcher.display;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class VirtualDisplayManager {

    /**
     * Static, so every instance shares it, and it is passed to each VirtualDisplayContext when
     * that context is created.
     */
    private static Context context = null;
    final private String TAG = "VirtualDisplayManager";
    private static VirtualDisplayManager instance = null;

    /**
     * Guards map changes and the iteration in update() and release(); the lookup methods read the
     * Hashtables without it.
     */
    private Object virtualDisplayOperationLock = new Object();
    private Hashtable<String, VirtualDisplayContext> virtualDisplayIndexedByName = new Hashtable<>();

    private Hashtable<Integer, VirtualDisplayContext> virtualDisplayIndexedById = new Hashtable<>();

    /**
     * Only stores the application as the shared context; getInstance() does not return this object
     * but builds its own.
     */
    public VirtualDisplayManager(Application application){
        context =application;
    }
    private VirtualDisplayManager() {

    }

    public static void initContext(Context context) {
        VirtualDisplayManager.context = context;
    }

    public static VirtualDisplayManager getInstance() {
        if (instance != null) {
            return instance;
        } else if (context != null) {
            instance = new VirtualDisplayManager();
            return instance;
        }
        return null;
    }

    public VirtualDisplayContext getVirtualDisplayByName(String virtualDisplayName) {
        return virtualDisplayIndexedByName.get(virtualDisplayName);
    }

    public VirtualDisplayContext getVirtualDisplayById(int virtualDisplayId) {
        return virtualDisplayIndexedById.get(virtualDisplayId);
    }

    public boolean hasVirtualDisplay(String virtualDisplayName) {
        return virtualDisplayIndexedByName.containsKey(virtualDisplayName);
    }

    public boolean hasVirtualDisplay(int virtualDisplayId) {
        return virtualDisplayIndexedById.containsKey(virtualDisplayId);
    }

    private void addVirtualDisplay(VirtualDisplayContext virtualDisplay) {
        synchronized (virtualDisplayOperationLock) {
            // The id is read from the newly created display and stays the same across resizes,
            // because the same VirtualDisplay is reused.
            virtualDisplayIndexedById.put(virtualDisplay.getDisplayId(), virtualDisplay);
            virtualDisplayIndexedByName.put(virtualDisplay.getName(), virtualDisplay);
        }
    }

    private void removeVirtualDisplay(VirtualDisplayContext virtualDisplay) {
        synchronized (virtualDisplayOperationLock) {
            virtualDisplayIndexedById.remove(virtualDisplay.getDisplayId());
            virtualDisplayIndexedByName.remove(virtualDisplay.getName());
        }
    }

    public VirtualDisplayContext createVirtualDisplay(String name, boolean useDefaultDisplayMetrics,
                                                      int width, int height, int dpi) {
        // A duplicate name yields null and leaves the existing display untouched.
        if (hasVirtualDisplay(name)) {
            Log.e(TAG, "name exists.");
            return null;
        }

        Log.e(TAG, "createVirtualDisplay: " + useDefaultDisplayMetrics + ":" + width+ ":"+height+":"+dpi );

        // Building the context creates the system virtual display immediately.
        VirtualDisplayContext vdContext = new VirtualDisplayContext(
                context, name, useDefaultDisplayMetrics, width, height, dpi);

        addVirtualDisplay(vdContext);

        return vdContext;
    }

    public void closeVirtualDisplay(String virtualDisplayName) {
        // Unknown names, like unknown ids in the overload below, are ignored.
        if (hasVirtualDisplay(virtualDisplayName)) {
            VirtualDisplayContext vdContext = getVirtualDisplayByName(virtualDisplayName);
            closeVirtualDisplay(vdContext);
        }
    }

    public void closeVirtualDisplay(int virtualDisplayId) {
        if (hasVirtualDisplay(virtualDisplayId)) {
            VirtualDisplayContext vdContext = getVirtualDisplayById(virtualDisplayId);
            closeVirtualDisplay(vdContext);
        }
    }

    private void closeVirtualDisplay(VirtualDisplayContext vdContext) {
        // Removed from both maps before release, so update() no longer reaches the context once it
        // is released.
        removeVirtualDisplay(vdContext);
        vdContext.release();
    }

    public void update() {
        synchronized (virtualDisplayOperationLock) {
            // Each context copies a frame only if getTexture() was called on it and a new frame
            // has arrived.
            for (VirtualDisplayContext vdContext : virtualDisplayIndexedById.values()) {
                vdContext.update();
            }
        }
    }

    /**
     * Afterwards both maps are null, so this instance must not be used again. getInstance() makes
     * a new one once a context is set again.
     */
    public void release() {
        synchronized (virtualDisplayOperationLock) {
            // Contexts are released, but the maps are not emptied before they are set to null.
            for (VirtualDisplayContext vdContext: virtualDisplayIndexedById.values()) {
                vdContext.release();
            }
        }
        context = null;
        instance = null;
        virtualDisplayIndexedById = null;
        virtualDisplayIndexedByName = null;
        // Native cached resources are cleared last, after each context's release has deleted its
        // texture.
        Graphics.clearCachedResources();
    }

}
