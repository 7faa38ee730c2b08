/*
 * Owns one presentation virtual display that renders into an ImageReader and mirrors its latest
 * frame into a native texture. Construction sizes and creates the display and registers a display
 * listener. New frames only set a flag; update() then copies the newest image's HardwareBuffer
 * into the texture, which getTexture() must have created first. When the display's size changes,
 * the listener tears down the reader and texture, rebuilds the reader at the new size on the same
 * display and notifies the callback, while release() unregisters the listener before freeing the
 * reader, texture and display.
 */
package ai.nreal.launcher.display;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class VirtualDisplayContext {

    private final String TAG = "VirtualDisplayContext";

    public interface DisplayChangedCallback {
        void beforeReleaseResource();

        void onDisplayChanged(int width, int height);
    }

    private Context context;

    private String name;
    private DisplayManager displayManager;
    private WindowManager windowManager;
    /**
     * Once set, these metrics override the requested size and dpi.
     */
    private DisplayMetrics metrics = null;
    private boolean useDefaultDisplayMetrics;

    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    /**
     * Set by the reader's listener and cleared only after a frame has been copied into the
     * texture.
     */
    private boolean imageUpdated;
    private int requestedWidth, requestedHeight, requestDpi;

    private HardwareBuffer hardwareBuffer = null;

    /**
     * -1 means no texture exists yet or it was deleted.
     */
    private int texture = -1;

    private DisplayChangedCallback onDisplayChangedCallback;

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            imageUpdated = true;
        }
    }

    public VirtualDisplayContext(Context context, String name, boolean useDefaultDisplayMetrics,
                                 int width, int height, int dpi) {
        this.context = context;
        this.name = name;
        this.useDefaultDisplayMetrics = useDefaultDisplayMetrics;
        this.requestedWidth = width;
        this.requestedHeight = height;
        this.requestDpi = dpi;

        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        createContext();
    }

    private void createContext() {
        // The size and dpi must be settled before the reader and display are created at that size.
        setupDisplayParameters();
        setupVirtualDisplay();

        // A null handler delivers display callbacks on the calling thread's looper.
        displayManager.registerDisplayListener(displayListener, null);
    }

    /**
     * With no metrics yet, they come from the default display when no virtual display exists and
     * defaults were asked for, or from the existing virtual display if there is one. If metrics
     * are still null after that, the constructor's width, height and dpi stand.
     */
    private void setupDisplayParameters() {
        if (metrics == null) {
            if (virtualDisplay == null && useDefaultDisplayMetrics) {
                metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
            }
            else if (virtualDisplay != null ) {
                metrics = new DisplayMetrics();
                virtualDisplay.getDisplay().getMetrics(metrics);
            }
        }
        if (metrics != null){
            requestedWidth = metrics.widthPixels;
            requestedHeight = metrics.heightPixels;
            requestDpi = metrics.densityDpi;
        }
    }

    private void setupVirtualDisplay() {
        // The reader holds at most two RGBA_8888 images, and the display is sized from the reader
        // so the two always agree.
        imageReader = ImageReader.newInstance(requestedWidth, requestedHeight, PixelFormat.RGBA_8888, 2);

        if (virtualDisplay == null) {
            // On the first call only, the display is created as a presentation display drawing
            // into the reader's surface.
            virtualDisplay = displayManager.createVirtualDisplay(name, imageReader.getWidth(), imageReader.getHeight(),
                    requestDpi, imageReader.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        }
        else {
            Log.e(TAG, "setupVirtualDisplay: resizing display" );
            // Later calls keep the same display and its id, pointing it at the new surface before
            // resizing.
            virtualDisplay.setSurface(imageReader.getSurface());
            virtualDisplay.resize(requestedWidth,requestedHeight,requestDpi);
        }

        // A null handler runs the listener on the calling thread's looper.
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);
    }

    public void setDisplayChangedCallback(DisplayChangedCallback onDisplayChangedCallback) {
        this.onDisplayChangedCallback = onDisplayChangedCallback;
    }

    public String getName() {
        return name;
    }

    public int getDisplayId() {
        // Valid only while the display exists; after release() virtualDisplay is null.
        return virtualDisplay.getDisplay().getDisplayId();
    }

    public int getWidth() {
        // Reports the display's actual size once metrics are known, and the requested size before
        // that.
        return metrics != null ? metrics.widthPixels : requestedWidth;
    }

    public int getHeight() {
        return metrics != null ? metrics.heightPixels : requestedHeight;
    }

    public int getRotation() {
        return virtualDisplay.getDisplay().getRotation();
    }

    public ImageReader getImageReader() {
        return imageReader;
    }

    public Image getImage() {
        // Drops older queued images and returns null when none is ready; the caller must close the
        // result.
        return this.imageReader.acquireLatestImage();
    }

    public boolean isImageUpdated() {
        return this.imageUpdated;
    }


    /**
     * Creates the texture lazily, and if creation returns -1 the next call tries again.
     */
    public int getTexture() {
        if (texture == -1) {
            texture = Graphics.createTexture();
            if (texture == -1) {
                Log.w(TAG, "Create texture failed.");
            }
        }
        return texture;
    }

    /**
     * Does nothing until a frame has arrived and getTexture() has produced a texture. The previous
     * buffer is closed first, so only the newest frame's buffer is held; the image itself is
     * closed right after upload while its buffer is kept. If no image is available, the flag stays
     * set and the next call retries.
     */
    public void update() {
        if (isImageUpdated() && texture != -1) {
            if (hardwareBuffer != null) {
                hardwareBuffer.close();
            }

            Image image = getImage();
            if (image == null) {
                Log.w(TAG, "image updated but it's null now");
            }
            else {
                hardwareBuffer = image.getHardwareBuffer();
                Graphics.updateHardwareBufferToTexture(hardwareBuffer, texture);
                image.close();
                imageUpdated = false;
            }
        }
    }

    /**
     * Frees the reader, buffer and texture but not the display, so a size change can rebuild the
     * reader on the same display.
     */
    private void releaseResources() {
        if (hardwareBuffer != null) {
            hardwareBuffer.close();
            hardwareBuffer = null;
        }

        // The listener is detached before the reader is closed, so no callback fires against a
        // closed reader.
        imageReader.setOnImageAvailableListener(null, null);
        imageReader.close();
        imageReader = null;

        if (texture != -1) {
            Graphics.deleteTexture(texture);
            texture = -1;
        }

        imageUpdated = false;
    }

    private void closeVirtualDisplay() {
        virtualDisplay.release();
        virtualDisplay = null;
    }

    public void release() {
        // Unregistered first, so a later display change cannot rebuild the reader during teardown.
        displayManager.unregisterDisplayListener(displayListener);
        releaseResources();
        closeVirtualDisplay();
    }

    private DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.i(TAG, "onDisplayAdded: " + displayId);
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            if (virtualDisplay != null  && displayId == getDisplayId()) {
                Log.i(TAG, "onDisplayRemoved: " + getDisplayId());
            }

        }

        @Override
        public void onDisplayChanged(int displayId) {

            // Events for other displays, or arriving after release, are ignored.
            if (virtualDisplay == null || displayId != virtualDisplay.getDisplay().getDisplayId()) {
                return;
            }

            Display display = virtualDisplay.getDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            Log.i(TAG, "Display metrics before:" + VirtualDisplayContext.this.metrics);
            Log.i(TAG, "metrics changed: " + metrics);

            // Changes that keep width and height, such as a density-only change, are ignored. A
            // requested 1920x1080 turning into 1080x1920 goes on to a rebuild.
            if (metrics.heightPixels == requestedHeight && metrics.widthPixels == requestedWidth) {
                Log.e(TAG, "Same, ignore display change: ");
                return;
            }

            // The catch also absorbs the NullPointerException thrown when no callback is set, so
            // the rebuild still happens.
            try {
                onDisplayChangedCallback.beforeReleaseResource();
            } catch (Exception e) {
                Log.e(TAG, "beforeReleaseResource: " + e);
            }

            Log.e(TAG, "onDisplayChanged: Changing display");

            releaseResources();

            // Stored so getWidth/getHeight report the new size, and taken as the requested size so
            // that the reader is rebuilt at it. The texture is now -1 until getTexture() is called
            // again.
            VirtualDisplayContext.this.metrics = metrics;
            setupDisplayParameters();
            // The reader is rebuilt at the new size while the display keeps its id, so the
            // manager's id map stays valid; in the example above the callback then receives 1080
            // and 1920.
            setupVirtualDisplay();

            Log.e(TAG, "onDisplayChanged: screen recreated");
            if (onDisplayChangedCallback != null) {
                Log.e(TAG, "onDisplayChanged: calling callback");
                onDisplayChangedCallback.onDisplayChanged(metrics.widthPixels, metrics.heightPixels);
            }

        }
    };
}
