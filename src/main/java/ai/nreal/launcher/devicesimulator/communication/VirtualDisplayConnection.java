package ai.nreal.launcher.devicesimulator.communication;

import java.util.LinkedList;

public class VirtualDisplayConnection implements IConnection {
    private Object locker = new Object();
    private final LinkedList<ControlMessage> msgs = new LinkedList<>();
    boolean isClosed;

    @Override
    public ControlMessage receiveControlMessage() {
        synchronized (locker) {
            try {
                // Blocks until a fed message is queued; messages come out in the order fed.
                // Interruption returns null.
                while (msgs.isEmpty()) {
                    locker.wait();
                }
                return msgs.poll();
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
            msgs.add(msg);
            locker.notify();
        }
    }

    @Override
    public void close() {
        isClosed = true;
    }
}
