/*
 * Base class for controller back-ends. It holds the context, the event callback and a data type,
 * leaves open, reset, close and getFunction to subclasses, and gives empty vibration and head-pose
 * methods plus a fixed version string. The AVAILABLE_STATE constants are distinct powers of two,
 * so they can be ORed into one capability mask.
 */
package ai.nreal.controller;

import android.content.Context;
import android.os.Bundle;

public abstract class Device {
    public final static int NR_CONTROLLER_AVAILABLE_STATE_NONE = 0;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_POSITION = 1;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_ROATATION = 2;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_GYRO = 4;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_ACCEL = 8;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_MAG = 16;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_BATTERY_LEVEL = 32;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_CHARGING = 64;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_RECENTER = 128;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_HAPTIC_VIBRATE = 256;
    public final static int NR_CONTROLLER_AVAILABLE_STATE_TIMESTAMP = 512;
    public final static int HANDSET = 1;
    Context mContext;
    /**
     * Starts at NONE (0); getDataType returns whatever a subclass assigns here.
     */
    int mType = NR_CONTROLLER_AVAILABLE_STATE_NONE;
    protected IControllerEventCallback callback;

    abstract boolean open();
    abstract void reset();
    abstract void close();
    abstract int getFunction();

    Device(Context context, IControllerEventCallback callback) {
        mContext = context;
        this.callback = callback;
    }

    void hapticVibrate(long duration, float frequency, float amplitude) {}
    void hapticVibrate(byte[] info) {}
    int getDataType(){return mType;}
    void setHmdRotPos(byte[] rot_pos){};
    String getVersion() {
        return "default version";
    }

    /**
     * Sends the 3DOF algorithm's orientation as 3DF data: q0 to q3, four little-endian floats.
     */
    void sendQuaternion() {
        // Each q[i] is a one-element array that Utils.getQuaternion fills as an output parameter.
        float[][] q = new float[4][1];
        Utils.getQuaternion(q[0], q[1], q[2], q[3]);
        byte[] data = new byte[16];
        for (int i = 0; i < 4; i++) {
            // Component i goes to bytes i*4 to i*4+3, so q0 occupies bytes 0 to 3 and q3 occupies
            // bytes 12 to 15.
            System.arraycopy(Utils.float2byte(q[i][0], 4), 0, data, i * 4, 4);
        }
        Bundle bundle = new Bundle();
        bundle.putByteArray("data_event", data);
        // callback must still be set; Controller.close sets it to null.
        callback.on3DFEvent(bundle);
    }
}
