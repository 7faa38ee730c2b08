/*
 * Converts between bytes, ints, floats and hex text, and passes sensor samples and 3DOF start,
 * stop and data calls to native code. Each native method takes an explicit handle. The same-named
 * overloads without one pass mNativeHandle instead, so they all act on whatever value that field
 * holds when they are called.
 */
package ai.nreal.controller;

public class Utils {
    static native void calcIMU(long handle, float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz, long timestamp);
    static native void getQuaternion(long handle, float[] out_q0, float[] out_q1, float[] out_q2, float[] out_q3);
    static native void send3dfData(long handle, byte[] b);
    static native void start3DOF(long handle, int imu_device);
    static native void stop3DOF(long handle);
    /**
     * Starts at 0. Every handle-less wrapper below reads it again on each call.
     */
    public static  long mNativeHandle = 0;

    private static final char HEX_CHAR[] = {
            '0','1','2','3','4','5','6','7','8','9',
            'a','b','c','d','e','f'
    };
    /**
     * Each byte becomes two lowercase hex digits, high nibble first. The mask undoes sign
     * extension, so byte -1 gives (-1>>4)&0xf = 15 and -1&0xf = 15, which is "ff". An empty array
     * gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int index = 0;
        for(byte b : bytes) {
            chars[index++] = HEX_CHAR[(b>>4) & 0xf];
            chars[index++] = HEX_CHAR[b & 0xf];
        }
        return new String(chars);
    }

    /**
     * Little-endian order: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    static byte[] getBytes(int data){
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (data & 0xff);
        bytes[1] = (byte) ((data & 0xff00) >> 8);
        bytes[2] = (byte) ((data & 0xff0000) >> 16);
        bytes[3] = (byte) ((data & 0xff000000) >> 24);
        return bytes;
    }

    static byte[] float2byte(float data,int len)
    {
        int fbit = Float.floatToIntBits(data);
        // 把浮点数对应的32位2进制数作为int读出
        return getBytes(fbit);
    }

    /**
     * This is the inverse of getBytes and needs index+3 inside b. Each mask clears the sign
     * extension of the byte just merged. For example, {0x00, 0x00, (byte)0x80, 0x3f} builds
     * 0x3f800000, which is 1.0f.
     */
    static float byte2float(byte[] b, int index) {
        int l;
        l = b[index + 0];
        l &= 0xff;
        l |= (b[index + 1] << 8);
        l &= 0xffff;
        l |= (b[index + 2] << 16);
        l &= 0xffffff;
        l |= (b[index + 3] << 24);
        return Float.intBitsToFloat(l);
    }

    static void send3dfData(byte[] b) {
        send3dfData(mNativeHandle, b);
    }

    static void start3DOF(int imu_device) {
        start3DOF(mNativeHandle, imu_device);
    }

    static void stop3DOF() {
        stop3DOF(mNativeHandle);
    }

    static void calcIMU(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz, long timestamp) {
        calcIMU(mNativeHandle, gx, gy, gz, ax, ay, az, mx, my, mz, timestamp);
    }

    static void getQuaternion(float[] out_q0, float[] out_q1, float[] out_q2, float[] out_q3) {
        getQuaternion(mNativeHandle, out_q0, out_q1, out_q2, out_q3);
    }
}
