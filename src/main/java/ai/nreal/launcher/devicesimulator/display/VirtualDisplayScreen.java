/*
 * Screen backed by a named virtual display from the shared VirtualDisplayManager. open() creates
 * the display from the default display's metrics, and close() closes it by id. If the manager has
 * no instance yet, open() only logs, and the screen stays without a display, which close() then
 * skips.
 */
package ai.nreal.launcher.devicesimulator.display;

import ai.nreal.launcher.devicesimulator.common.Point;
import ai.nreal.launcher.devicesimulator.common.Position;
import ai.nreal.launcher.display.VirtualDisplayContext;
import ai.nreal.launcher.display.VirtualDisplayManager;

import android.util.Log;

public class VirtualDisplayScreen extends Screen {

    private final String TAG = "VirtualDisplayScreen";
    // set by open(), which runs from the super constructor
    VirtualDisplayContext virtualDisplay;

    /**
     * virtualDisplay must keep having no field initializer, because an initializer would run after
     * super() returns and overwrite what open() stored.
     */
    public VirtualDisplayScreen(ScreenInfo screenInfo) {
        super(screenInfo);
    }

    @Override
    protected void open() {
        if (VirtualDisplayManager.getInstance() == null) {
            Log.e(TAG, "VirtualDisplayManager is not initialized.");
            return;
        }
        // Passing true makes the zero width, height and dpi be replaced by the default display's
        // metrics; a name already in use makes this return null.
        virtualDisplay = VirtualDisplayManager.getInstance().createVirtualDisplay(screenInfo.getName(), true,0,0,0);
    }

    @Override
    public void close() {
        if (virtualDisplay != null) {
            VirtualDisplayManager.getInstance().closeVirtualDisplay(virtualDisplay.getDisplayId());
            // Cleared so a second close() does nothing.
            virtualDisplay = null;
        }
    }

    @Override
    public Point getPhysicalPoint(Position position) {
        return null;
    }

    @Override
    protected void onScreenRotated(int rotation) {

    }
}
