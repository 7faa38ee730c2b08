package ai.nreal.launcher.devicesimulator.communication;

/**
 * A message from the client to the device: its type and its payload.
 */
public final class ControlMessage {
    private final int type;
    private final byte[] payload;

    public ControlMessage(int type, byte[] payload) {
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
