package ai.nreal.launcher.devicesimulator.communication;

public class VirtualDisplayConnection implements IConnection {
    private Object locker = new Object();
    private ControlMessage msg;
    boolean isClosed;

    @Override
    public ControlMessage receiveControlMessage() {
        synchronized (locker) {
            try {
                // Blocks until the next feed. A message fed while nobody waits is not queued.
                // Interruption returns null.
                locker.wait();
                return msg;
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public void sendDeviceMessage(DeviceMessage msg) {

    }

    public void feed(ControlMessage msg) {
        // Once closed, fed messages are dropped. Closing does not wake a receiver that is already
        // waiting.
        if (isClosed) {
            return;
        }
        // notify requires holding the monitor
        synchronized (locker) {
            this.msg = msg;
            locker.notify();
        }
    }

    @Override
    public void close() {
        isClosed = true;
    }
}
