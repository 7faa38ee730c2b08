/*
 * Hands a Unity activity's existing content view, and a new surface, to native code, identifying
 * each call by a native handle. The constructor keeps the content root's first child as the
 * primary view and builds a SurfaceView whose Surface goes to native code once it is created.
 * startDisplay and stopDisplay post native calls onto the UI thread, and stopDisplay may put the
 * primary view back.
 */
package ai.nreal.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class GlassesDisplay {

    private String Tag = "NRGlassesDisplay";
    private Activity mActivity;
    private SurfaceView mMainSurfaceView;
    private long mNativeHandle;
    private View mPrimaryView;

    public GlassesDisplay(final Activity unityActivity, long nativeHandle) {
        mActivity = unityActivity;
        mNativeHandle = nativeHandle;

        // Must run after the activity has set its content; if the content root has no children,
        // getChildAt(0) returns null and the primary view stays null.
        ViewGroup rootView = mActivity.findViewById(android.R.id.content);
        mPrimaryView = rootView.getChildAt(0);

        mMainSurfaceView = new SurfaceView(unityActivity);
        mMainSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Only surface creation is forwarded, using the handle given to the constructor;
                // size changes and destruction are not passed on.
                nativeOnControllerSufaceCreate(mNativeHandle, holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    public native int nativeOnControllerSufaceCreate(long nativeHandle, Surface surface);

    public SurfaceView getSurfaceView() {
        return mMainSurfaceView;
    }

    public void startDisplay(long nativeHandle) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int bDone = nativeRunOnGlassesDisplay(nativeHandle, mPrimaryView);
                Log.d(Tag, "startDisplay: " + bDone);
            }
        });
    }

    public void stopDisplay(long nativeHandle) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int bDone = nativeRunOnGlassesDisplay(nativeHandle, mPrimaryView);
                Log.d(Tag, "stopDisplay: " + bDone);
                // A native result of 0 makes the primary view the activity's content again.
                if (bDone == 0) {
                    mActivity.setContentView(mPrimaryView);//restore the original content view
                }
            }
        });
    }

    public native int nativeRunOnGlassesDisplay(long nativeHandle, View view);
}
