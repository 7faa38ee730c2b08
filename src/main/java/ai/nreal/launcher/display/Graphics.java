/*
 * Native texture helpers from the "graphics" library, which is loaded once when the class is
 * initialized; VirtualDisplayContext treats a texture id of -1 as no texture.
 */
package ai.nreal.launcher.display;

import android.hardware.HardwareBuffer;

public class Graphics {
    public static native int createTexture();
    public static native void deleteTexture(int texture);

    public static native boolean updateHardwareBufferToTexture(HardwareBuffer hardwareBuffer, int textureID);

    public static native void clearCachedResources();

    static {
        System.loadLibrary("graphics");
    }
}
