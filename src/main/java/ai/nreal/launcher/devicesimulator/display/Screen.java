/*
 * Base for a display surface that follows device rotation. The constructor registers a
 * window-manager rotation watcher and then calls the subclass's open(), so open() runs before any
 * subclass constructor body or field initializer. Each rotation callback holds the Screen monitor
 * while it swaps in a rotated ScreenInfo, notifies the optional listener and then calls the
 * subclass hook.
 */
package ai.nreal.launcher.devicesimulator.display;

import ai.nreal.launcher.devicesimulator.common.Point;
import ai.nreal.launcher.devicesimulator.common.Position;
import ai.nreal.launcher.devicesimulator.wrappers.ServiceManager;

import android.graphics.Rect;
import android.os.RemoteException;
import android.view.IRotationWatcher;

public abstract class Screen {
    public  interface RotationListener {
        void onRotationChanged(int rotation);
    }

    protected final ServiceManager serviceManager = new ServiceManager();
    protected ScreenInfo screenInfo;
    protected RotationListener rotationListener;

    public Screen(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
        // The watcher is registered before open(), so a rotation reported early can reach
        // rotateScreen before open() has returned.
        registerRotationWatcher(new IRotationWatcher.Stub() {
            @Override
            public void onRotationChanged(int rotation) throws RemoteException {
                synchronized (Screen.this) {
                    rotateScreen(rotation);
                }
            }
        });

        open();
    }

    protected abstract void open();

    public abstract void close();

    public abstract Point getPhysicalPoint(Position position);

    public ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    private void rotateScreen(int rotation) {
        // screenInfo is replaced, not mutated, and withRotation hands back the same object when
        // the orientation parity is unchanged.
        screenInfo = screenInfo.withRotation(rotation);
        if (rotationListener != null) {
            rotationListener.onRotationChanged(rotation);
        }

        // notifies the screen has been rotated
        onScreenRotated(rotation);
    }

    protected abstract void onScreenRotated(int rotation);


    /**
     * Swaps the x and y axes: a rect with left 0, top 0, right 1080, bottom 1920 becomes left 0,
     * top 0, right 1920, bottom 1080.
     */
    public static Rect flipRect(Rect crop) {
        return new Rect(crop.top, crop.left, crop.bottom, crop.right);
    }

    private void registerRotationWatcher(IRotationWatcher rotationWatcher) {
        serviceManager.getWindowManager().registerRotationWatcher(rotationWatcher);
    }

    /**
     * Synchronized on the same monitor as the rotation callback, so a listener swap never
     * interleaves with a notification.
     */
    public synchronized void setRotationListener(RotationListener rotationListener) {
        this.rotationListener = rotationListener;
    }
}
