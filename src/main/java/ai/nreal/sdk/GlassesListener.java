/*
 * Holds one native handle and passes it to native code on each dialog show or cancel; the native
 * results are dropped.
 */
package ai.nreal.sdk;

import android.content.DialogInterface;

//Forwards dialog show and cancel events to native code
public class GlassesListener implements DialogInterface.OnCancelListener, DialogInterface.OnShowListener {
    private long mNativeHandle;

    public GlassesListener(long nativeHandle) {
        this.mNativeHandle = nativeHandle;
    }

    /**
     * Only show and cancel are reported, since just these two listener interfaces are implemented.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        nativeGlassesDisplayOnShow(mNativeHandle);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        nativeGlassesDisplayOnCancel(mNativeHandle);
    }

    public native int nativeGlassesDisplayOnCancel(long nativeHandle);

    public native int nativeGlassesDisplayOnShow(long nativeHandle);
}
