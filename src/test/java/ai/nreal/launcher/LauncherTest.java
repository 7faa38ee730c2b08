/*
 * Robolectric tests of the launcher's app and display helpers. ApplicationManager is built after
 * two installs: the test's own package, granted DELETE_PACKAGES, and a maps package. It is used to
 * start, raise and uninstall apps, watch package broadcasts and kill the process.
 * IconLoadingHelper is checked on the maps package. VirtualDisplayManager and
 * VirtualDisplayContext are checked through NativeGraphics.textures, which maps each texture id to
 * its width and height.
 */
package ai.nreal.launcher;

import static examples.LauncherExample.drawFrame;
import static examples.LauncherExample.install;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.launcher.display.VirtualDisplayContext;
import ai.nreal.launcher.display.VirtualDisplayManager;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.NativeGraphics;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ApplicationManager apps;
    private PackageInfo maps;

    @Before
    public void installApps() throws Exception {
        install(context, context.getPackageName(), 0, Manifest.permission.DELETE_PACKAGES);
        // maps is kept for the icon test.
        maps = install(context, "com.example.maps", 0);
        apps = new ApplicationManager(context);
    }

    @Test
    public void startsAppOnAKnownDisplayOnly() {
        // The display is created from Robolectric qualifiers. The id one past it is unknown, and
        // so is the package com.example.none; neither call starts an activity.
        int display = ShadowDisplayManager.addDisplay("w640dp-h360dp");
        apps.StartAppAtDisplay("com.example.maps", display + 1);
        apps.StartAppAtDisplay("com.example.none", display);
        assertNull(shadowOf(context).peekNextStartedActivity());
        apps.StartAppAtDisplay("com.example.maps", display);
        // The one started activity targets maps, with launch options naming the display.
        IntentForResult started = shadowOf(context).getNextStartedActivityForResult();
        assertEquals("com.example.maps", started.intent.getPackage());
        assertEquals(display, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
    }

    @Test
    public void bringsAppOrItselfToForeground() throws InterruptedException {
        apps.BringAppToForeground("com.example.none");
        apps.BringAppToForeground(null);
        // The start may arrive late, so the loop polls for up to 100 × 20 ms = 2 s. The unknown
        // package raises nothing, and null brings the launcher itself to the front.
        for (int i = 0; i < 100 && shadowOf(context).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
        }
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(context.getPackageName(), started.getPackage());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
    }

    @Test
    public void packageEventsReachTheCallbackWhileRegistered() {
        List<String> events = new ArrayList<>();
        apps.RegisterIntentReceiver();
        // With no callback set, the event is dropped without failing; each broadcast is delivered
        // when the main looper is idled.
        IntentReceiver.SetIntentCallback(null);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a")));
        shadowOf(Looper.getMainLooper()).idle();
        IntentReceiver.SetIntentCallback((action, data) -> events.add(action + " " + data));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:b")));
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the "package:c" event no longer arrives, so only the removal of b
        // is recorded.
        apps.UnregisterIntentReceiver();
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:c")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Intent.ACTION_PACKAGE_REMOVED + " package:b"), events);
    }

    @Test
    public void uninstallsSilentlyOrThroughTheSystemScreen() throws Exception {
        // uninstallPackage removes the package through the package manager once its pending
        // callbacks run. uninstallPackage2 instead opens the system uninstall screen with a
        // package: URI, even for a package that is not installed.
        apps.uninstallPackage("com.example.maps");
        shadowOf(context.getPackageManager()).doPendingUninstallCallbacks();
        assertTrue(shadowOf(context.getPackageManager()).getDeletedPackages().contains("com.example.maps"));
        apps.uninstallPackage2("com.example.notes");
        Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, screen.getAction());
        assertEquals("package:com.example.notes", screen.getDataString());
    }

    @Test
    public void forceKillKillsItsOwnProcess() {
        apps.ForceKill();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void iconIsPngOfTheAdaptiveIconAndSystemFlagIsRead() {
        // getIcon returns bytes that decode to a non-empty bitmap; isSystem follows
        // ApplicationInfo.FLAG_SYSTEM.
        Bitmap icon = BitmapFactory.decodeByteArray(IconLoadingHelper.getIcon(context.getPackageManager(), maps), 0,
                IconLoadingHelper.getIcon(context.getPackageManager(), maps).length);
        assertNotNull(icon);
        assertTrue(icon.getWidth() > 0);
        assertFalse(IconLoadingHelper.isSystem(maps));
        assertTrue(IconLoadingHelper.isSystem(install(context, "com.example.settings", ApplicationInfo.FLAG_SYSTEM)));
    }

    @Test
    public void virtualDisplaysRenderIntoTexturesUntilClosed() {
        // a new launcher process, with no manager yet
        ReflectionHelpers.setStaticField(VirtualDisplayManager.class, "instance", null);
        // initContext must run before getInstance. A second display with an existing name is
        // refused with null, whatever its size.
        VirtualDisplayManager.initContext(context);
        VirtualDisplayManager displays = VirtualDisplayManager.getInstance();
        VirtualDisplayContext panel = displays.createVirtualDisplay("panel", false, 640, 480, 160);
        assertNull(displays.createVirtualDisplay("panel", true, 0, 0, 0));
        int texture = panel.getTexture();
        // A frame drawn into the reader's surface reaches the texture on update, at the display's
        // 640 × 480.
        drawFrame(panel.getImageReader().getSurface());
        displays.update();
        assertArrayEquals(new int[] {640, 480}, NativeGraphics.textures.get(texture));
        assertEquals(panel, displays.getVirtualDisplayById(panel.getDisplayId()));

        // Closing frees that texture and the name, release frees every texture, and a later
        // initContext allows the same name again.
        displays.closeVirtualDisplay("panel");
        assertFalse(NativeGraphics.textures.containsKey(texture));
        assertNull(displays.getVirtualDisplayByName("panel"));
        displays.release();
        assertTrue(NativeGraphics.textures.isEmpty());
        VirtualDisplayManager.initContext(context);
        assertNotNull(VirtualDisplayManager.getInstance().createVirtualDisplay("panel", false, 640, 480, 160));
        VirtualDisplayManager.getInstance().release();
    }

    @Test
    public void sizeChangeRebuildsReaderAndTextureButSameSizeDoesNot() {
        // The panel starts at 640 × 480 pixels.
        VirtualDisplayContext panel = new VirtualDisplayContext(context, "p", false, 640, 480, 160);
        int texture = panel.getTexture();
        List<String> changes = new ArrayList<>();
        panel.setDisplayChangedCallback(new VirtualDisplayContext.DisplayChangedCallback() {
            @Override
            public void beforeReleaseResource() {
                changes.add("release");
            }

            @Override
            public void onDisplayChanged(int width, int height) {
                changes.add(width + "x" + height);
            }
        });
        // w320dp-h240dp at xhdpi, scale 2, is 640 × 480 pixels, the size already held, so no
        // callback runs. At mdpi, scale 1, it is 320 × 240, so the old resources are released
        // before the new size is reported.
        ShadowDisplayManager.changeDisplay(panel.getDisplayId(), "w320dp-h240dp-xhdpi");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes.isEmpty());

        ShadowDisplayManager.changeDisplay(panel.getDisplayId(), "w320dp-h240dp-mdpi");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("release", "320x240"), changes);
        // The reader and the height follow the new size, and the old texture is freed.
        assertEquals(320, panel.getImageReader().getWidth());
        assertEquals(240, panel.getHeight());
        assertFalse(NativeGraphics.textures.containsKey(texture));
        panel.release();
    }
}
