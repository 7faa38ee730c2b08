/*
 * A foreground service that accepts binder connections from Connector peers. Its bound binder
 * serves connectOrAccept, which works in four steps. It finds the native acceptor by server name.
 * It builds a Connection whose send side is the caller's receive binder. It registers that
 * Connection natively. It then gives the caller this side's id and receive binder through the
 * caller's own callback.
 */
package ai.nreal.framework.net.binder;

import ai.nreal.glasses.notification.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class Acceptor extends Service {
    private static final String TAG = "Acceptor";
    private static final String ANDROID_CHANNEL_ID = "ai.nreal.framework.net.binder.Acceptor";
    private Binder mBinder = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // One stub is created on the first bind and returned to every later bind.
        if (null == mBinder) {
            mBinder = new IConnectorOrAcceptor.Stub() {
                @Override
                public boolean connectOrAccept(byte[] serverName, int remoteConnId, IConnection connForSend, IConnectorOrAcceptor selfCA) throws RemoteException {
                    Log.d(TAG, "accept");
                    boolean ret = true;
                    long acceptorHandle = Acceptor.nativeGetAcceptorHandle(serverName);
                    // A handle of 0 means no native acceptor is registered under that name, so the
                    // caller gets false and no Connection is built.
                    if (0 == acceptorHandle) {
                        ret = false;
                    } else {
                        Connection newConn = new Connection();
                        newConn.setConnId(Acceptor.nativeGetNewConnId(acceptorHandle));
                        newConn.setRemoteConnId(remoteConnId);
                        newConn.setConnForSend(connForSend);
                        newConn.setConnOnRecv(new IConnOnRecv(newConn));
                        newConn.setConnOnDeath(new IConnDeathRecipient(newConn));
                        // Registers the death recipient on the caller's receive binder. If the
                        // peer process dies, native code then drops the connection.
                        newConn.linkToDeath();
                        // Native registration must come before the callback, because the peer can
                        // send on the receive binder as soon as it has it. nativePostNewConnection
                        // follows only after that callback returns.
                        Acceptor.nativePreNewConnection(acceptorHandle, newConn.getConnId(), newConn);
                        selfCA.connectOrAccept(null, newConn.getConnId(), newConn.getConnOnRecv(), null);
                        Acceptor.nativePostNewConnection(acceptorHandle, newConn.getConnId());
                    }
                    return ret;
                }
            };
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService in startListen requires the service to call startForeground
        // shortly after it starts. START_NOT_STICKY means the system does not recreate the service
        // after killing it.
        startForeground(notification.getNotificationId(), notification.getNotification(this));
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    public static void startListen(Context context) {
        Log.d(TAG, "start listen");
        Intent intent = new Intent(context, Acceptor.class);
        context.startForegroundService(intent);
    }

    public static native long nativeGetAcceptorHandle(byte[] serverName);
    public static native int nativeGetNewConnId(long acceptorHandle);
    public static native void nativePreNewConnection(long acceptorHandle, int newConnId, Object conn);
    public static native void nativePostNewConnection(long acceptorHandle, int newConnId);
}
