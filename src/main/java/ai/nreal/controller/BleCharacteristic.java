/*
 * Wraps one GATT characteristic together with the connection it came from, so callers can read its
 * cached value, request a fresh read, write new bytes and switch notifications on or off. Reads
 * and writes are only started on the shared BluetoothGatt; their results arrive later through the
 * connection's callback. getValue and getIntValue return whatever the characteristic object holds
 * at that moment. The notification flag is tracked locally, so a repeated request with the same
 * flag does nothing.
 */
package ai.nreal.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.UUID;

public class BleCharacteristic {
    final String Tag = "OreoBleCharacteristic";
    /**
     * The BluetoothGattCharacteristic FORMAT_ constants, so they can be passed straight to
     * getIntValue.
     */
    public static final int FORMAT_UINT8 = BluetoothGattCharacteristic.FORMAT_UINT8;
    public static final int FORMAT_UINT16 = BluetoothGattCharacteristic.FORMAT_UINT16;
    public static final int FORMAT_UINT32 = BluetoothGattCharacteristic.FORMAT_UINT32;

    private BluetoothGattCharacteristic mCharacteristic;
    private BluetoothGatt mGatt;
    /**
     * Last notification state set by enableNotification. It starts false, so a first call with
     * enable=false returns true without touching the device.
     */
    private boolean mEnableNotify = false;

    public BleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic){
        mGatt = gatt;
        mCharacteristic = gattCharacteristic;
    }

    public String getUuid(){
        return mCharacteristic.getUuid().toString();
    }

    public byte[] getValue(){
        return mCharacteristic.getValue();
    }

    public int getIntValue(int formatType){
        // Decodes from byte offset 0 of the cached value.
        return mCharacteristic.getIntValue(formatType,0);
    }

    public int getIntValue(){
        int flag = mCharacteristic.getProperties();
        int format = -1;
        // Picks the width from the lowest bit of the property mask, which Android defines as the
        // broadcast property. For example, properties 0x12 have bit 0 clear, so the value is read
        // as one unsigned byte. Properties 0x13 give a 16-bit read instead.
        if ((flag & 0x01) != 0) {
            format = FORMAT_UINT16;
        } else {
            format = FORMAT_UINT8;
        }
        return mCharacteristic.getIntValue(format,0);
    }

    public boolean readValue(){
        // Returns only whether the read could be started. The fresh value reaches listeners later
        // through BleDevice's onCharacteristicRead.
        return mGatt.readCharacteristic(mCharacteristic);
    }

    public boolean setValue(byte[] value) {
        // The bytes are stored on the local characteristic first, because writeCharacteristic
        // sends whatever value the object currently holds.
        mCharacteristic.setValue(value);
        mGatt.writeCharacteristic(mCharacteristic);
        return true;
    }

    //只用于通知：写入描述符以开启或关闭通知
    public boolean enableNotification(UUID descriptor_uuid,boolean enable) {
        if(mEnableNotify==enable){
            return true;
        }
        Log.d(Tag,"setCharacteristicNotification    "+enable);
        // Turns on local delivery of change callbacks first. The descriptor write below is what
        // asks the remote device to actually send them.
        if (!mGatt.setCharacteristicNotification(mCharacteristic, enable)) {
            Log.e(Tag, "setCharacteristicNotification failed.");
            return false;
        }
        BluetoothGattDescriptor clientConfig = mCharacteristic.getDescriptor(descriptor_uuid);
        if (clientConfig == null) {
            Log.e(Tag, "getDescriptor failed.");
            return false;
        }

        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        mGatt.writeDescriptor(clientConfig);
        // The flag is only updated after both the local registration and the descriptor lookup
        // succeed.
        mEnableNotify = enable;
        return true;
    }
}
