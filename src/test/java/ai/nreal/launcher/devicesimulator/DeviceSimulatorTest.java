/*
 * Robolectric tests of the device simulator. They cover a VirtualDisplayDevice with its message
 * connection and rotation handling, ScreenInfo rotation, a StreamingDevice sending to a
 * DesktopClient, and InputForwarder. Each streaming device a test creates is kept in a list and
 * closed by the @After step.
 */
package ai.nreal.launcher.devicesimulator;

import static examples.DeviceSimulatorExample.awaitWaiting;
import static examples.DeviceSimulatorExample.displaySize;
import static examples.LauncherExample.drawFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ai.nreal.launcher.devicesimulator.communication.ControlMessage;
import ai.nreal.launcher.devicesimulator.communication.VirtualDisplayConnection;
import ai.nreal.launcher.devicesimulator.devices.StreamingDevice;
import ai.nreal.launcher.devicesimulator.devices.VirtualDisplayDevice;
import ai.nreal.launcher.devicesimulator.display.ScreenInfo;
import ai.nreal.launcher.devicesimulator.wrappers.InputForwarder;
import ai.nreal.launcher.display.VirtualDisplayManager;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.IRotationWatcher;
import android.view.InputEvent;
import android.view.KeyEvent;

import examples.DeviceSimulatorExample;
import examples.DeviceSimulatorExample.DesktopClient;
import examples.DeviceSimulatorExample.Forwarder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.EncoderSurface;

@RunWith(RobolectricTestRunner.class)
public class DeviceSimulatorTest {

    @Test
    public void virtualDisplayDeviceTakesMessagesAndRotationsUntilClosed() throws Exception {
        // The list from watchRotations holds the rotation watcher the device registers. The static
        // manager is cleared so that initContext makes a new one.
        List<IRotationWatcher> watchers = DeviceSimulatorExample.watchRotations();
        ReflectionHelpers.setStaticField(VirtualDisplayManager.class, "instance", null);
        VirtualDisplayManager.initContext(RuntimeEnvironment.getApplication());
        Options options = new Options();
        options.setName("sim");
        VirtualDisplayDevice device = new VirtualDisplayDevice(options);
        assertTrue(VirtualDisplayManager.getInstance().hasVirtualDisplay("sim"));

        VirtualDisplayConnection connection = (VirtualDisplayConnection) device.getConnection();
        List<String> received = new ArrayList<>();
        Thread receiver = new Thread(() -> {
            // The loop ends when receiveControlMessage returns null.
            for (ControlMessage msg; (msg = connection.receiveControlMessage()) != null; ) {
                received.add(msg.getType() + new String(msg.getPayload()));
            }
        });
        // fed before the receiver waits: kept, in order
        connection.feed(new ControlMessage(1, "a".getBytes()));
        connection.feed(new ControlMessage(1, "b".getBytes()));
        receiver.start();
        // Waiting until the receiver blocks means a and b were taken from the queue before c is
        // fed to a waiting receiver; the second wait lets the receiver take c.
        awaitWaiting(receiver);
        connection.feed(new ControlMessage(1, "c".getBytes()));
        awaitWaiting(receiver);

        List<Integer> rotations = new ArrayList<>();
        device.getScreen().setRotationListener(rotations::add);
        // Rotation 1 turns the content rectangle to 470 × 320, and rotation 2 turns it back to 320
        // × 470; the listener hears each rotation.
        watchers.get(0).onRotationChanged(1);
        assertEquals(new Rect(0, 0, 470, 320), device.getScreen().getScreenInfo().getContentRect());
        watchers.get(0).onRotationChanged(2);
        assertEquals(new Rect(0, 0, 320, 470), device.getScreen().getScreenInfo().getContentRect());
        assertEquals(List.of(1, 2), rotations);

        // After close, the display is gone and d, fed afterwards, never arrives. The interrupt
        // ends the receiver so that join returns.
        device.close();
        assertFalse(VirtualDisplayManager.getInstance().hasVirtualDisplay("sim"));
        connection.feed(new ControlMessage(2, "d".getBytes()));
        Thread.sleep(50);
        receiver.interrupt();
        receiver.join();
        assertEquals(List.of("1a", "1b", "1c"), received);
    }

    @Test
    public void screenInfoFlipsOnOddRotationsOnly() {
        // Even rotation 2 returns the same object; odd rotation 3 swaps 100 × 200 to 200 × 100.
        ScreenInfo info = new ScreenInfo(new Rect(0, 0, 100, 200), false, "s");
        assertSame(info, info.withRotation(2));
        assertEquals(new Rect(0, 0, 200, 100), info.withRotation(3).getContentRect());
    }

    private final List<StreamingDevice> streaming = new ArrayList<>();

    @After
    public void closeStreams() {
        streaming.forEach(StreamingDevice::close);
    }

    private DesktopClient stream(Rect crop, int maxSize) throws IOException {
        // Binding port 0 picks a free port, which is closed again before the device is told to use
        // it through the system property.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("devicesimulator.port", String.valueOf(free.getLocalPort()));
        }
        DesktopClient client = new DesktopClient();
        Options options = new Options();
        options.setName("stream" + maxSize);
        options.setCrop(crop);
        options.setMaxSize(maxSize);
        streaming.add(new StreamingDevice(options));
        // A frame drawn into the encoder's latest surface gives the device something to encode.
        drawFrame(EncoderSurface.latest);
        return client;
    }

    @Test
    public void streamingDeviceSendsMetaThenEncodedFrames() throws Exception {
        DeviceSimulatorExample.addEncoder();
        DesktopClient client = stream(new Rect(0, 0, 1085, 1925), 1024);
        // The client first gets the crop size, 1085 × 1925, as meta, and then one packet.
        client.await(1);
        assertEquals(1085, client.width);
        assertEquals(1925, client.height);
        assertEquals(1, client.packets.size());
        assertTrue(client.packets.get(0).startsWith("8 bytes"));
        // rounded down to multiples of 8, the longer side bound by maxSize, the other rounded to 8
        assertEquals(new Point(576, 1024), displaySize("stream1024"));
        // maxSize 0 sets no bound, so 1085 and 1925 round down to 1080 and 1920.
        stream(new Rect(0, 0, 1085, 1925), 0);
        assertEquals(new Point(1080, 1920), displaySize("stream0"));
    }

    @Test
    public void inputForwarderHandsOnEventsAndFailsSoftly() {
        Forwarder forwarder = new Forwarder();
        InputEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The event object itself is passed on and true is returned; an exception from the
        // forwarder yields false instead of propagating.
        assertTrue(new InputForwarder(forwarder).forwardEvent(event));
        assertSame(event, forwarder.events.get(0));
        assertFalse(new InputForwarder(new Forwarder() {
            @Override
            public boolean forwardEvent(InputEvent e) {
                throw new IllegalStateException("display gone");
            }
        }).forwardEvent(event));
    }
}
