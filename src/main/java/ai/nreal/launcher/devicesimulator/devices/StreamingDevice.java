/*
 * Builds a device whose screen is encoded and streamed over a desktop connection sized from the
 * crop rectangle. createConnection opens that connection. createScreen sizes the video from the
 * crop's content rectangle, builds the streaming screen and points it at the connection. Because
 * createScreen casts the shared connection field to DesktopConnection, it relies on that field
 * holding what createConnection returned.
 */
package ai.nreal.launcher.devicesimulator.devices;

import ai.nreal.launcher.devicesimulator.Options;
import ai.nreal.launcher.devicesimulator.common.Size;
import ai.nreal.launcher.devicesimulator.communication.DesktopConnection;
import ai.nreal.launcher.devicesimulator.communication.IConnection;
import ai.nreal.launcher.devicesimulator.display.Screen;
import ai.nreal.launcher.devicesimulator.display.ScreenInfo;
import ai.nreal.launcher.devicesimulator.display.StreamingScreen;
import ai.nreal.launcherproxy.BuildConfig;

import android.graphics.Rect;

import java.io.IOException;

public class StreamingDevice extends Device {
    private StreamingScreen streamingScreen;

    public StreamingDevice(Options options) throws IOException {
        super(options);
    }

    @Override
    protected IConnection createConnection() throws IOException {
        // The connection takes the crop rectangle's width and height, so a crop of 1080x1920 opens
        // with Size(1080, 1920).
        return DesktopConnection.open(new Size(options.getCrop().width(), options.getCrop().height()), true);
    }

    @Override
    protected Screen createScreen() {
        // configure screen
        ScreenInfo screenInfo = computeScreenInfo(options.getCrop());

        Rect contentRect = screenInfo.getContentRect();
        Size videoSize = computeVideoSize(contentRect.width(), contentRect.height(), options.getMaxSize());
        streamingScreen = new StreamingScreen(screenInfo, videoSize, options.getSendFrameMeta(), options.getBitRate(), 60, 10);
        streamingScreen.streamTo((DesktopConnection) connection);

        return streamingScreen;
    }

    /**
     * Rounds both sides down to a multiple of 8. When maxSize is positive, it caps the longer side
     * at maxSize and scales the shorter side to match, rounded to the nearest multiple of 8; a
     * maxSize of zero or less keeps the rounded size. Example: 1080x1920 with maxSize 1024 is
     * portrait, so minorExact = 1080*1024/1920 = 576 and (576+4)&~7 = 576, giving 576x1024.
     */
    private static Size computeVideoSize(int w, int h, int maxSize) {
        w &= ~7; // in case it's not a multiple of 8
        h &= ~7;

        if (maxSize > 0) {
            if (BuildConfig.DEBUG && maxSize % 8 != 0) {
                throw new AssertionError("Max size must be a multiple of 8");
            }
            // A square size counts as landscape, which gives the same result as portrait would.
            boolean portrait = h > w;
            int major = portrait ? h : w;
            int minor = portrait ? w : h;
            if (major > maxSize) {
                int minorExact = minor * maxSize / major;
                // +4 to round the value to the nearest multiple of 8
                minor = (minorExact + 4) & ~7;
                major = maxSize;
            }
            w = portrait ? minor : major;
            h = portrait ? major : minor;
        }

        return new Size(w, h);
    }
}
