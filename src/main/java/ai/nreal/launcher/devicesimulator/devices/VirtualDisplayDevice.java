/*
 * Pairs a virtual-display connection with a screen backed by a named virtual display, with no
 * video encoding or size capping. createScreen only wraps the ScreenInfo computed from the crop,
 * and the VirtualDisplayScreen constructor opens the display itself.
 */
package ai.nreal.launcher.devicesimulator.devices;

import ai.nreal.launcher.devicesimulator.Options;
import ai.nreal.launcher.devicesimulator.communication.IConnection;
import ai.nreal.launcher.devicesimulator.communication.VirtualDisplayConnection;
import ai.nreal.launcher.devicesimulator.display.Screen;
import ai.nreal.launcher.devicesimulator.display.ScreenInfo;
import ai.nreal.launcher.devicesimulator.display.VirtualDisplayScreen;

import java.io.IOException;

public class VirtualDisplayDevice extends Device {
    public VirtualDisplayDevice(Options options) throws IOException {
        super(options);
    }

    @Override
    protected IConnection createConnection() throws IOException {
        return new VirtualDisplayConnection();
    }

    @Override
    protected Screen createScreen() {
        ScreenInfo screenInfo  = computeScreenInfo(options.getCrop());
        return new VirtualDisplayScreen(screenInfo);
    }
}
