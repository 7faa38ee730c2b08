/*
 * The receiving end of a Connection: it passes each incoming IConnection call to that Connection.
 */
package ai.nreal.framework.net.binder;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public class IConnOnRecv extends IConnection.Stub {
    protected Connection callback = null;

    public IConnOnRecv(Connection callback) {
        this.callback = callback;
    }

    @Override
    public void sendRecvMessage(int connId, byte[] message) throws RemoteException {
        callback.onMessage(connId, message);
    }

    @Override
    public void sendRecvFd(int connId, ParcelFileDescriptor pfd, byte[] message) throws RemoteException {
        // detachFd hands over the raw descriptor so the wrapper will not close it. A missing
        // descriptor is reported as -1.
        if (null != pfd) {
            callback.onFd(connId, pfd.detachFd(), message);
        } else {
            callback.onFd(connId, -1, message);
        }
    }

    @Override
    public void sendRecvClose(int connId) throws RemoteException {
        callback.removeConnection(connId);
    }
}
