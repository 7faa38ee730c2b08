/*
 * The client side of the binder link. It binds to the Acceptor service in another package and runs
 * the handshake once the binder arrives. It sends its own receive binder together with a one-shot
 * callback stub. The acceptor answers through that callback with its id and receive binder, which
 * completes the Connection and reports it to native code. Any failure calls nativeConnectFailed.
 */
package ai.nreal.framework.net.binder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class Connector {
    private static final String TAG = "Connector";
    Connection conn = null;
    private Intent intent = null;
    private IConnector connector = null;

    public void disconnect(Context context) {
        if (connector != null) {
            Log.d(TAG, "disconnect");
            context.unbindService(connector);
        }
    }

    public boolean connect(Context context, String servicePackageName, byte[] serverName, long connectorHandle) {
        Log.d(TAG, "connect");
        if (null == intent) {
            intent = new Intent();
            intent.setClassName(servicePackageName, "ai.nreal.framework.net.binder.Acceptor");
        }
        if (null == connector) {
            // Created once per Connector, so it keeps the serverName and connectorHandle from the
            // first connect call. Later calls and rebinds after disconnect reuse them.
            connector = new IConnector(serverName, connectorHandle) {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected");
                    IConnectorOrAcceptor ca = IConnectorOrAcceptor.Stub.asInterface(service);
                    conn = new Connection();
                    // Local id 0 is sent to the acceptor as this side's id. The acceptor's own id
                    // comes back as remoteConnId in the callback.
                    conn.setConnId(0);
                    conn.setConnOnRecv(new IConnOnRecv(conn));
                    conn.setConnOnDeath(new IConnDeathRecipient(conn));
                    boolean succ = false;
                    try {
                        // On success, the acceptor has already called the stub below before this
                        // blocking call returns. This means conn is complete before succ is read.
                        succ = ca.connectOrAccept(serverName, conn.getConnId(), conn.getConnOnRecv(), new IConnectorOrAcceptor.Stub() {
                            @Override
                            public boolean connectOrAccept(byte[] serverName, int remoteConnId, IConnection connForSend, IConnectorOrAcceptor selfCA) throws RemoteException {
                                conn.setRemoteConnId(remoteConnId);
                                conn.setConnForSend(connForSend);
                                conn.linkToDeath();
                                Connector.nativeNewConnection(connectorHandle, conn);
                                return true;
                            }
                        });
                    } catch (RemoteException e) {
                    }
                    // Both a false result and a caught RemoteException end here.
                    if (!succ) {
                        Connector.nativeConnectFailed(connectorHandle);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected");
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    Log.d(TAG, "onBindingDied");
                    Connector.nativeConnectFailed(connectorHandle);
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    Log.d(TAG, "onNullBinding");
                }
            };
        }
        // Flags 0 leave out BIND_AUTO_CREATE. The binding therefore connects only while the
        // Acceptor is running, for example after startListen.
        return context.bindService(intent, connector, 0);
    }

    public static native void nativeNewConnection(long connectorHandle, Object conn);
    public static native void nativeConnectFailed(long connectorHandle);
}
