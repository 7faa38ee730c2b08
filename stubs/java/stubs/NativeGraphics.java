package stubs;

import ai.nreal.launcher.display.Graphics;

import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native texture library "graphics" behind ai.nreal.launcher.display.Graphics:
 * it loads no library, hands out texture ids and keeps, per texture, the size of the last
 * hardware buffer copied into it ({0, 0} before the first).
 */
@Implements(Graphics.class)
public class NativeGraphics {
    public static final Map<Integer, int[]> textures = new HashMap<>();
    private static int nextTexture = 1;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int createTexture() {
        int texture = nextTexture++;
        textures.put(texture, new int[] {0, 0});
        System.out.println("graphics: texture " + texture + " created");
        return texture;
    }

    @Implementation
    protected static void deleteTexture(int texture) {
        textures.remove(texture);
        System.out.println("graphics: texture " + texture + " deleted");
    }

    @Implementation
    protected static boolean updateHardwareBufferToTexture(HardwareBuffer hardwareBuffer, int textureID) {
        if (!textures.containsKey(textureID)) {
            return false;
        }
        textures.put(textureID, new int[] {hardwareBuffer.getWidth(), hardwareBuffer.getHeight()});
        System.out.println("graphics: texture " + textureID + " <- " + hardwareBuffer.getWidth() + "x" + hardwareBuffer.getHeight());
        return true;
    }

    @Implementation
    protected static void clearCachedResources() {
        textures.clear();
        System.out.println("graphics: cached resources cleared");
    }

    /**
     * The phone's graphics buffers, which Robolectric's images lack: a frame of a virtual display
     * gives a hardware buffer of its size.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class FrameBuffers extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected HardwareBuffer nativeGetHardwareBuffer() {
            return HardwareBuffer.create(getWidth(), getHeight(), HardwareBuffer.RGBA_8888, 1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
        }
    }
}
