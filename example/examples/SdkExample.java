package examples;

import static org.robolectric.Shadows.shadowOf;

import ai.nreal.sdk.GlassesDisplay;
import ai.nreal.sdk.GlassesListener;
import ai.nreal.sdk.PrimaryDisplayListener;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Native code's and the system's part of the SDK display helpers, in a Unity activity: the
 * glasses display started and stopped, a dialog shown and cancelled, displays added, changed and
 * removed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /** The system creates a SurfaceView's surface once it is shown; returns it. */
    public static Surface createSurface(GlassesDisplay display) {
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(display.getSurfaceView()).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return surface;
    }

    public static boolean showsPrimaryView(Activity activity, android.view.View primary) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) == primary;
    }

    /** A dialog with a GlassesListener of that handle, shown and cancelled. */
    public static void showAndCancelDialog(Activity activity, long handle) {
        Dialog dialog = new Dialog(activity);
        GlassesListener listener = new GlassesListener(handle);
        dialog.setOnShowListener(listener);
        dialog.setOnCancelListener(listener);
        dialog.show();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PrimaryDisplayListener of that handle registered while a display is added, changed and removed; returns its id. */
    public static int addChangeAndRemoveDisplay(Activity activity, long handle) {
        activity.getSystemService(DisplayManager.class).registerDisplayListener(new PrimaryDisplayListener(handle), null);
        int glasses = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        ShadowDisplayManager.changeDisplay(glasses, "w1280dp-h720dp");
        ShadowDisplayManager.removeDisplay(glasses);
        shadowOf(Looper.getMainLooper()).idle();
        return glasses;
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView unityView = new TextView(activity);
        activity.setContentView(unityView);

        GlassesDisplay display = new GlassesDisplay(activity, 7L);
        display.startDisplay(7L);
        // native code shows the controller's surface on the phone while the game runs on the glasses
        activity.setContentView(display.getSurfaceView());
        createSurface(display);
        display.stopDisplay(7L);
        System.out.println("content view restored: " + showsPrimaryView(activity, unityView));

        showAndCancelDialog(activity, 8L);
        addChangeAndRemoveDisplay(activity, 9L);
    }
}
