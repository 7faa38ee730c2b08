package ai.nreal.launcher.devicesimulator.devices;

import ai.nreal.launcher.devicesimulator.Options;
import ai.nreal.launcher.devicesimulator.communication.IConnection;
import ai.nreal.launcher.devicesimulator.display.Screen;
import ai.nreal.launcher.devicesimulator.display.ScreenInfo;

import android.app.ActivityThread;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.io.IOException;

/**
 * A simulated device: a connection to whoever drives it, then a screen.
 */
public abstract class Device {
    protected final Options options;
    protected final IConnection connection;
    protected final Screen screen;

    public Device(Options options) throws IOException {
        this.options = options;
        // The connection comes first, so that createScreen can hand it to the screen
        connection = createConnection();
        screen = createScreen();
    }

    protected abstract IConnection createConnection() throws IOException;

    protected abstract Screen createScreen();

    /**
     * The crop (or, when it is null, the default display's bounds) as the default display is
     * rotated now.
     */
    protected ScreenInfo computeScreenInfo(Rect crop) {
        Display display = ActivityThread.currentApplication().getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
        boolean rotated = (display.getRotation() & 1) != 0;
        Rect contentRect;
        if (crop == null) {
            Point size = new Point();
            display.getRealSize(size);
            contentRect = new Rect(0, 0, size.x, size.y);
        } else {
            // the crop is given for the device in its natural orientation
            contentRect = rotated ? Screen.flipRect(crop) : new Rect(crop);
        }
        return new ScreenInfo(contentRect, rotated, options.getName());
    }

    public IConnection getConnection() {
        return connection;
    }

    public Screen getScreen() {
        return screen;
    }

    public void close() {
        screen.close();
        connection.close();
    }
}
