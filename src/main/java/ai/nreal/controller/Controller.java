/*
 * Entry point for Unity or native code. It opens the Oreo device and falls back to the handset
 * when Oreo fails to open. It then sends the device's 3DF and battery events either to Unity
 * messages or to a native handle. One of the set-up methods must run before anything else, since
 * every other method uses mDevice, and reset() also uses resetLock. reset() only raises a flag;
 * the device reset itself runs inside the next 3DF event, after that event's data has been sent.
 */
package ai.nreal.controller;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Controller {

    private static final String TAG = "NRControllerJAVA";
    private Context mContext;
    private Device mDevice;
    private String unityBatGameObj = "";
    private String unityBatFunc = "";
    private String unity3DFGameObj = "";
    private String unity3DFFunc = "";
    /**
     * Guards needResetAlgorithm, which reset() sets and the 3DF callback clears.
     */
    private Object resetLock;
    private boolean needResetAlgorithm;

    /**
     * @param context is a instance of android context that from unity or native context
     */
    public void setUp(Object context) {
        // The plain Object is cast to Context, so passing anything else throws ClassCastException.
        setUp((Context) context, null);
    }

    /**
     * @param context is a instance of android context that from unity or native context
     * @param callback is a implement of IControllerEventCallback interface function
     */
    public void setUp(Context context, IControllerEventCallback callback) {
        mContext = context;
        // reset() synchronizes on resetLock, which both set-ups create.
        resetLock = new Object();
        needResetAlgorithm = false;

        // The default callback sends to whichever Unity object and method the set...GameObjAndFunc
        // calls have stored; both start empty.
        if (callback == null) {
            callback = new IControllerEventCallback() {
                @Override
                public void on3DFEvent(Bundle bundle) {
                    // The raw 3DF bytes are sent to Unity as a hex string.
                    UnityPlayer.UnitySendMessage(unity3DFGameObj, unity3DFFunc, Utils.bytesToHex(bundle.getByteArray("data_event")));
                    synchronized (resetLock) {
                        // Checking and clearing under the lock means one reset() call causes at
                        // most one device reset, even if reset() is called again meanwhile.
                        if (needResetAlgorithm) {
                            needResetAlgorithm = false;
                            mDevice.reset();
                        }
                    }
                }
                @Override
                public void onBattaryEvent(Bundle bundle) {
                    UnityPlayer.UnitySendMessage(unityBatGameObj, unityBatFunc, bundle.getString("batt_event"));
                }
            };
        }

        mDevice = new Oreo(mContext, callback);
        if(!mDevice.open()) {
            Log.w(TAG, "Oreo init faild and use handset.");
            mDevice = new Handset(mContext, callback);
            mDevice.open();
        }
    }

    public void setUpNative(Object context, long handle) {
        mContext = (Context) context;
        // Stored in a static field on Utils, so one handle is shared by every Controller instance.
        Utils.mNativeHandle = handle;
        resetLock = new Object();
        needResetAlgorithm = false;

        IControllerEventCallback callback = new IControllerEventCallback() {
            @Override
            public void on3DFEvent(Bundle bundle) {
                Utils.send3dfData(bundle.getByteArray("data_event"));
                synchronized (resetLock) {
                    if (needResetAlgorithm) {
                        needResetAlgorithm = false;
                        mDevice.reset();
                    }
                }
            }
            @Override
            public void onBattaryEvent(Bundle bundle){

            }
        };

        mDevice = new Oreo(mContext, callback);
        if(!mDevice.open()) {
            Log.w(TAG, "Oreo init faild and use handset.");
            mDevice = new Handset(mContext, callback);
            mDevice.open();
        } else {
            Log.i(TAG, "open oreo success.");
        }
    }

    public void close() {
        // After close, mDevice and resetLock are null, so only a new setUp makes the other methods
        // usable again.
        mDevice.close();
        mDevice.callback = null;
        mDevice = null;
        unity3DFGameObj = null;
        unity3DFFunc = null;
        unityBatGameObj = null;
        unityBatFunc = null;
        resetLock = null;
        System.gc();
    }

    public void setBatGameObjAndFunc(String gameObj, String callback) {
        unityBatGameObj = gameObj;
        unityBatFunc = callback;
    }

    public void set3DFGameObjAndFunc(String gameObj, String callback) {
        unity3DFGameObj = gameObj;
        unity3DFFunc = callback;
    }

    public void reset() {
        synchronized (resetLock) {
            needResetAlgorithm = true;
        }
    }

    public int getFunction() {
         return mDevice.getFunction();
    }

    public int getControllerType(){
        return mDevice.getDataType();
    }

    public void vibrate(long duration, float freq, float amp) {
        mDevice.hapticVibrate(duration, freq, amp);
    }

    public void vibrate(byte[] info) {
        mDevice.hapticVibrate(info);
    }

    public String getVersion() {
        return mDevice.getVersion();
    }
}
