package ai.nreal.launcher.devicesimulator.communication;

/**
 * A message from the device to the client: its type and its payload.
 */
public final class DeviceMessage {
    private final int type;
    private final byte[] payload;

    public DeviceMessage(int type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }
}
