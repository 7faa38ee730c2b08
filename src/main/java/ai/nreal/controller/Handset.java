/*
 * Turns the phone's own motion sensors into controller output. open registers for gyroscope,
 * accelerometer and magnetometer events and starts the 3DOF algorithm. onSensorChanged stores the
 * latest accelerometer and magnetometer readings and feeds them, with each gyroscope sample, into
 * Utils.calcIMU, then sends the orientation. reset restarts the algorithm, and close unregisters
 * and stops it, so close must follow a successful open.
 */
package ai.nreal.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The phone itself as controller: its gyroscope, accelerometer and magnetometer feed the 3DOF
 * algorithm, and each gyroscope event sends the resulting orientation as 3DF data.
 */
public class Handset extends Device implements SensorEventListener {
    /**
     * Set only by open and used by close to unregister.
     */
    private SensorManager mSensorManager;
    /**
     * Latest accelerometer reading, overwritten by each event. It stays all zeros until the first
     * accelerometer event arrives, and calcIMU gets those zeros until then.
     */
    private final float[] mAccel = new float[3];
    private final float[] mMag = new float[3];

    Handset(Context context, IControllerEventCallback callback) {
        super(context, callback);
    }

    @Override
    boolean open() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Without a gyroscope nothing is registered, mType is left as it was and the algorithm is
        // not started, because gyroscope events alone drive the output.
        if (gyroscope == null) {
            return false;
        }
        mSensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        // The type and the 3DOF IMU id are both HANDSET.
        mType = HANDSET;
        Utils.start3DOF(HANDSET);
        return true;
    }

    @Override
    void reset() {
        // Stopping and then starting the algorithm again drops its accumulated state.
        Utils.stop3DOF();
        Utils.start3DOF(HANDSET);
    }

    @Override
    void close() {
        // Unregistering this listener without a sensor removes all three registrations at once.
        mSensorManager.unregisterListener(this);
        Utils.stop3DOF();
    }

    @Override
    int getFunction() {
        return NR_CONTROLLER_AVAILABLE_STATE_ROATATION | NR_CONTROLLER_AVAILABLE_STATE_GYRO
                | NR_CONTROLLER_AVAILABLE_STATE_ACCEL | NR_CONTROLLER_AVAILABLE_STATE_MAG
                | NR_CONTROLLER_AVAILABLE_STATE_RECENTER;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, mAccel, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, mMag, 0, 3);
                break;
            case Sensor.TYPE_GYROSCOPE:
                // The gyroscope sets the output rate: each gyroscope event produces one calcIMU
                // call and one quaternion, using whatever accelerometer and magnetometer values
                // came last. The event timestamp is in nanoseconds.
                Utils.calcIMU(event.values[0], event.values[1], event.values[2],
                        mAccel[0], mAccel[1], mAccel[2], mMag[0], mMag[1], mMag[2], event.timestamp);
                sendQuaternion();
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
