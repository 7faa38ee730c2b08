/*
 * Runs the BLE controller through a BleDevice. open filters for the controller and Battery
 * services and their characteristics, registers itself as listener and starts the 3DOF algorithm
 * only once the adapter is on and the controller is found. onCharacteristicDiscovery keeps the
 * haptic characteristic for later writes and turns on notifications for each other characteristic.
 * onDataChange then sends each IMU packet through calcIMU as 3DF data and each battery value to
 * the callback.
 */
package ai.nreal.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

/**
 * The BLE controller, driven through BleDevice. Its data characteristic notifies IMU packets of
 * six little-endian floats: gyroscope x, y, z (rad/s), then accelerometer x, y, z (m/s²). They
 * feed the 3DOF algorithm, whose orientation goes on as 3DF data. Its haptic characteristic takes
 * vibrate commands, and the standard Battery service gives the battery level.
 */
public class Oreo extends Device implements BleDevice.Listener {
    private static final String TAG = "Oreo";
    public static final UUID CONTROLLER_SERVICE = UUID.fromString("7a1c0001-3e2f-4b8a-9c51-2d6e8f0a4b13");
    public static final UUID DATA_CHARACTERISTIC = UUID.fromString("7a1c0002-3e2f-4b8a-9c51-2d6e8f0a4b13");
    public static final UUID HAPTIC_CHARACTERISTIC = UUID.fromString("7a1c0003-3e2f-4b8a-9c51-2d6e8f0a4b13");
    /**
     * The Battery service, battery level and client characteristic configuration UUIDs are the
     * Bluetooth standard 16-bit ids expanded in the Bluetooth base UUID.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * IMU id of the controller for the 3DOF algorithm; the phone's own is Device.HANDSET.
     */
    static final int CONTROLLER_IMU = 0;

    private BleDevice mBleDevice;
    /**
     * Null until the haptic characteristic is discovered. Vibrate commands sent before then are
     * dropped.
     */
    private BleCharacteristic mHaptic;

    Oreo(Context context, IControllerEventCallback callback) {
        super(context, callback);
    }

    @Override
    boolean open() {
        mBleDevice = new BleDevice(mContext);
        mBleDevice.addServiceFilter(CONTROLLER_SERVICE);
        mBleDevice.addServiceFilter(BATTERY_SERVICE);
        mBleDevice.addCharacteristicFilter(DATA_CHARACTERISTIC);
        mBleDevice.addCharacteristicFilter(HAPTIC_CHARACTERISTIC);
        mBleDevice.addCharacteristicFilter(BATTERY_LEVEL);
        mBleDevice.addListener(this);
        // isEnabled is checked first, so FindOreo is not called while Bluetooth is off. On false
        // the 3DOF algorithm is not started.
        if (!mBleDevice.isEnabled() || !mBleDevice.FindOreo()) {
            return false;
        }
        Utils.start3DOF(CONTROLLER_IMU);
        return true;
    }

    @Override
    void reset() {
        Utils.stop3DOF();
        Utils.start3DOF(CONTROLLER_IMU);
    }

    @Override
    void close() {
        mBleDevice.stop();
        Utils.stop3DOF();
    }

    @Override
    int getFunction() {
        return NR_CONTROLLER_AVAILABLE_STATE_ROATATION | NR_CONTROLLER_AVAILABLE_STATE_GYRO
                | NR_CONTROLLER_AVAILABLE_STATE_ACCEL | NR_CONTROLLER_AVAILABLE_STATE_BATTERY_LEVEL
                | NR_CONTROLLER_AVAILABLE_STATE_RECENTER | NR_CONTROLLER_AVAILABLE_STATE_HAPTIC_VIBRATE;
    }

    @Override
    void hapticVibrate(long duration, float frequency, float amplitude) {
        // Builds a 12-byte command with duration in bytes 0 to 3, frequency in 4 to 7 and
        // amplitude in 8 to 11. For example, hapticVibrate(200, 160f, 0.5f) writes the int 200
        // followed by the two floats.
        byte[] command = new byte[12];
        System.arraycopy(Utils.getBytes((int) duration), 0, command, 0, 4);
        System.arraycopy(Utils.float2byte(frequency, 4), 0, command, 4, 4);
        System.arraycopy(Utils.float2byte(amplitude, 4), 0, command, 8, 4);
        hapticVibrate(command);
    }

    @Override
    void hapticVibrate(byte[] info) {
        if (mHaptic != null) {
            mHaptic.setValue(info);
        }
    }

    @Override
    public void onRssiRead(int rssi) {
    }

    @Override
    public void onConnected(String name) {
        Log.i(TAG, "connected " + name);
    }

    @Override
    public void onDisconnected(String name) {
        Log.i(TAG, "disconnected " + name);
    }

    @Override
    public void onCharacteristicDiscovery(BleCharacteristic discoveredCharacter) {
        UUID uuid = UUID.fromString(discoveredCharacter.getUuid());
        if (HAPTIC_CHARACTERISTIC.equals(uuid)) {
            mHaptic = discoveredCharacter;
        } else {
            // Every non-haptic characteristic gets notifications switched on through its
            // configuration descriptor. This includes the data characteristic, whose packets then
            // arrive through onDataChange.
            mBleDevice.enableNotification(uuid, CLIENT_CHARACTERISTIC_CONFIG, true);
            if (BATTERY_LEVEL.equals(uuid)) {
                // The battery level is read once right away, so a value is reported before the
                // first notification.
                discoveredCharacter.readValue();
            }
        }
    }

    @Override
    public void onDataRead(BleCharacteristic readCharacteristic) {
        // A read result is handled the same way as a notification.
        onDataChange(readCharacteristic);
    }

    @Override
    public void onDataChange(BleCharacteristic changedCharacteristic) {
        // BleDevice hands on null for a characteristic outside the filters.
        if (changedCharacteristic == null) {
            return;
        }
        UUID uuid = UUID.fromString(changedCharacteristic.getUuid());
        if (DATA_CHARACTERISTIC.equals(uuid)) {
            // No magnetometer and no timestamp in the packet: its arrival time stands for one.
            byte[] imu = changedCharacteristic.getValue();
            // Reads six floats at byte offsets 0, 4, 8, 12, 16 and 20, so a packet holds 24 bytes.
            // The magnetometer values are passed as zeros.
            Utils.calcIMU(Utils.byte2float(imu, 0), Utils.byte2float(imu, 4), Utils.byte2float(imu, 8),
                    Utils.byte2float(imu, 12), Utils.byte2float(imu, 16), Utils.byte2float(imu, 20),
                    0, 0, 0, SystemClock.elapsedRealtimeNanos());
            sendQuaternion();
        } else if (BATTERY_LEVEL.equals(uuid)) {
            Bundle bundle = new Bundle();
            // The level is sent as a decimal string, so a value of 87 arrives as "87".
            bundle.putString("batt_event", String.valueOf(changedCharacteristic.getIntValue()));
            callback.onBattaryEvent(bundle);
        }
    }
}
