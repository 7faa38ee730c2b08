package stubs;

import ai.nreal.controller.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native 3DOF algorithm behind the native methods of ai.nreal.controller.Utils:
 * it keeps an orientation per handle, turns it by the gyroscope's rates over the time between
 * samples, and keeps the 3DF data sent to native code.
 */
@Implements(Utils.class)
public class Native3DOF {
    /** Orientation per handle as {w, x, y, z}. */
    public static final Map<Long, double[]> orientations = new HashMap<>();
    private static final Map<Long, Long> lastTimestamps = new HashMap<>();
    public static final List<byte[]> sent = new ArrayList<>();
    public static final List<Integer> started = new ArrayList<>();

    /** Forgets everything, as a new process would. */
    public static void reset() {
        orientations.clear();
        lastTimestamps.clear();
        sent.clear();
        started.clear();
    }

    @Implementation
    protected static void start3DOF(long handle, int imuDevice) {
        System.out.println("3DOF start handle=" + handle + " imu=" + imuDevice);
        orientations.put(handle, new double[] {1, 0, 0, 0});
        lastTimestamps.remove(handle);
        started.add(imuDevice);
    }

    @Implementation
    protected static void stop3DOF(long handle) {
        System.out.println("3DOF stop handle=" + handle);
        orientations.remove(handle);
        lastTimestamps.remove(handle);
    }

    @Implementation
    protected static void calcIMU(long handle, float gx, float gy, float gz, float ax, float ay, float az,
                                  float mx, float my, float mz, long timestamp) {
        double[] q = orientations.get(handle);
        Long last = lastTimestamps.put(handle, timestamp);
        if (q == null || last == null) {
            return;
        }
        double dt = (timestamp - last) / 1e9;
        double rate = Math.sqrt(gx * gx + gy * gy + gz * gz);
        if (rate == 0 || dt <= 0) {
            return;
        }
        double half = rate * dt / 2;
        double s = Math.sin(half) / rate;
        double[] d = {Math.cos(half), gx * s, gy * s, gz * s};
        orientations.put(handle, new double[] {
                q[0] * d[0] - q[1] * d[1] - q[2] * d[2] - q[3] * d[3],
                q[0] * d[1] + q[1] * d[0] + q[2] * d[3] - q[3] * d[2],
                q[0] * d[2] - q[1] * d[3] + q[2] * d[0] + q[3] * d[1],
                q[0] * d[3] + q[1] * d[2] - q[2] * d[1] + q[3] * d[0]});
    }

    @Implementation
    protected static void getQuaternion(long handle, float[] q0, float[] q1, float[] q2, float[] q3) {
        double[] q = orientations.getOrDefault(handle, new double[] {1, 0, 0, 0});
        q0[0] = (float) q[0];
        q1[0] = (float) q[1];
        q2[0] = (float) q[2];
        q3[0] = (float) q[3];
    }

    @Implementation
    protected static void send3dfData(long handle, byte[] b) {
        System.out.println("native <- 3DF data handle=" + handle + " " + Utils.bytesToHex(b));
        sent.add(b);
    }
}
