/*
 * Stages a launcher session against Robolectric's package, display and process shadows. install
 * registers apps with launcher activities and icons, and a second display is added before
 * ApplicationManager starts and raises apps; printStarted then drains the activities it launched.
 * A receiver registered around two broadcasts reports package events, and the uninstalls run after
 * it is unregistered. Virtual displays are then created, drawn into, resized and closed, with the
 * change callback set before the resize. ForceKill comes last, since it kills the process.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import ai.nreal.launcher.ApplicationManager;
import ai.nreal.launcher.IconLoadingHelper;
import ai.nreal.launcher.IntentReceiver;
import ai.nreal.launcher.display.VirtualDisplayContext;
import ai.nreal.launcher.display.VirtualDisplayManager;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;

import org.robolectric.shadows.ShadowProcess;

/**
 * The Unity launcher's and the system's part: apps are installed and a second display added;
 * the launcher starts and raises apps, hears package events, uninstalls, loads icons, renders
 * virtual displays into textures and at last kills itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    /** Installs an app with a launcher activity and an adaptive icon, granted the given permissions. */
    public static PackageInfo install(Application context, String packageName, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        PackageManager pm = context.getPackageManager();
        // Installs the bare PackageInfo first; the launcher activity and its filter are added on
        // top of it.
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(pm).addActivityIfNotPresent(main);
        // The MAIN plus LAUNCHER filter is what lets a launch-intent query resolve MainActivity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        // The adaptive icon has a blue background and a white foreground, and it is what
        // IconLoadingHelper.getIcon renders later.
        shadowOf(pm).setApplicationIcon(packageName,
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        return info;
    }

    /** The system shows a frame on a surface, such as a virtual display's. */
    public static void drawFrame(Surface surface) {
        // A null dirty rect locks the whole surface; idling the main looper afterwards runs any
        // frame-available work posted there.
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the activities the launcher started, with their display ids. */
    public static void printStarted(Application context) {
        // Drains the queue of started activities; an intent started without options prints display
        // -1.
        for (IntentForResult started; (started = shadowOf(context).getNextStartedActivityForResult()) != null; ) {
            int display = started.options == null ? -1 : ActivityOptions.fromBundle(started.options).getLaunchDisplayId();
            System.out.println("started " + started.intent + " on display " + display);
        }
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The launcher's own package requests DELETE_PACKAGES, which the uninstall calls further
        // on may check.
        install(context, context.getPackageName(), 0, Manifest.permission.DELETE_PACKAGES);
        PackageInfo maps = install(context, "com.example.maps", 0);
        // Only settings carries FLAG_SYSTEM, so isSystem prints false for maps and true for
        // settings.
        PackageInfo settings = install(context, "com.example.settings", ApplicationInfo.FLAG_SYSTEM);
        // addDisplay returns the new display's id, sized from the qualifiers at 640×360 dp.
        int glasses = ShadowDisplayManager.addDisplay("w640dp-h360dp");
        ApplicationManager apps = new ApplicationManager(context);

        apps.StartAppAtDisplay("com.example.maps", glasses);
        // No display has id 99, and null below is not a package, so these two calls show how the
        // edge inputs are handled.
        apps.StartAppAtDisplay("com.example.maps", 99);
        apps.BringAppToForeground("com.example.settings");
        apps.BringAppToForeground(null);
        Thread.sleep(500);
        printStarted(context);

        apps.RegisterIntentReceiver();
        IntentReceiver.SetIntentCallback((action, data) -> System.out.println("package event " + action + " " + data));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        // Broadcasts are delivered on the main looper, so nothing reaches the callback until it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        apps.UnregisterIntentReceiver();

        apps.uninstallPackage("com.example.maps");
        // Runs the pending uninstall callbacks, so the deletion completes before
        // getDeletedPackages is read.
        shadowOf(context.getPackageManager()).doPendingUninstallCallbacks();
        System.out.println("deleted " + shadowOf(context.getPackageManager()).getDeletedPackages());
        apps.uninstallPackage2("com.example.settings");
        // Drains any activity that uninstallPackage2 started.
        printStarted(context);

        System.out.println("icon of maps: " + IconLoadingHelper.getIcon(context.getPackageManager(), maps).length + " bytes of PNG");
        System.out.println("system: maps " + IconLoadingHelper.isSystem(maps) + ", settings " + IconLoadingHelper.isSystem(settings));

        VirtualDisplayManager.initContext(context);
        VirtualDisplayManager displays = VirtualDisplayManager.getInstance();
        // The primary display is created with zero width, height and density, and panel with
        // 640×480 at 160 dpi; the loop prints what each one ended up with.
        VirtualDisplayContext primary = displays.createVirtualDisplay("primary", true, 0, 0, 0);
        VirtualDisplayContext panel = displays.createVirtualDisplay("panel", false, 640, 480, 160);
        for (VirtualDisplayContext d : new VirtualDisplayContext[] {primary, panel}) {
            System.out.println("virtual display " + d.getName() + " id " + d.getDisplayId() + " "
                    + d.getWidth() + "x" + d.getHeight() + " texture " + d.getTexture());
        }
        // Draws a frame into the panel's ImageReader surface before update, so that update has a
        // frame to consume.
        drawFrame(panel.getImageReader().getSurface());
        displays.update();
        panel.setDisplayChangedCallback(new VirtualDisplayContext.DisplayChangedCallback() {
            @Override
            public void beforeReleaseResource() {
                System.out.println("panel: before release");
            }

            @Override
            public void onDisplayChanged(int width, int height) {
                System.out.println("panel: changed to " + width + "x" + height + ", texture " + panel.getTexture());
            }
        });
        // Resizes the panel to 320×240 dp; the callback set just before runs once the main looper
        // idles.
        ShadowDisplayManager.changeDisplay(panel.getDisplayId(), "w320dp-h240dp");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("by name: " + displays.getVirtualDisplayByName("panel").getDisplayId()
                + ", by id: " + displays.getVirtualDisplayById(primary.getDisplayId()).getName());
        displays.closeVirtualDisplay("panel");
        System.out.println("panel closed: " + !displays.hasVirtualDisplay("panel"));
        // Releases whatever displays are still open after the panel was closed by name.
        displays.release();

        apps.ForceKill();
        // Robolectric records the kill instead of ending the JVM, so the check can still run.
        System.out.println("launcher killed: " + ShadowProcess.wasKilled(Process.myPid()));
    }
}
