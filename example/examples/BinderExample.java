package examples;

import static org.robolectric.Shadows.shadowOf;

import ai.nreal.framework.net.binder.Acceptor;
import ai.nreal.framework.net.binder.Connection;
import ai.nreal.framework.net.binder.Connector;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubs.NativeBinder;

/**
 * Native code's and the system's part of the binder IPC bridge: a server listens, a connector
 * connects to it, both sides exchange a message and an fd, one side closes and the connector disconnects; then a connect to an
 * unknown server name.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderExample {

    /** Acceptor.startListen, then what the system does: it creates the started service and lets bindService reach its binder. */
    public static Acceptor listen(Application context) {
        Acceptor.startListen(context);
        Intent started = shadowOf(context).getNextStartedService();
        Acceptor acceptor = Robolectric.buildService(Acceptor.class, started).create().startCommand(0, 1).get();
        IBinder binder = acceptor.onBind(started);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context.getPackageName(), Acceptor.class.getName()), binder);
        return acceptor;
    }

    /** Connector.connect, with the main thread running the service connection's callback. */
    public static Connector connect(Application context, String serverName, long connectorHandle) {
        Connector connector = new Connector();
        boolean bound = connector.connect(context, context.getPackageName(), serverName.getBytes(), connectorHandle);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("connect " + serverName + ": bound=" + bound);
        return connector;
    }

    @Test
    public void run() {
        Application context = RuntimeEnvironment.getApplication();
        long server = NativeBinder.addServer("glasses.server");
        Acceptor acceptor = listen(context);
        System.out.println("notification: " + shadowOf(acceptor).getLastForegroundNotification()
                .extras.getString("android.title"));

        Connector connector = connect(context, "glasses.server", 100L);
        Connection accepted = NativeBinder.connections.get(server);
        Connection connected = NativeBinder.connections.get(100L);

        connected.sendMessage("hello acceptor".getBytes());
        accepted.sendMessage("hello connector".getBytes());
        // A real fd crosses only between two processes (the binder driver dups it); here both
        // sides share one process, so each sends its message with no fd attached.
        connected.sendFd(-1, "no file from connector".getBytes());
        accepted.sendFd(-1, "no file from acceptor".getBytes());
        connected.close();
        connector.disconnect(context);
        System.out.println("unbound: " + shadowOf(context).getUnboundServiceConnections().size());

        connect(context, "nobody", 200L);
        System.out.println("failed connectors: " + NativeBinder.failed);
    }
}
