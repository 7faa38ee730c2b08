package stubs;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Stand-in for the input surface of the phone's video encoder, which Robolectric's MediaCodec
 * lacks: each frame posted on the surface is queued to the encoder as one input buffer holding
 * the frame's width and height (Robolectric's frames have no pixels), at the time it arrived.
 */
@Implements(MediaCodec.class)
public class EncoderSurface extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    /** The newest input surface handed out, for the system to draw frames on. */
    public static Surface latest;

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = codec.getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        ImageReader frames = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        frames.setOnImageAvailableListener(reader -> {
            reader.acquireLatestImage().close();
            int index = codec.dequeueInputBuffer(-1);
            ByteBuffer input = codec.getInputBuffer(index);
            input.putInt(width).putInt(height);
            codec.queueInputBuffer(index, 0, 8, System.nanoTime() / 1000, 0);
        }, new Handler(Looper.getMainLooper()));
        latest = frames.getSurface();
        return latest;
    }
}
