/*
 * Holds both directions of one binder link. connForSend is the peer's receive binder, and calls on
 * it are addressed with remoteConnId. connOnRecv is this side's receiver; it calls the on*
 * methods, which pass data to native code together with connHandle. The send methods return false
 * rather than throwing when no send binder is set or the binder call fails.
 */
package ai.nreal.framework.net.binder;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public class Connection {
    private static final String TAG = "Connection";
    private int connId;
    private int remoteConnId;
    private long connHandle;    //only for c++
    private IConnection connForSend;
    private IConnection connOnRecv;
    private IConnDeathRecipient connOnDeath;

    public boolean sendMessage(byte[] message) {
        boolean ret = false;
        // The do/while(false) acts as a breakable block: each break leaves ret false.
        do {
            if (null == getConnForSend()) {
                break;
            }
            try {
                getConnForSend().sendRecvMessage(getRemoteConnId(), message);
            } catch (RemoteException e) {
                break;
            }
            ret = true;
        } while (false);
        return ret;
    }

    public boolean sendFd(int fd, byte[] message) {
        boolean ret = false;
        do {
            if (null == getConnForSend()) {
                break;
            }
            try {
                if (fd >= 0) {
                    // adoptFd wraps the raw descriptor without duplicating it. Binder gives the
                    // receiving process its own copy of the descriptor.
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
                    try {
                        getConnForSend().sendRecvFd(getRemoteConnId(), pfd, message);
                    } finally {
                        // the caller still owns fd, also when the send fails
                        pfd.detachFd();
                    }
                } else {
                    // A negative fd sends only the message, and the receiving IConnOnRecv reports
                    // fd -1.
                    getConnForSend().sendRecvFd(getRemoteConnId(), null, message);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                break;
            }
            ret = true;
        } while (false);
        return ret;
    }

    /**
     * Only asks the peer to remove its end. Failures are ignored, and this object's fields and
     * native state are not changed here.
     */
    public void close() {
        if (null != getConnForSend()) {
            try {
                getConnForSend().sendRecvClose(getRemoteConnId());
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Needs connForSend and connOnDeath set first. Throws RemoteException if the peer's binder is
     * already dead.
     */
    public void linkToDeath() throws RemoteException {
        getConnForSend().asBinder().linkToDeath(getConnOnDeath(), 0);
    }

    /**
     * Runs on the binder thread that delivered the call. connId is the id the peer addressed,
     * which is this side's connId. connHandle is passed through unchanged.
     */
    public void onMessage(int connId, byte[] message) {
        nativeOnMessage(getConnHandle(), connId, message);
    }

    /**
     * fd has already been detached from its ParcelFileDescriptor, or is -1, so no Java object will
     * close it.
     */
    public void onFd(int connId, int fd, byte[] message) {
        nativeOnFd(getConnHandle(), connId, fd, message);
    }

    public void removeConnection(int connId) {
        nativeRemoveConnection(getConnHandle(), connId);
    }

    public IConnection getConnForSend() {
        return connForSend;
    }

    public void setConnForSend(IConnection connForSend) {
        this.connForSend = connForSend;
    }

    public IConnection getConnOnRecv() {
        return connOnRecv;
    }

    public void setConnOnRecv(IConnection connOnRecv) {
        this.connOnRecv = connOnRecv;
    }

    public IConnDeathRecipient getConnOnDeath() {
        return connOnDeath;
    }

    public void setConnOnDeath(IConnDeathRecipient connOnDeath) {
        this.connOnDeath = connOnDeath;
    }

    public int getConnId() {
        return connId;
    }

    public void setConnId(int connId) {
        this.connId = connId;
    }

    public int getRemoteConnId() {
        return remoteConnId;
    }

    public void setRemoteConnId(int remoteConnId) {
        this.remoteConnId = remoteConnId;
    }

    public long getConnHandle() {
        return connHandle;
    }

    public void setConnHandle(long connHandle) {
        this.connHandle = connHandle;
    }

    public static native void nativeOnMessage(long connHandle, int connId, byte[] message);
    public static native void nativeOnFd(long connHandle, int connId, int fd, byte[] message);
    public static native void nativeRemoveConnection(long connHandle, int connId);
}
