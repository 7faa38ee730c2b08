/*
 * Links the device to a desktop client over loopback TCP using two sockets. open sets up the video
 * socket first and the control socket second, in both connection modes, so the client must follow
 * the same order. It then sends a header on the video socket with the model name and the size.
 * Control messages in both directions use the same framing: one type byte, a 4-byte big-endian
 * payload length, then the payload.
 */
package ai.nreal.launcher.devicesimulator.communication;

import ai.nreal.launcher.devicesimulator.common.Size;

import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The link to a desktop client over loopback TCP, on the port of the system property
 * "devicesimulator.port": a video socket, which opens with the device's name and size, and a
 * control socket for messages both ways.
 */
public final class DesktopConnection implements IConnection {
    private static final String TAG = "DesktopConnection";
    /**
     * Used when the devicesimulator.port system property is missing or not a number.
     */
    private static final int DEFAULT_PORT = 27183;

    private final Socket videoSocket;
    private final Socket controlSocket;
    private final DataInputStream controlInput;
    private final DataOutputStream controlOutput;

    private DesktopConnection(Socket videoSocket, Socket controlSocket) throws IOException {
        this.videoSocket = videoSocket;
        this.controlSocket = controlSocket;
        controlInput = new DataInputStream(controlSocket.getInputStream());
        controlOutput = new DataOutputStream(controlSocket.getOutputStream());
    }

    /**
     * With tunnelForward the device listens and accepts the client's video, then control socket;
     * otherwise it connects both to the client.
     */
    public static DesktopConnection open(Size size, boolean tunnelForward) throws IOException {
        int port = Integer.getInteger("devicesimulator.port", DEFAULT_PORT);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DesktopConnection connection;
        if (tunnelForward) {
            // The backlog of 2 holds both client connections. try-with-resources closes the
            // listening socket once both are accepted, and the accepted sockets stay open.
            try (ServerSocket server = new ServerSocket(port, 2, loopback)) {
                // The first socket accepted is taken as video and the second as control.
                Socket video = server.accept();
                connection = new DesktopConnection(video, server.accept());
            }
        } else {
            // Connects in the same order as the accepting path, video first.
            Socket video = new Socket(loopback, port);
            connection = new DesktopConnection(video, new Socket(loopback, port));
        }
        // The header is writeUTF's 2-byte length and modified UTF-8 name, then width and height as
        // 4-byte big-endian ints. For a 1080 by 2340 size, the 8 bytes after the name hold 1080
        // and then 2340. info is flushed but not closed, because closing it would close the
        // socket's stream.
        DataOutputStream info = new DataOutputStream(connection.getVideoStream());
        info.writeUTF(Build.MODEL);
        info.writeInt(size.getWidth());
        info.writeInt(size.getHeight());
        info.flush();
        return connection;
    }

    public OutputStream getVideoStream() throws IOException {
        return videoSocket.getOutputStream();
    }

    /**
     * Returns null once the client is gone.
     */
    @Override
    public ControlMessage receiveControlMessage() {
        try {
            // Reads the type as 0 to 255, then a big-endian length, then exactly that many payload
            // bytes. readFully blocks until all of them arrive.
            int type = controlInput.readUnsignedByte();
            byte[] payload = new byte[controlInput.readInt()];
            controlInput.readFully(payload);
            return new ControlMessage(type, payload);
        } catch (IOException e) {
            // End of stream and socket errors both end up here, so null is returned for either.
            return null;
        }
    }

    @Override
    public void sendDeviceMessage(DeviceMessage msg) {
        try {
            // writeByte keeps only the low 8 bits of the type.
            controlOutput.writeByte(msg.getType());
            controlOutput.writeInt(msg.getPayload().length);
            controlOutput.write(msg.getPayload());
            controlOutput.flush();
        } catch (IOException e) {
            // A failed send is logged and the message is lost; no exception reaches the caller.
            Log.e(TAG, "sendDeviceMessage: " + e);
        }
    }

    @Override
    public void close() {
        try {
            videoSocket.close();
            controlSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
    }
}
