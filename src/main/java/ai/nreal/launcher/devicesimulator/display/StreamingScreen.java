/*
 * Streams a screen to a desktop client as H.264 video. streamTo configures an AVC encoder that
 * takes its input from a surface, creates a presentation virtual display of the video size on that
 * surface, and starts a thread. The thread copies each encoded packet to the video socket, with a
 * 12-byte presentation-time and size header when sendFrameMeta is set. The volatile streaming flag
 * is shared with close, which clears it, joins the thread, then releases the display and the
 * codec.
 */
package ai.nreal.launcher.devicesimulator.display;

import ai.nreal.launcher.devicesimulator.common.Point;
import ai.nreal.launcher.devicesimulator.common.Position;
import ai.nreal.launcher.devicesimulator.common.Size;
import ai.nreal.launcher.devicesimulator.communication.DesktopConnection;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * A virtual display of the video's size, encoded as H.264 and streamed to a desktop client.
 */
public class StreamingScreen extends Screen {
    private static final String TAG = "StreamingScreen";
    /**
     * Ten milliseconds. dequeueOutputBuffer returns within this time even with no output, so the
     * loop rechecks streaming and close's join waits about this long at most after the flag drops.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000;

    private final Size videoSize;
    private final boolean sendFrameMeta;
    private final int bitRate;
    private final int frameRate;
    private final int iFrameInterval;

    private MediaCodec codec;
    private VirtualDisplay display;
    private Thread encoder;
    /**
     * Volatile, so the encoder thread sees close setting it to false.
     */
    private volatile boolean streaming;

    public StreamingScreen(ScreenInfo screenInfo, Size videoSize, boolean sendFrameMeta, int bitRate, int frameRate,
                           int iFrameInterval) {
        super(screenInfo);
        this.videoSize = videoSize;
        this.sendFrameMeta = sendFrameMeta;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
    }

    /**
     * Runs from Screen's constructor, before the fields above are set: the display and its encoder
     * are made in streamTo.
     */
    @Override
    protected void open() {
    }

    /**
     * Shows the screen on a virtual display whose frames the encoder takes, and sends each encoded
     * packet to the client, after its presentation time and size when sendFrameMeta is set.
     */
    public void streamTo(DesktopConnection connection) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoSize.getWidth(), videoSize.getHeight());
        // COLOR_FormatSurface makes the codec take frames from an input surface instead of from
        // buffers the caller fills.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        DataOutputStream video;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            video = new DataOutputStream(connection.getVideoStream());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // createInputSurface is valid only after configure and before start, so these three calls
        // must stay in this order.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Context context = ActivityThread.currentApplication();
        display = context.getSystemService(DisplayManager.class).createVirtualDisplay(screenInfo.getName(),
                videoSize.getWidth(), videoSize.getHeight(), context.getResources().getDisplayMetrics().densityDpi,
                codec.createInputSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        codec.start();
        // Set before the thread starts, so its loop doesn't exit at once.
        streaming = true;
        encoder = new Thread(() -> sendPackets(video), TAG);
        encoder.start();
    }

    private void sendPackets(DataOutputStream video) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (streaming) {
                int index = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                // Negative results mean no buffer yet or a status change such as a new output
                // format. They are skipped and no bytes are sent.
                if (index < 0) {
                    continue;
                }
                ByteBuffer packet = codec.getOutputBuffer(index);
                // The bytes are copied out before releaseOutputBuffer, because the codec reuses
                // the buffer once it is released.
                byte[] bytes = new byte[info.size];
                packet.position(info.offset);
                packet.get(bytes);
                codec.releaseOutputBuffer(index, false);
                // The header is an 8-byte big-endian time in microseconds and a 4-byte size. A
                // packet of 5000 bytes goes out as 12 header bytes and then 5000 data bytes.
                // Without the header, the client gets the packets back to back.
                if (sendFrameMeta) {
                    video.writeLong(info.presentationTimeUs);
                    video.writeInt(info.size);
                }
                video.write(bytes);
                video.flush();
            }
        } catch (IOException e) {
            // the client is gone
            Log.i(TAG, "streaming ended: " + e);
        }
    }

    @Override
    public void close() {
        // encoder is null if streamTo never ran, and then there is nothing to stop.
        if (encoder == null) {
            return;
        }
        streaming = false;
        try {
            // Waits for the thread to leave its loop, so the codec is not stopped while the thread
            // is still using it.
            encoder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // the display stops showing frames before the encoder that takes them stops
        display.release();
        codec.stop();
        codec.release();
    }

    @Override
    public Point getPhysicalPoint(Position position) {
        // Maps no point: returns null for every position.
        return null;
    }

    /**
     * Rotation is ignored; the virtual display keeps the size it was created with.
     */
    @Override
    protected void onScreenRotated(int rotation) {

    }
}
