/*
 * Declares receiving control messages, sending device messages and closing.
 */
package ai.nreal.launcher.devicesimulator.communication;

public interface IConnection {
    ControlMessage receiveControlMessage();

    void sendDeviceMessage(DeviceMessage msg);

    void close();
}
