/*
 * Robolectric tests of glasses_api. They cover device polling and permission over devices attached
 * by GlassesExample, binding to the glasses service, commands sent through a binder proxy, and the
 * update flow. Callback events are collected as strings in Events.seen.
 */
package ai.nreal.glasses.control.Sdk;

import static examples.GlassesExample.GLASSES;
import static examples.GlassesExample.attach;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.glasses.api.service;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import examples.GlassesExample;
import examples.GlassesExample.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GlassesApiTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final glasses_api api = new glasses_api();
    private final Events events = new Events();

    /**
     * Robolectric delivers the service connection on the main looper, so the looper is idled
     * before the API is used as connected.
     */
    private void connect(IEvent_cb cb) {
        api.connect_glasses(null, context, cb);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A binder that reaches the given one only through transact, as one in another process does. */
    private static IBinder remote(IBinder local) {
        // A plain Binder has no local interface attached, so Stub.asInterface on it builds a
        // proxy, and every call is marshalled through parcels.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void pollingFindsTheGlassesAndFailsWithoutAudioAfterRetries() {
        // Without GLASSES[1], polling returns false only after retrying for at least seven
        // seconds; once GLASSES[1] is attached, polling succeeds.
        attach(context, true, GLASSES[0], GLASSES[2], GLASSES[3]);
        long start = System.currentTimeMillis();
        assertFalse(api.polling_device(context));
        assertTrue(System.currentTimeMillis() - start >= 7000);
        attach(context, true, GLASSES[1]);
        assertTrue(api.polling_device(context));
    }

    @Test
    public void permissionNeedsEveryDeviceRgbIncluded() {
        // Permission holds when every device is attached with the flag true. It fails after
        // GLASSES[2] is attached with the flag false.
        attach(context, true, GLASSES);
        api.polling_device(context);
        assertTrue(api.permission_device());
        attach(context, false, GLASSES[2]);
        api.polling_device(context);
        assertFalse(api.permission_device());
    }

    @Test
    public void serviceEventsReachTheCallbackOnceGivenAndStopAfterDisconnect() {
        GlassesExample.runService(context);
        // Connecting without a callback and starting records nothing. After connecting with
        // Events, one start yields "connect 0". After disconnect, starting adds no event, and one
        // service connection is unbound.
        connect(null);
        api.start_sdk();
        connect(events);
        api.start_sdk();
        assertEquals(Arrays.asList("connect 0"), events.seen);
        api.disconnect_glasses(context);
        api.start_sdk();
        assertEquals(1, events.seen.size());
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
    }

    @Test
    public void commandsSetAndGetThroughTheServiceProxy() {
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context.getPackageName(), "ai.nreal.glasses.api.service"),
                remote(Robolectric.buildService(service.class).create().get().onBind(null)));
        // Before connecting, commands answer an empty string. A duty of 30 is echoed when set and
        // read back afterwards, while brightness, which is never set, stays empty.
        assertEquals("", api.command(glasses_api.GLASSES_CMD_GET_DUTY, null));
        connect(events);
        assertEquals("", api.command(glasses_api.GLASSES_CMD_GET_DUTY, null));
        assertEquals("30", api.command(glasses_api.GLASSES_CMD_SET_DUTY, "30"));
        assertEquals("30", api.command(glasses_api.GLASSES_CMD_GET_DUTY, null));
        assertEquals("", api.command(glasses_api.GLASSES_CMD_GET_BRIGHTNESS, null));

        // The private receiver is reached by reflection and called through a proxy, as the service
        // would call it. The RemoteException is wrapped because the test method declares none.
        IGlassesEvent receiver = ReflectionHelpers.getField(api, "EventReceiver");
        try {
            IGlassesEvent.Stub.asInterface(remote(receiver.asBinder())).onFinish(true);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        assertEquals(Arrays.asList("finish true"), events.seen);
    }

    @Test
    public void updateChecksTheFileAndReportsProgress() throws IOException {
        // Update calls made before connecting put nothing into Events. A missing file needs no
        // update and ends with "finish false". After 5000 zero bytes are written, the file needs
        // an update, and progress 81 then 100 precede "finish true".
        assertFalse(api.need_ota("/nowhere"));
        api.glasses_ota("/nowhere");
        api.start_sdk();
        GlassesExample.runService(context);
        connect(events);
        File update = new File(context.getCacheDir(), "update.bin");
        assertFalse(api.need_ota(update.getPath()));
        api.glasses_ota(update.getPath());
        assertEquals(Arrays.asList("finish false"), events.seen);

        try (FileOutputStream out = new FileOutputStream(update)) {
            out.write(new byte[5000]);
        }
        events.seen.clear();
        assertTrue(api.need_ota(update.getPath()));
        api.glasses_ota(update.getPath());
        assertEquals(Arrays.asList("progress 81", "progress 100", "finish true"), events.seen);
    }
}
