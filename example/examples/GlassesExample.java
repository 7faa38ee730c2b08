package examples;

import static org.robolectric.Shadows.shadowOf;

import ai.nreal.glasses.api.service;
import ai.nreal.glasses.control.Sdk.IEvent_cb;
import ai.nreal.glasses.control.Sdk.glasses_api;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's and the system's part of the glasses-control client: the glasses' USB devices are
 * attached, the glasses service runs, and the app finds the devices, binds the service and
 * sends it commands, an update and a start.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesExample {

    /** The glasses' USB devices as {vendor, product}: OV580 camera, audio, RGB camera, HID. */
    public static final int[][] GLASSES = {{1449, 0x0580}, {3034, 19319}, {2071, 2313}, {0x0486, 0x573c}};

    /** Attaches USB devices, each with or without the app's permission. */
    public static void attach(Application context, boolean permitted, int[]... devices) {
        ShadowUsbManager usb = shadowOf(context.getSystemService(UsbManager.class));
        for (int[] d : devices) {
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + d[0] + "_" + d[1], d[0], d[1], 0, 0, 0,
                    "maker", "product", "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                    .build(new IUsbSerialReader.Default());
            usb.addOrUpdateUsbDevice(device, permitted);
        }
    }

    /** The system runs the glasses service and lets bindService reach its binder. */
    public static void runService(Application context) {
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context.getPackageName(), "ai.nreal.glasses.api.service"),
                Robolectric.buildService(service.class).create().get().onBind(null));
    }

    /** An IEvent_cb that prints and keeps each event. */
    public static class Events implements IEvent_cb {
        public final List<String> seen = new ArrayList<>();

        private void saw(String event) {
            System.out.println("event: " + event);
            seen.add(event);
        }

        @Override public void onEvent(byte[] data) { saw("event " + new String(data)); }
        @Override public void onProgress(int percentage) { saw("progress " + percentage); }
        @Override public void onFinish(boolean success) { saw("finish " + success); }
        @Override public void onConnect(int data) { saw("connect " + data); }
        @Override public void onDisconnect() { saw("disconnect"); }
    }

    @Test
    public void run() throws IOException {
        Application context = RuntimeEnvironment.getApplication();
        attach(context, true, GLASSES);
        runService(context);

        glasses_api api = new glasses_api();
        System.out.println("polling_device: " + api.polling_device(context));
        System.out.println("permission_device: " + api.permission_device());
        api.connect_glasses(null, context, new Events());
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("set brightness: " + api.command(glasses_api.GLASSES_CMD_SET_BRIGHTNESS, "5"));
        System.out.println("get brightness: " + api.command(glasses_api.GLASSES_CMD_GET_BRIGHTNESS, null));

        File update = new File(context.getCacheDir(), "glasses.bin");
        try (FileOutputStream out = new FileOutputStream(update)) {
            out.write(new byte[10000]);
        }
        System.out.println("need_ota: " + api.need_ota(update.getPath()));
        api.glasses_ota(update.getPath());
        api.start_sdk();
        api.disconnect_glasses(context);
        System.out.println("disconnected");
    }
}
