/*
 * A lazily created, process-wide singleton that owns one started HandlerThread and a Handler on
 * its looper. The holder class delays creating both until the first getInstance call.
 */
package ai.nreal.framework.net.binder;

import android.os.Handler;
import android.os.HandlerThread;

public class EventLoop {
    private static final String TAG = "EventLoop";
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private EventLoop() {
        handlerThread = new HandlerThread("EventLoop");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public HandlerThread getHandlerThread() {
        return handlerThread;
    }

    private static class EventLoopLoader {
        private static final EventLoop INSTANCE = new EventLoop();
    }

    public static EventLoop getInstance() {
        return EventLoopLoader.INSTANCE;
    }

    /**
     * Quits the looper but keeps the instance, so anything posted to its handler afterwards does
     * not run.
     */
    public static void StopEventLoop() {
        getInstance().getHandlerThread().quit();
    }
}
