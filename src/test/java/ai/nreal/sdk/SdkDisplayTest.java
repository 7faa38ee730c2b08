/*
 * Drives GlassesDisplay, a dialog and display events through the examples.SdkExample helpers under
 * Robolectric. It then checks which view the activity shows and what the NativeSdk shadows
 * recorded, as "handle what" strings, in place of native code. Each test runs on a fresh activity,
 * with the shared record emptied first.
 */
package ai.nreal.sdk;

import static examples.SdkExample.addChangeAndRemoveDisplay;
import static examples.SdkExample.createSurface;
import static examples.SdkExample.showAndCancelDialog;
import static examples.SdkExample.showsPrimaryView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.NativeSdk;

@RunWith(RobolectricTestRunner.class)
public class SdkDisplayTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, already taken
     * through the lifecycle calls that setup makes.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void clearNative() {
        // received is static and outlives a test; without this, the count and exact-list asserts
        // would also see entries from earlier tests.
        NativeSdk.received.clear();
    }

    @Test
    public void glassesDisplayHandsSurfaceAndPrimaryViewAndRestoresIt() {
        TextView unity = new TextView(activity);
        activity.setContentView(unity);
        GlassesDisplay display = new GlassesDisplay(activity, 5L);
        display.startDisplay(5L);
        // startDisplay hands native code the view that was the content view when it ran.
        assertSame(unity, NativeSdk.view);
        activity.setContentView(display.getSurfaceView());
        Surface surface = createSurface(display);
        assertSame(surface, NativeSdk.surface);
        display.stopDisplay(5L);
        assertTrue(showsPrimaryView(activity, unity));
        // Exactly three calls reached native code across the start, the surface creation and the
        // stop.
        assertEquals(3, NativeSdk.received.size());
    }

    @Test
    public void stopAnsweredOtherThanZeroLeavesTheContentView() {
        GlassesDisplay display = new GlassesDisplay(activity, 5L);
        TextView other = new TextView(activity);
        activity.setContentView(other);
        display.stopDisplay(5L);
        assertTrue(showsPrimaryView(activity, other));
    }

    @Test
    public void dialogShowAndCancelReachNativeCode() {
        showAndCancelDialog(activity, 6L);
        // The list compares in order, so shown must come before cancelled, both tagged with handle
        // 6.
        assertEquals(Arrays.asList("6 dialog shown", "6 dialog cancelled"), NativeSdk.received);
    }

    @Test
    public void displayEventsReachNativeCodeAsOneTwoThree() {
        int id = addChangeAndRemoveDisplay(activity, 9L);
        // The expected order is event 1, then 3, then 2, each for the display id that the helper
        // returns.
        assertEquals(Arrays.asList("9 display " + id + " event 1", "9 display " + id + " event 3",
                "9 display " + id + " event 2"), NativeSdk.received);
    }
}
