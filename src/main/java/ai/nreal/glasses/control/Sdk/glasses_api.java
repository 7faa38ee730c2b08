/*
 * Client-side helper that finds the glasses' USB devices, checks USB permission for them, binds to
 * a glasses service, and relays commands and events across that binding. polling_device fills the
 * static device fields and the UsbManager that permission_device then reads, so it must run first.
 * connect_glasses requests the binding. Once onServiceConnected sets Command_intf and registers
 * EventReceiver, command, need_ota, glasses_ota and start_sdk forward through it, and service
 * events reach the IEvent_cb passed in. Before binding completes, or after the service dies or
 * disconnects, Command_intf is null and those methods return their defaults.
 */
package ai.nreal.glasses.control.Sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class glasses_api {

    private final static String TAG = "Glasses.SDK";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and binderDied. Null means
     * there is no usable binding.
     */
    private IGlassesCommand Command_intf;
    /**
     * Receives the events EventReceiver relays. It stays null until connect_glasses is given a
     * non-null callback, and events that arrive while it is null are dropped.
     */
    private IEvent_cb call_back = null;
    /**
     * Static and set only by polling_device, so permission_device can query permissions only after
     * a poll.
     */
    private static UsbManager mUsbManager;
    /**
     * Static, so every instance shares one value. set_pid and get_pid only store and read it.
     */
    private static int cur_pid = 0;
    /**
     * Holds the return value of bindService. It means a bind was requested and must be undone with
     * unbindService, not that the service is connected.
     */
    private boolean isConnected = false;
    /**
     * Codes passed as the type argument of command. The service gives each code its meaning, so
     * changing a value changes which operation the service runs.
     */
    public static final int GLASSES_CMD_GET_BRIGHTNESS = 0;
    public static final int GLASSES_CMD_SET_BRIGHTNESS = 1;
    public static final int GLASSES_CMD_GET_2D3D = 2;
    public static final int GLASSES_CMD_SET_2D3D = 3;
    public static final int GLASSES_CMD_GET_PSENSOR_CLOSED = 4;
    public static final int GLASSES_CMD_SET_PSENSOR_CLOSED = 5;
    public static final int GLASSES_CMD_GET_PSENSOR_NON_CLOSED = 6;
    public static final int GLASSES_CMD_SET_PSENSOR_NON_CLOSED = 7;
    public static final int GLASSES_CMD_GET_HOST_ID = 8;
    public static final int GLASSES_CMD_SET_HOST_ID = 9;
    public static final int GLASSES_CMD_SET_DUTY = 10;
    public static final int GLASSES_CMD_GET_DUTY = 11;
    public static final int GLASSES_CMD_SET_POWER_MODE = 12;


    public static final int GLASSES_CMD_GET_SLAM_CONFIG = 13;
    public static final int GLASSES_CMD_SET_SLAM_CONFIG = 14;
    public static final int GLASSES_CMD_SET_REBOOT_FLAG = 15;
    public static final int GLASSES_CMD_SET_UPGRADE = 16;
    public static final int GLASSES_CMD_GET_VERSION = 17;
    public static final int GLASSES_CMD_GET_7211_VERSION = 18;
    public static final int GLASSES_CMD_GET_GLASSES_ID = 19;
    public static final int GLASSES_CMD_GET_TEMP = 20;
    public static final int GLASSES_CMD_GET_LIGHT_SWITCH= 21;
    public static final int GLASSES_CMD_SET_LIGHT_SWITCH = 22;
    public static final int GLASSES_CMD_SET_SONY_REBOOT = 23;
    /**
     * Static, so all instances share the devices found by the latest polling_device call, which
     * clears all five before scanning.
     */
    public static UsbDevice mOV580Devic = null;
    public static UsbDevice mRGBDevice = null;
    public static UsbDevice mAudioDevice = null;
    public static UsbDevice mTtyDevice = null;
    public static UsbDevice mHidDevice = null;

    public  void set_pid(int pid){
        cur_pid = pid;
    }

    public int get_pid(){
        return cur_pid;
    }

    /**
     * Returns true once an ov device, an audio device, and either the hid or the tty device have
     * all been seen. Returns false after eight scans.
     */
    public boolean polling_device(Context ctx){
         boolean result = false;
         int polling_count = 0;
         int glasses_hid_vid = 0x0486;
         int glasses_hid_pid = 0x573c;

         boolean found_tty = false;
         boolean found_ov = false;
         boolean found_audio = false;
         mOV580Devic = null;
         mAudioDevice = null;
         mRGBDevice = null;
         mHidDevice = null;
         mTtyDevice = null;

         mUsbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
         // Scan the attached USB devices, retrying once per second until ov, audio and tty/hid are all present
         do {
             HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
             Log.d(TAG, deviceList.size() + " devices");

             Iterator<UsbDevice> iterator = deviceList.values().iterator();

             while (iterator.hasNext()) {
                 UsbDevice device = iterator.next();
                 Log.i(TAG,device.getDeviceName());
                 Log.i(TAG, String.format("polling 0x%X 0x%X", device.getVendorId(), device.getProductId()));
                 // Branches are checked in order and the first match wins. The ov device is
                 // matched on vendor id alone, with any product id.
                 if (device.getVendorId()==1449) {
                    Log.d(TAG, "found ov device");
                    found_ov = true;
                    mOV580Devic =device;
                }
                else if (device.getVendorId()==3034 && device.getProductId()==19319){
                    Log.d(TAG, "found audio device");
                    found_audio = true;
                    mAudioDevice = device;
                }else if (device.getVendorId()==2071 && device.getProductId()==2313){
                    Log.d(TAG, "found rgb device");
                    mRGBDevice = device;
                }else if (device.getVendorId()==glasses_hid_vid && device.getProductId()== glasses_hid_pid ){
                    Log.d(TAG, "found light hid device");
                    mHidDevice = device;
                    found_tty = true;
                }else if (device.getProductId()==0x5740 && device.getVendorId()==0x0483){
                    Log.d(TAG, "found light tty device");
                    mTtyDevice = device;
                    found_tty = true;
                }
            }
            // The rgb device is not required here. The flags are not reset between scans, so
            // devices seen in different scans count as found together.
            if (found_tty ==true && found_ov == true && found_audio)
            {
                result = true;
                break;
            }
             // The sleep also runs after the last failed scan, so a failed poll takes about eight
             // seconds.
             try{
                 Thread.sleep(1000);
             }catch (Exception e ){

                 e.printStackTrace();
             }

         } while (polling_count++ <7);
         // The body runs eight times. After scans 1 to 7, the test passes with polling_count at 0
         // to 6. After scan 8, it fails on 7 < 7.
         return result;
    }

    /**
     * Only checks permissions already granted; it requests none. If polling_device found no device
     * of a kind, that check stops at the null test and never touches mUsbManager.
     */
    public boolean permission_device(){
        boolean rgb = false;
        boolean ov = false;
        boolean audio = false;
        boolean hid = false;
        boolean tty = false;

        if ((mAudioDevice != null) && mUsbManager.hasPermission(mAudioDevice)) {
            audio = true;
            Log.d(TAG, "we have audio device permission");
        } else {
            Log.d(TAG, "we don't have audio device permission");
        }

        if ((mRGBDevice != null) && (mUsbManager.hasPermission(mRGBDevice))) {
            rgb = true;
            Log.d(TAG, "we have rgb device permission");
        } else {
            Log.d(TAG, "we don't have rgb device permission");
        }

        if ((mOV580Devic != null) &&  mUsbManager.hasPermission(mOV580Devic)) {
            ov =true;
            Log.d(TAG, "we have ov device permission");
        } else {
            Log.d(TAG, "we don't have ov device permission");
        }

        if ((mHidDevice != null) &&   mUsbManager.hasPermission(mHidDevice)) {
            hid = true;
            Log.d(TAG, "we have hid device permission");
        } else {
            Log.d(TAG, "we don't have hid device permission");
        }

        if ((mTtyDevice != null) &&   mUsbManager.hasPermission(mTtyDevice)) {
            tty = true;
            Log.d(TAG, "we have tty device permission");
        } else {
            Log.d(TAG, "we don't have tty device permission");
        }

        // Needs rgb, ov and audio, plus either tty or hid. For example, with hid permitted and no
        // tty device found, the result is true if the other three are permitted.
        if (rgb && ov && audio && (tty || hid))
            return true;
        else
            return false;
    }

    /**
     * When the service's binder dies, this unlinks itself and drops the binder, so later
     * forwarding calls return their defaults.
     */
    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, "binderDied");

            // onServiceDisconnected may already have cleared Command_intf, in which case there is
            // nothing to unlink.
            if (Command_intf == null)
                return;

            Command_intf.asBinder().unlinkToDeath(deathRecipient, 0);
            Command_intf = null;
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG,"bind glasses service ok");
            Command_intf = IGlassesCommand.Stub.asInterface(service);
            try {
                // Registration and linkToDeath share one try, so if registering throws, the death
                // link is never set up.
                Command_intf.registerReceiveListener(EventReceiver);
                Command_intf.asBinder().linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Command_intf = null;
        }
    };



    /**
     * Binder object handed to the service as its event listener. Calls from another process arrive
     * on binder threads, so the IEvent_cb methods may run off the main thread.
     */
    private IGlassesEvent EventReceiver = new IGlassesEvent.Stub() {
        @Override
        public void onEventRcv(byte[] data) throws RemoteException {
            if (call_back != null) {
                Log.d(TAG,"onEvent");
                call_back.onEvent(data);
            }
        }
        @Override
        public void onProgress(int data){
            if (call_back != null) {
                Log.d(TAG,"onProgress");
                call_back.onProgress(data);
            }
        }


        @Override
        public void onFinish(boolean data) {
            if (call_back != null) {
                Log.d(TAG,"onFinish");
                call_back.onFinish(data);
            }
        }

        @Override
        public void onConnect(int data){
            if (call_back != null) {
                Log.d(TAG,"onConnect "+ data);
                call_back.onConnect(data);
            }
        }

        @Override
        public void onDisconnect(int data){
            if (call_back != null) {
                Log.d(TAG,"onDisconnect "+ data);
                call_back.onDisconnect();
            }
        }
    };

    /**
     * When params is not null, it is the package that hosts the service; otherwise the caller's
     * own package is used. The class name is fixed in both cases.
     */
    public void connect_glasses(String params,Context ctx,IEvent_cb cb){
        ComponentName componentName;
        if (params!=null){
            Log.d(TAG,"to connect " + ctx.getPackageName()+"/ai.nreal.glasses.api.service");
            componentName = ComponentName.unflattenFromString(params + "/ai.nreal.glasses.api.service");
        }else {
            componentName = ComponentName.unflattenFromString(ctx.getPackageName() + "/ai.nreal.glasses.api.service");
            Log.d(TAG,"to connect " + ctx.getPackageName()+"/ai.nreal.glasses.api.service");
        }
        // With a null component, nothing is bound and call_back stays unchanged.
        if (componentName == null) {
            Log.e(TAG, "Empty component name.");
        }else {
            Intent intent = new Intent();
            intent.setClassName(componentName.getPackageName(), componentName.getClassName());
            // Flags 0 omit BIND_AUTO_CREATE, so this call does not create the service.
            // onServiceConnected runs only once the service is running.
            isConnected = ctx.getApplicationContext().bindService(intent, mServiceConnection, 0);
            Log.d(TAG,"isConnected get is " + isConnected);
            // A null cb keeps any callback from an earlier call instead of clearing it.
            if (cb != null)
                call_back = cb;
        }
    }
    public void disconnect_glasses(Context ctx){
        // The listener is unregistered only while the binder is alive; a dead service is skipped.
        if (Command_intf != null && Command_intf.asBinder().isBinderAlive()) {
            try {
                Command_intf.unregisterReceiveListener(EventReceiver);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG,"isConnected in disconnect " + isConnected);
        // unbindService runs only after a bind that returned true, and resetting the flag makes a
        // second disconnect do nothing. Command_intf and call_back are left as they are.
        if (isConnected) {
            ctx.getApplicationContext().unbindService(mServiceConnection);
            isConnected = false;
        }
    }

    /**
     * Returns the service's reply, or an empty string when the call throws, including when
     * Command_intf is still null.
     */
    public String command(int type,String value){
        String res ="";
        try {
            try {
                 res = Command_intf.command_exec(type, value);
                 Log.d(TAG,"result is " + res);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        }
        return res;
    }


    /**
     * Returns false both when no update is needed and when the call fails, so callers cannot tell
     * the two apart.
     */
    public boolean need_ota(String path){
        boolean result = false;
        try {
            try {
                result = Command_intf.need_ota(path);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Returns nothing. A RemoteException is only printed, and any other failure is dropped.
     */
    public void glasses_ota(String filename){
        try {
            Command_intf.glasses_do_ota(filename);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
    }

    /**
     * Sends no arguments and handles failures the same way as glasses_ota.
     */
    public void start_sdk(){
        try {
            Command_intf.start_sdk();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
    }

}
