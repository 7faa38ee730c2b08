/*
 * Relays each DisplayManager added, removed or changed callback to native code with the display id
 * and event code 1, 2 or 3 respectively, ignoring the native result.
 */
package ai.nreal.sdk;

import android.hardware.display.DisplayManager;

public class PrimaryDisplayListener implements DisplayManager.DisplayListener {
    /**
     * Passed unchanged on every event.
     */
    private long mNativeHandle;
    public PrimaryDisplayListener(long nativeHandle) {
        this.mNativeHandle = nativeHandle;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        nativePrimaryDisplayEvent(mNativeHandle, displayId, 1);
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        nativePrimaryDisplayEvent(mNativeHandle, displayId, 2);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        nativePrimaryDisplayEvent(mNativeHandle, displayId, 3);
    }

    public native int nativePrimaryDisplayEvent(long nativeHandle, int displayID, int event);
}
