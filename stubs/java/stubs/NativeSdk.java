package stubs;

import ai.nreal.sdk.GlassesDisplay;
import ai.nreal.sdk.GlassesListener;
import ai.nreal.sdk.PrimaryDisplayListener;

import android.view.Surface;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's native display code, as shadows of the native methods of GlassesDisplay,
 * GlassesListener and PrimaryDisplayListener: each keeps and prints the handle and what it was
 * handed.
 */
public class NativeSdk {
    /** What native code received, in order, as "handle what". */
    public static final List<String> received = new ArrayList<>();
    /** The surface and the view native code was handed last. */
    public static Surface surface;
    public static View view;

    private static int keep(long handle, String what) {
        System.out.println("native <- " + handle + " " + what);
        received.add(handle + " " + what);
        return 0;
    }

    @Implements(GlassesDisplay.class)
    public static class Display {
        @Implementation
        protected int nativeOnControllerSufaceCreate(long nativeHandle, Surface surface) {
            NativeSdk.surface = surface;
            return keep(nativeHandle, "surface " + surface);
        }

        @Implementation
        protected int nativeRunOnGlassesDisplay(long nativeHandle, View view) {
            NativeSdk.view = view;
            keep(nativeHandle, "view " + view);
            return view == null ? -1 : 0;
        }
    }

    @Implements(GlassesListener.class)
    public static class Listener {
        @Implementation
        protected int nativeGlassesDisplayOnShow(long nativeHandle) {
            return keep(nativeHandle, "dialog shown");
        }

        @Implementation
        protected int nativeGlassesDisplayOnCancel(long nativeHandle) {
            return keep(nativeHandle, "dialog cancelled");
        }
    }

    @Implements(PrimaryDisplayListener.class)
    public static class Displays {
        @Implementation
        protected int nativePrimaryDisplayEvent(long nativeHandle, int displayID, int event) {
            return keep(nativeHandle, "display " + displayID + " event " + event);
        }
    }
}
