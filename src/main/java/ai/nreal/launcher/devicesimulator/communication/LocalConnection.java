/*
 * Implements the connection as a no-op: receiving returns null, sending discards the message and
 * close does nothing.
 */
package ai.nreal.launcher.devicesimulator.communication;

public class LocalConnection implements IConnection {
    @Override
    public ControlMessage receiveControlMessage() {
        return null;
    }

    @Override
    public void sendDeviceMessage(DeviceMessage msg) {

    }

    @Override
    public void close() {

    }
}
