/*
 * Runs a virtual-display device and a streamed device against Robolectric system services, then
 * forwards a key event. watchRotations must replace the window service before any device looks it
 * up, so it runs first; it records every rotation watcher, and the test later fires them by hand.
 * The control receiver thread blocks on the connection, and awaitWaiting orders the test's feeds
 * against its prints. For streaming, the encoder is registered and DesktopClient started before
 * the StreamingDevice exists; the client keeps retrying until the device listens, then reads the
 * meta and packets that the drawn frames produce.
 */
package examples;

import static examples.LauncherExample.drawFrame;

import ai.nreal.launcher.devicesimulator.Options;
import ai.nreal.launcher.devicesimulator.communication.ControlMessage;
import ai.nreal.launcher.devicesimulator.communication.VirtualDisplayConnection;
import ai.nreal.launcher.devicesimulator.devices.StreamingDevice;
import ai.nreal.launcher.devicesimulator.devices.VirtualDisplayDevice;
import ai.nreal.launcher.devicesimulator.wrappers.InputForwarder;
import ai.nreal.launcher.display.VirtualDisplayManager;

import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaFormat;
import android.os.ServiceManager;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.InputEvent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.EncoderSurface;

/**
 * The Unity launcher's and the system's part of the device simulator: a device on a virtual
 * display that gets a control message and is rotated, a device streamed to a desktop client, and
 * an input event forwarded.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSimulatorExample {

    /** The system's window manager keeps the rotation watchers registered with it, here. */
    public static List<IRotationWatcher> watchRotations() {
        List<IRotationWatcher> watchers = Collections.synchronizedList(new ArrayList<>());
        IWindowManager system = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        // A dynamic proxy stands in for the window manager: watchRotation is intercepted and
        // returns 0, and every other call goes to the real service.
        IWindowManager watching = (IWindowManager) Proxy.newProxyInstance(IWindowManager.class.getClassLoader(),
                new Class<?>[] {IWindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("watchRotation")) {
                        watchers.add((IRotationWatcher) args[0]);
                        return 0;
                    }
                    try {
                        return method.invoke(system, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so callers get the exception the service
                        // itself threw.
                        throw e.getCause();
                    }
                });
        // Registers the proxy as the "window" binder, so only lookups made after this call see it.
        ShadowServiceManager.addBinderService("window", IWindowManager.class, watching);
        return watchers;
    }

    /** The phone's AVC encoder: it passes each frame on as one packet. */
    public static void addEncoder() {
        // The codec lambda copies each input buffer unchanged to the output, so a frame's bytes
        // come out as one packet.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
    }

    /** A desktop client on loopback: it reads the device's meta, then packets, each after its meta. */
    public static class DesktopClient extends Thread {
        public String name;
        public int width;
        public int height;
        /**
         * Synchronized because the client thread adds packets while the test thread reads the size
         * in await.
         */
        public final List<String> packets = Collections.synchronizedList(new ArrayList<>());

        public DesktopClient() {
            // Daemon, so a client still blocked on its socket does not keep the JVM alive; it
            // starts right in the constructor.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // The port comes from the devicesimulator.port system property, defaulting to 27183.
            int port = Integer.getInteger("devicesimulator.port", 27183);
            // Opens the video socket first and the control socket second, each retrying until
            // accepted; only the video socket is read.
            try (Socket video = connect(port); Socket control = connect(port)) {
                DataInputStream in = new DataInputStream(video.getInputStream());
                // The meta is a modified-UTF-8 name followed by two ints, width then height.
                name = in.readUTF();
                width = in.readInt();
                height = in.readInt();
                System.out.println("client: device " + name + " " + width + "x" + height);
                while (true) {
                    // Each packet is a long presentation time in microseconds, an int length, then
                    // that many bytes; the loop ends only by exception, when the stream closes
                    // with EOF.
                    long pts = in.readLong();
                    byte[] packet = new byte[in.readInt()];
                    in.readFully(packet);
                    String read = packet.length + " bytes at " + pts + " us";
                    System.out.println("client: packet of " + read);
                    packets.add(read);
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("client: closed");
            }
        }

        private static Socket connect(int port) throws InterruptedException {
            while (true) {
                try {
                    // Retries every 20 ms until the device listens; nothing but an interrupt stops
                    // it.
                    return new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (IOException e) {
                    Thread.sleep(20);
                }
            }
        }

        public void await(int packetCount) throws InterruptedException {
            // Waits at most 250 × 20 ms = 5 s, then returns silently even if fewer packets
            // arrived.
            for (int i = 0; i < 250 && packets.size() < packetCount; i++) {
                Thread.sleep(20);
            }
        }
    }

    /** The system's input forwarder of a display. */
    public static class Forwarder {
        public final List<InputEvent> events = new ArrayList<>();

        public boolean forwardEvent(InputEvent event) {
            System.out.println("forwarder: " + event);
            // ArrayList.add always returns true, so every event counts as forwarded.
            return events.add(event);
        }
    }

    /** The size of the display of that name, as the system shows it. */
    public static android.graphics.Point displaySize(String name) {
        android.graphics.Point size = new android.graphics.Point();
        // If no display has the name, the point stays (0, 0); if several match, the last one wins.
        for (Display display : RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplays()) {
            if (name.equals(display.getName())) {
                display.getRealSize(size);
            }
        }
        return size;
    }

    /** Waits until the thread waits, as a receiver does for the next control message. */
    public static void awaitWaiting(Thread thread) throws InterruptedException {
        // Polls every 10 ms; WAITING means the receiver is blocked waiting for its next message.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        List<IRotationWatcher> watchers = watchRotations();
        // The manager needs the context before VirtualDisplayDevice is constructed.
        VirtualDisplayManager.initContext(RuntimeEnvironment.getApplication());
        Options options = new Options();
        options.setName("simulator");
        VirtualDisplayDevice device = new VirtualDisplayDevice(options);
        System.out.println("virtual display: " + VirtualDisplayManager.getInstance().hasVirtualDisplay("simulator")
                + ", screen " + device.getScreen().getScreenInfo().getContentRect());
        VirtualDisplayConnection connection = (VirtualDisplayConnection) device.getConnection();
        Thread receiver = new Thread(() -> {
            // The loop ends when receiveControlMessage returns null.
            for (ControlMessage msg; (msg = connection.receiveControlMessage()) != null; ) {
                System.out.println("receiver: control message " + msg.getType() + " " + new String(msg.getPayload()));
            }
        });
        receiver.start();
        // Feeds only once the receiver is blocked, then waits for it to block again, so its print
        // comes before the rotation output.
        awaitWaiting(receiver);
        connection.feed(new ControlMessage(2, "tap 100 200".getBytes()));
        awaitWaiting(receiver);
        device.getScreen().setRotationListener(rotation -> System.out.println("rotated to " + rotation));
        for (IRotationWatcher watcher : watchers) {
            // 1 is Surface.ROTATION_90; each watcher the device registered through the proxy is
            // told directly.
            watcher.onRotationChanged(1);
        }
        System.out.println("screen " + device.getScreen().getScreenInfo().getContentRect());
        device.close();
        // The interrupt reaches the receiver if it is still blocked after close.
        receiver.interrupt();
        System.out.println("virtual display after close: " + VirtualDisplayManager.getInstance().hasVirtualDisplay("simulator"));

        // Must precede the StreamingDevice, which needs an AVC encoder to exist.
        addEncoder();
        DesktopClient client = new DesktopClient();
        Options streamed = new Options();
        streamed.setName("streamed");
        // The crop is larger than maxSize on both sides, so the size printed next reflects how the
        // device combines the two.
        streamed.setCrop(new Rect(0, 0, 1085, 1925));
        streamed.setMaxSize(1024);
        StreamingDevice streaming = new StreamingDevice(streamed);
        System.out.println("streamed display: " + displaySize("streamed"));
        // Two frames are drawn on the encoder's latest input surface; await(2) gives the client up
        // to 5 s to read both packets before close.
        drawFrame(EncoderSurface.latest);
        drawFrame(EncoderSurface.latest);
        client.await(2);
        streaming.close();

        Forwarder forwarder = new Forwarder();
        System.out.println("forwarded: " + new InputForwarder(forwarder).forwardEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
