/*
 * Launches, uninstalls and watches installed packages, and can kill its own process.
 * StartAppAtDisplay and BringAppToForeground both start a package's launch activity; the first
 * targets a chosen display, the second uses the default one. The constructor looks up the hidden
 * deletePackage method once and stores it with the PackageManager and an observer, and
 * uninstallPackage reuses all three. RegisterIntentReceiver builds the receiver and filter once
 * and keeps them, so UnregisterIntentReceiver can remove that same receiver. Matching broadcasts
 * reach IntentReceiver, which passes them to its static callback.
 */
package ai.nreal.launcher;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// The class will handle the package manager calls
public class ApplicationManager {
    /**
     * Source of the display service, the package manager and every startActivity call in this
     * class.
     */
    Context context;
    private final String TAG = "ApplicationManager";

    // Package delete handles
    private PackageDeleteObserver observerdelete;
    /**
     * Set only in the constructor; it is the object the reflected deletePackage method is invoked
     * on.
     */
    private PackageManager pm;
    /**
     * Reflected once, at construction, so uninstallPackage pays no lookup cost per call.
     */
    private Method uninstallmethod;

    // Intent receiver handles
    private IntentFilter intentFilter;
    /**
     * Created on first registration and kept, so unregistering removes the same instance that was
     * registered.
     */
    private IntentReceiver intentReceiver;

    // Just a dummy class for receiving package delete observer callbacks from the framework
    class PackageDeleteObserver  extends IPackageDeleteObserver.Stub
    {

        /**
         * Ignores both the package name and the return code, so nobody learns whether an uninstall
         * from uninstallPackage succeeded.
         */
        @Override
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {

        }
    }

    /**
     * Construction fails with NoSuchMethodException if the runtime PackageManager class has no
     * public deletePackage(String, IPackageDeleteObserver, int). Because of that, the launch and
     * broadcast features are unavailable on such a platform as well.
     */
    public ApplicationManager(Context context) throws SecurityException, NoSuchMethodException {
        this.context = context;
        observerdelete = new PackageDeleteObserver();
        pm = context.getPackageManager();
        Class<?>[] uninstalltypes = new Class[] {
                String.class, IPackageDeleteObserver.class, int.class
        };
        uninstallmethod = pm.getClass().getMethod("deletePackage", uninstalltypes);
    }

    // Start package on specific display id
    public void StartAppAtDisplay(String packageName, int displayId)
    {
        DisplayManager dm = context.getSystemService(DisplayManager.class);
        Display d = dm.getDisplay(displayId);
        // An unknown display id only logs an error; nothing is launched.
        if (d == null) {
            Log.e(TAG,"Display " + displayId + " not found");
            return;
        }else {
            PackageManager m = context.getPackageManager();
            // A package without a launch activity has no intent and is not launched.
            Intent launchIntent = m.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                Log.e(TAG, "No launch activity in " + packageName);
                return;
            }
            launchIntent.addFlags((Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
            ActivityOptions options=ActivityOptions.makeBasic();
            // This option places the started activity on the display checked above rather than the
            // default display.
            options.setLaunchDisplayId(displayId);
            context.startActivity(launchIntent,options.toBundle());
        }
    }


    // Send the package to foreground
    public void BringAppToForeground(String packageName)
    {
        // A null or empty name falls back to this app's own package; for example, "" brings the
        // calling app forward.
        packageName = (packageName==null || packageName.isEmpty()) ? context.getPackageName() : packageName;
        PackageManager m = context.getPackageManager();
        Intent launchIntent = m.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            Log.e(TAG, "No launch activity in " + packageName);
            return;
        }
        launchIntent.addFlags((Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        // The launch runs on a new thread after about 100 ms, so this method returns before the
        // activity starts. If the sleep is interrupted, that is only logged and the launch still
        // happens.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                }catch ( Exception e) {
                    Log.e(TAG,e.toString());
                }
                // No ActivityOptions are passed, so unlike StartAppAtDisplay no target display is
                // chosen here.
                context.startActivity(launchIntent);
            }
        });
        t.start();
    }


    // Register listener
    public void RegisterIntentReceiver()
    {
        if (intentReceiver==null) {
            intentReceiver = new IntentReceiver();
        }
        if (intentFilter==null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry the package as "package:" data, which a filter must accept
            intentFilter.addDataScheme("package");
        }
        // Both the receiver and the filter are reused on every call.
        context.registerReceiver(intentReceiver,intentFilter);
        Log.e("ai.nreal.launcher","ACTION_PACKAGE_ADDED ,ACTION_PACKAGE_REMOVED registered ");
    }

    // Unregister listener
    public void UnregisterIntentReceiver()
    {
        // This expects RegisterIntentReceiver to have run first, since it removes the
        // intentReceiver field that registration creates.
        context.unregisterReceiver(intentReceiver);
        Log.e("ai.nreal.launcher","ACTION_PACKAGE_ADDED ,ACTION_PACKAGE_REMOVED unregistered ");
    }


    // Uninstalling packages, uses hidden methods
    public void uninstallPackage(String packagename) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Log.e(TAG,"uninstallPackage: " + uninstallmethod + " pm:" + pm);
        // The flags argument is 0. An exception thrown inside deletePackage reaches the caller as
        // InvocationTargetException, while results sent to the observer are dropped.
        uninstallmethod.invoke(pm,packagename,observerdelete,0);
    }
    public void uninstallPackage2(String packageName) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        // Hands the package to the system uninstall activity as a URI, so com.example.app becomes
        // package:com.example.app.
        intent.setData(Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        context.startActivity(intent);
    }


    // Kill the launcher process
    public void ForceKill()
    {
        // Kills whatever process runs this code, since it passes its own pid.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
