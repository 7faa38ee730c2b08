/*
 * Robolectric tests of Controller. Each test bonds a device with the controller's name, connects
 * it, and drives gyroscope turns and battery notifications through ControllerExample. The tests
 * then check the messages sent through UnityPlayer or the buffers Native3DOF keeps. Orientations
 * are quaternions read as (w, x, y, z). The @Before step clears both static lists, since they
 * outlive the per-method test instances.
 */
package ai.nreal.controller;

import static examples.ControllerExample.bond;
import static examples.ControllerExample.connect;
import static examples.ControllerExample.sensorRound;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import examples.ControllerExample;
import examples.ControllerExample.BondedController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensorManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import stubs.Native3DOF;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own Controller.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final Controller controller = new Controller();

    @Before
    public void clearHosts() {
        UnityPlayer.messages.clear();
        Native3DOF.reset();
    }

    /**
     * Sets Controller up, names the UnityPlayer object and functions for orientation and battery
     * reports, and connects with a battery level of 87, which the first OnBat message carries.
     */
    private BondedController unityWithOreo() {
        BluetoothDevice device = bond(context, "NrealLight-Con");
        controller.setUp(context);
        controller.set3DFGameObjAndFunc("Ctl", "On3DF");
        controller.setBatGameObjAndFunc("Ctl", "OnBat");
        return connect(device, 87);
    }

    @Test
    public void unitySetUpSendsDataAndBatteryOfBondedController() {
        BondedController oreo = unityWithOreo();
        // Index 0 is that battery report; the 3DF report checked at index 2 follows the second
        // turn.
        assertArrayEquals(new String[] {"Ctl", "OnBat", "87"}, UnityPlayer.messages.get(0));
        oreo.turn(0f, 0f, 0f);
        oreo.turn(0f, (float) Math.PI, 0f);
        assertEquals("On3DF", UnityPlayer.messages.get(2)[1]);
        // half a second at half a turn a second about y: (cos 45°, 0, sin 45°, 0)
        assertOrientation(new float[] {0.70711f, 0f, 0.70711f, 0f}, UnityPlayer.messages.get(2));
        // A battery notification of 54 is forwarded as the string "54".
        oreo.notify(oreo.battery, new byte[] {54});
        assertArrayEquals(new String[] {"Ctl", "OnBat", "54"}, UnityPlayer.messages.get(3));
        assertEquals(Device.NR_CONTROLLER_AVAILABLE_STATE_NONE, controller.getControllerType());
    }

    @Test
    public void nativeSetUpSendsHandsetOrientationWithHandle() {
        ShadowSensorManager sensors = ControllerExample.addSensors(context);
        controller.setUpNative(context, 7L);
        sensorRound(sensors, 0L, 0f, 0f, 0f);
        sensorRound(sensors, 500_000_000L, 0f, 0f, (float) Math.PI);
        assertTrue(Native3DOF.orientations.containsKey(7L));
        // Buffer 1 is the second orientation sent: four little-endian floats w, x, y, z at offsets
        // 0, 4, 8 and 12, with sqrt(0.5) ≈ 0.70711.
        ByteBuffer q = ByteBuffer.wrap(Native3DOF.sent.get(1)).order(ByteOrder.LITTLE_ENDIAN);
        // a quarter turn about z: (cos 45°, 0, 0, sin 45°)
        assertEquals(Math.sqrt(0.5), q.getFloat(0), 1e-5);
        assertEquals(0f, q.getFloat(4), 1e-6);
        assertEquals(Math.sqrt(0.5), q.getFloat(12), 1e-5);
    }

    private static void assertOrientation(float[] expected, String[] message) {
        assertArrayEquals(expected, ControllerExample.orientation(message), 1e-5f);
    }

    private String[] last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void resetRunsOnceOnTheNext3DFEventAndStartsAgainFromTheIdentity() {
        BondedController oreo = unityWithOreo();
        oreo.turn(0f, 0f, 0f);
        oreo.turn((float) Math.PI, 0f, 0f);
        // Two resets before the next event count as one, so the algorithm has still been started
        // only once.
        controller.reset();
        controller.reset();
        assertEquals(1, Native3DOF.started.size());
        oreo.turn((float) Math.PI, 0f, 0f);
        // The event after the reset still reports the old run's half turn about x, (cos 90°, sin
        // 90°, 0, 0), and the start count rises to 2.
        assertOrientation(new float[] {0f, 1f, 0f, 0f}, last());
        assertEquals(2, Native3DOF.started.size());
        oreo.turn((float) Math.PI, 0f, 0f);
        // The first event of the new run is the identity; the next one adds a quarter turn: (cos
        // 45°, sin 45°, 0, 0).
        assertOrientation(new float[] {1f, 0f, 0f, 0f}, last());
        oreo.turn((float) Math.PI, 0f, 0f);
        assertOrientation(new float[] {0.70711f, 0.70711f, 0f, 0f}, last());
        assertEquals(2, Native3DOF.started.size());

        // After reopening with a callback instead of UnityPlayer targets, reset with no event
        // pending must not throw.
        controller.close();
        controller.setUp(context, new IControllerEventCallback() {
            @Override
            public void on3DFEvent(Bundle bundle) {
            }

            @Override
            public void onBattaryEvent(Bundle bundle) {
            }
        });
        controller.reset();
    }

    @Test
    public void vibrateWritesTheHapticCommand() {
        BondedController oreo = unityWithOreo();
        // The haptic command is 12 little-endian bytes: the int 300 at offset 0, then the two
        // floats at offsets 4 and 8 in argument order. The byte-array overload writes its bytes
        // unchanged.
        controller.vibrate(300, 2.5f, 0.75f);
        ByteBuffer command = ByteBuffer.wrap(shadowOf(oreo.gatt).getLatestWrittenBytes()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(12, command.remaining());
        assertEquals(300, command.getInt(0));
        assertEquals(2.5f, command.getFloat(4), 0);
        assertEquals(0.75f, command.getFloat(8), 0);
        controller.vibrate(new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, shadowOf(oreo.gatt).getLatestWrittenBytes());
    }

    @Test
    public void queriesTellTheDevice() {
        unityWithOreo();
        // With the controller bonded, the function mask has the haptic bit. With Bluetooth off and
        // sensors present, the type is HANDSET and the bit is clear.
        assertTrue((controller.getFunction() & Device.NR_CONTROLLER_AVAILABLE_STATE_HAPTIC_VIBRATE) != 0);
        assertEquals("default version", controller.getVersion());
        controller.close();
        ControllerExample.addSensors(context);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        controller.setUp(context);
        assertEquals(Device.HANDSET, controller.getControllerType());
        assertEquals(0, controller.getFunction() & Device.NR_CONTROLLER_AVAILABLE_STATE_HAPTIC_VIBRATE);
    }

    @Test
    public void closeStopsDeviceAndAlgorithm() {
        BondedController oreo = unityWithOreo();
        controller.close();
        // After close, the orientation entry is gone, and later turns and battery notifications
        // add no messages. A native setup that is closed again leaves no sensor listener.
        assertTrue(Native3DOF.orientations.isEmpty());
        int messages = UnityPlayer.messages.size();
        oreo.turn(1f, 0f, 0f);
        oreo.notify(oreo.battery, new byte[] {50});
        assertEquals(messages, UnityPlayer.messages.size());
        ShadowSensorManager sensors = ControllerExample.addSensors(context);
        controller.setUpNative(context, 1L);
        controller.close();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void handsetTakesOverWhenBluetoothIsOffOrNoControllerIsBonded() {
        // A bonded device with another name, or the controller's name while the adapter is
        // disabled, both leave HANDSET as the type.
        ControllerExample.addSensors(context);
        bond(context, "Some Headset");
        controller.setUp(context);
        assertEquals(Device.HANDSET, controller.getControllerType());
        bond(context, "NrealLight-Con");
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        controller.setUp(context);
        assertEquals(Device.HANDSET, controller.getControllerType());
    }

    @Test
    public void characteristicsOutsideTheFiltersAreIgnored() {
        BondedController oreo = unityWithOreo();
        int before = UnityPlayer.messages.size();
        // A notifying characteristic with a random UUID on the data service yields no message.
        BluetoothGattCharacteristic unknown = ControllerExample.characteristic(
                oreo.data.getService(), UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        oreo.notify(unknown, new byte[] {2});
        assertEquals(before, UnityPlayer.messages.size());
    }
}
