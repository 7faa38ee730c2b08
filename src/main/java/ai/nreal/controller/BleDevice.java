/*
 * Finds a bonded controller by name, opens a GATT connection to it and relays connection,
 * discovery, read, change and RSSI events to registered listeners. Callers add service and
 * characteristic UUID filters before connecting. When services are discovered, each characteristic
 * whose service UUID and own UUID both pass the filters is wrapped in a BleCharacteristic, stored
 * by UUID and announced. Later read and change events look up that map, so a characteristic
 * outside the filters reaches listeners as null. stop() clears the filters and the map, so filters
 * must be added again before the next connection is used.
 */
package ai.nreal.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * BLE Exchange Interface
 */

public class BleDevice {
    /**
     * FindOreo accepts a bonded device only when its name equals one of these two strings exactly.
     */
    private static final String NREAL_BLE_CONTROLLER = "Oreo Controller";
    private static final String NREAL_BLE_JOY_NEW = "NrealLight-Con";
    private static final String TAG = "OreoBleDevice";
    /**
     * Each event is passed to every registered listener in the order the listeners were added.
     */
    public interface Listener{
        void onRssiRead( int rssi);
        void onConnected(String name);
        void onDisconnected(String name);
        void onCharacteristicDiscovery(BleCharacteristic discoveredCharacter);
        void onDataRead(BleCharacteristic readCharacteristic);
        void onDataChange(BleCharacteristic ChangedCharacteristic);
    }
    Context mContext;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothDevice mBluetoothDevice;

    /**
     * Both filter lists are kept free of duplicates by the add methods. They are read only when
     * services are discovered, so they must be filled before connecting.
     */
    private List<UUID> mServiceFilters = new ArrayList<>();
    private List<UUID> mCharacteristicFilters = new ArrayList<>();
    /**
     * Keyed by characteristic UUID alone. If two matching services hold characteristics with the
     * same UUID, the later one found replaces the earlier one in the map.
     */
    private Map<UUID,BleCharacteristic> mAllCharacteristics = new HashMap<>();
    private boolean mScanning = false;
    private final List<Listener> listeners = new ArrayList<>();

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG,"onConnectionStateChange    status="+status+"    newState="+newState);
            // Listeners hear about the connection first. The RSSI read and service discovery then
            // report back through onReadRemoteRssi and onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                for (Listener listener : listeners) {
                    listener.onConnected(mBluetoothDevice.getName());
                }
                mBluetoothGatt.readRemoteRssi();
                mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases this GATT client, so it cannot reconnect; a later connection
                // needs FindOreo to call connectGatt again.
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                for (Listener listener : listeners) {
                    listener.onDisconnected(mBluetoothDevice.getName());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG,"onServicesDiscovered    status="+status);
            // Ignores discovery results for any device other than the one FindOreo picked.
            if(mBluetoothDevice.getAddress().equals(gatt.getDevice().getAddress())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> services = mBluetoothGatt.getServices();

                    for (BluetoothGattService service : services) {
                        // A characteristic is kept only if its service UUID matches a service
                        // filter and its own UUID matches a characteristic filter.
                        for(UUID uuid : mServiceFilters) {
                            if(uuid.equals(service.getUuid())) {
                                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic : characteristics) {
                                    for(UUID characteristicuuid : mCharacteristicFilters) {
                                        if (characteristicuuid.equals(characteristic.getUuid())) {
                                            // Stored before listeners are told, so a listener can
                                            // immediately use the map, for example through
                                            // enableNotification.
                                            mAllCharacteristics.put(characteristicuuid, new BleCharacteristic(mBluetoothGatt, characteristic));
                                            for (Listener listener : listeners) {
                                                listener.onCharacteristicDiscovery(mAllCharacteristics.get(characteristicuuid));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            for (Listener listener : listeners) {
                // The map lookup yields null for a characteristic that was not kept during
                // discovery.
                listener.onDataRead(mAllCharacteristics.get(characteristic.getUuid()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            for (Listener listener : listeners) {
                listener.onDataChange(mAllCharacteristics.get(characteristic.getUuid()));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI is forwarded whatever the status is.
            Log.d(TAG, "oreo rssi "+rssi+"status "+status);
            for (Listener listener : listeners) {
                listener.onRssiRead(rssi);
            }
        }
    };

    public BleDevice(Context context) {
        this.mContext = context;
        final BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null on hardware without Bluetooth; isEnabled checks for that case.
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    //更新服务符，用于标记你所想要发现的服务
    public void addServiceFilter(UUID uuid) {
        // Linear scan so the same UUID is never stored twice.
        for(UUID originUUID : mServiceFilters) {
            if(originUUID.equals(uuid)) {
                return;
            }
        }
        mServiceFilters.add(uuid);
    }
    //更新CharacteristicFilter（）方法可以添加需要搜寻的特征UUID
    public void addCharacteristicFilter(UUID uuid) {
        for(UUID originUUID : mCharacteristicFilters) {
            if(originUUID.equals(uuid)) {
                return;
            }
        }
        mCharacteristicFilters.add(uuid);
    }

    void addListener(Listener listener) {
        // No duplicate check here, so a listener added twice receives each event twice.
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isEnabled() {
        if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()){
            return true;
        }
        return false;
    }

    //在已配对设备中按名称查找控制器并连接
    public boolean FindOreo(){
        Log.d(TAG, "begin to find oreo device");
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Every bonded device is checked, and the last match in iteration order wins. If nothing
        // matches, a device found by an earlier call is kept.
        for (BluetoothDevice device : pairedDevices) {
            if (NREAL_BLE_CONTROLLER.equals(device.getName())||
                    NREAL_BLE_JOY_NEW.equals(device.getName())) {
                mBluetoothDevice = device;
            }
        }
        if (mBluetoothDevice == null) {
            Log.e(TAG, "can not find Bonded Device");
            return false;
        } else {
            // autoConnect is false, so this starts a single direct connection attempt. Returning
            // true means only that the attempt started; the outcome arrives in
            // onConnectionStateChange.
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
            return true;
        }
    }

    public void stop() {
        // Only requests the disconnect; close() runs when the disconnected state is reported to
        // the callback.
        mBluetoothGatt.disconnect();
        mServiceFilters.clear();
        mCharacteristicFilters.clear();
        mAllCharacteristics.clear();
    }

    public int getConnectionState(){
        return  mBluetoothGatt.getConnectionState(  mBluetoothDevice);
    }
     // 未实现，始终返回0
    public int getBatteryLevel() {
        return 0;
    }

    public String getDeviceName() {
        return mBluetoothDevice.getName();
    }

    public String getDeviceAddress() {
        return mBluetoothDevice.getAddress();
    }

    public int getDeviceBondState() {
        return mBluetoothDevice.getBondState();
    }

    public boolean suspend() {
        return true;
    }

    public boolean resume() {
        return true;
    }

    public boolean enableNotification(UUID characteristic_uuid,UUID descriptor_uuid,boolean enable) {
        // characteristic_uuid must be one kept during discovery, because the map lookup is
        // dereferenced directly.
        return mAllCharacteristics.get(characteristic_uuid).enableNotification(descriptor_uuid ,enable);
    }

}
