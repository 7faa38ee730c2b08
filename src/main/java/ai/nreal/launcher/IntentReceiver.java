/*
 * Logs every broadcast it receives and forwards the action and data string to one callback. The
 * callback sits in a static field, so every instance of the receiver uses whichever callback was
 * set last.
 */
package ai.nreal.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// class for listening intents. The intent types are added in the ApplicationManager class
public class IntentReceiver extends BroadcastReceiver {

    public interface IntentCallback {
        public void OnIntent(String action , String data);
    }

    /**
     * Null until SetIntentCallback is called, and replaced by each later call; setting null stops
     * forwarding.
     */
    private static IntentCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("ai.nreal.launcher","onReceive: " + "Action:" + intent.getAction() + ", Data:" + intent.getDataString());
        if (callback!=null) {
            Log.e("ai.nreal.launcher", "calling back");
            // With the package filter from ApplicationManager, the data string has the form
            // "package:" followed by the package name.
            callback.OnIntent(intent.getAction(), intent.getDataString());
        }
        else {
            Log.e("ai.nreal.launcher", "Callback is null");
        }
    }

    /**
     * Logs and stores the callback without checking it for null.
     */
    public static void SetIntentCallback(IntentCallback _callback)
    {
        Log.e("ai.nreal.launcher",  "Callback set");
        callback = _callback;
    }
}
