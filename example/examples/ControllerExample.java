/*
 * Drives a controller wrapper through Robolectric's Bluetooth and sensor shadows in two tests. In
 * the first, bond registers the device, the Controller opens a GATT to it, and connect then builds
 * that GATT's services and reports it connected. Every turn or notify pushes bytes through the
 * GATT callback the phone side registered, and printOrientation decodes the newest message the
 * Unity side received. In the second, addSensors registers the handset sensors before setUpNative,
 * and sensorRound feeds them events until close.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import ai.nreal.controller.Controller;
import ai.nreal.controller.Oreo;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.HexFormat;
import java.util.UUID;

/**
 * The Unity app's and native code's part: (a) a bonded "NrealLight-Con" controller (played by
 * Robolectric's Bluetooth shadows) driven from Unity, (b) the phone's own sensors driven from
 * native code.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerExample {

    /** The controller's side of the link, as the phone's Bluetooth stack sees it. */
    public static class BondedController {
        /**
         * The GATT the phone side opened to the device; connect fills this and the characteristics
         * below, and notify needs it set.
         */
        public BluetoothGatt gatt;
        public BluetoothGattCharacteristic data;
        public BluetoothGattCharacteristic haptic;
        public BluetoothGattCharacteristic battery;

        /** The controller notifies a new value of one of its characteristics. */
        public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            // Sets the stored value before the callback runs, so a callback that reads getValue
            // sees the same bytes it was passed.
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        }

        /** Half a second later, the controller notifies an IMU packet: its gyroscope (rad/s), at rest. */
        public void turn(float gx, float gy, float gz) {
            // The shadowed clock only moves when advanced, so consecutive packets are always 500
            // ms apart: at π rad/s about one axis, that is π/2 between packets.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            // The packet is 24 bytes, six little-endian floats: gyroscope x, y, z, then
            // accelerometer 0, 0, 9.81, which is gravity along z for a controller at rest.
            ByteBuffer packet = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            notify(data, packet.putFloat(gx).putFloat(gy).putFloat(gz).putFloat(0).putFloat(0).putFloat(9.81f).array());
        }
    }

    /** Unity's 3DF message read back as the orientation q0..q3. */
    public static float[] orientation(String[] message) {
        // Element 2 of the message is a hex string; its bytes are read as little-endian floats, so
        // it needs at least 16 bytes for the four absolute reads below.
        FloatBuffer q = ByteBuffer.wrap(HexFormat.of().parseHex(message[2])).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        return new float[] {q.get(0), q.get(1), q.get(2), q.get(3)};
    }

    private static void printOrientation() {
        // Takes the latest message, so at least one must have arrived; an empty list throws.
        float[] q = orientation(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        System.out.printf("  orientation q0..q3 = %.3f %.3f %.3f %.3f%n", q[0], q[1], q[2], q[3]);
    }

    /** Bonds a controller with the given name to the phone, with Bluetooth on. */
    public static BluetoothDevice bond(Application context, String name) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // Replaces the bonded set with this single device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** The controller, once its GATT was opened, offers its services and connects. */
    public static BondedController connect(BluetoothDevice device, int batteryLevel) {
        BondedController c = new BondedController();
        // Takes the first GATT opened on the device, so call this only after the phone side has
        // connected; in unityWithController that comes after setUp, and with none opened get(0)
        // throws.
        c.gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService controller = new BluetoothGattService(Oreo.CONTROLLER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        c.data = characteristic(controller, Oreo.DATA_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        c.haptic = characteristic(controller, Oreo.HAPTIC_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService battery = new BluetoothGattService(Oreo.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        c.battery = characteristic(battery, Oreo.BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // The level is stored as one byte: 87 becomes 0x57, and anything above 255 keeps only its
        // low eight bits.
        c.battery.setValue(new byte[] {(byte) batteryLevel});
        shadowOf(c.gatt).addDiscoverableService(controller);
        shadowOf(c.gatt).addDiscoverableService(battery);
        // Notifications are allowed for data and battery only; haptic is write-only and never
        // notifies.
        shadowOf(c.gatt).allowCharacteristicNotification(c.data);
        shadowOf(c.gatt).allowCharacteristicNotification(c.battery);
        // Runs last, so both services are already discoverable when the phone side reacts to the
        // connection.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return c;
    }

    /**
     * Each characteristic gets a client configuration descriptor, which a client writes to switch
     * on notifications.
     */
    public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(Oreo.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Gives the phone a gyroscope, an accelerometer and a magnetometer. */
    public static ShadowSensorManager addSensors(Application context) {
        ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
        // The same three types that sensorRound looks up with getDefaultSensor; without them those
        // lookups find no sensor.
        for (int type : new int[] {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        return sensors;
    }

    /** One round of the phone's sensors: accelerometer, magnetometer, then gyroscope (rad/s). */
    public static void sensorRound(ShadowSensorManager sensors, long timestampNs, float... gyro) {
        // All three events share one timestamp and arrive in a fixed order, with the gyroscope
        // last.
        SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.81f})
                .setTimestamp(timestampNs).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {20, 0, -40})
                .setTimestamp(timestampNs).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)).setValues(gyro)
                .setTimestamp(timestampNs).build());
    }

    @Test
    public void unityWithController() {
        Application context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = bond(context, "NrealLight-Con");

        Controller controller = new Controller();
        controller.setUp(context);
        controller.set3DFGameObjAndFunc("Controller", "On3DF");
        controller.setBatGameObjAndFunc("Controller", "OnBattery");
        BondedController oreo = connect(device, 87);
        // The controller turns about z at half a turn a second.
        for (int i = 0; i < 3; i++) {
            oreo.turn(0f, 0f, (float) Math.PI);
            printOrientation();
        }
        // The battery notifies a drop from the 87 set in connect to 86.
        oreo.notify(oreo.battery, new byte[] {86});
        System.out.println("function=" + controller.getFunction() + " type=" + controller.getControllerType()
                + " version=" + controller.getVersion());

        controller.vibrate(200, 160f, 0.5f);
        // Reads back the last bytes written on the GATT, which shows what the vibrate call sent.
        System.out.println("haptic <- " + ai.nreal.controller.Utils.bytesToHex(shadowOf(oreo.gatt).getLatestWrittenBytes()));
        controller.vibrate(new byte[] {9, 9});
        System.out.println("haptic <- " + ai.nreal.controller.Utils.bytesToHex(shadowOf(oreo.gatt).getLatestWrittenBytes()));
        controller.reset();
        // The packet after reset() is still turned; the algorithm restarts right after it.
        for (int i = 0; i < 3; i++) {
            oreo.turn(0f, 0f, (float) Math.PI);
            printOrientation();
        }
        controller.close();
        // Counts the messages before one more packet, so the difference printed is what a packet
        // after close still produced.
        int messages = UnityPlayer.messages.size();
        oreo.turn(0f, 0f, (float) Math.PI);
        System.out.println("closed, Unity messages from a packet after close: " + (UnityPlayer.messages.size() - messages));
    }

    @Test
    public void nativeWithHandset() {
        Application context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = addSensors(context);

        Controller controller = new Controller();
        // 42 is only a handle passed through to setUpNative.
        controller.setUpNative(context, 42L);
        System.out.println("function=" + controller.getFunction() + " type=" + controller.getControllerType());
        // The two rounds are 20 ms apart; the second turns at 1.5 rad/s about z, which is 0.03 rad
        // over that interval.
        sensorRound(sensors, 1_000_000_000L, 0f, 0f, 0f);
        sensorRound(sensors, 1_020_000_000L, 0f, 0f, 1.5f);
        controller.close();
        // Prints true if any sensor listener is still registered after close.
        System.out.println("closed, listening=" + !sensors.getListeners().isEmpty());
    }
}
