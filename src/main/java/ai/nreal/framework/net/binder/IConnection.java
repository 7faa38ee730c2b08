/*
 * A binder interface for the three one-way calls a Connection uses, each addressed by connection
 * id: a message, a descriptor plus a message, and a close. Stub is the receiving side. It attaches
 * itself under DESCRIPTOR and dispatches incoming transactions by code. Proxy is the sending side
 * and writes the same fields in the same order the Stub reads them. asInterface returns the local
 * object when the binder lives in this process and a Proxy otherwise.
 */
package ai.nreal.framework.net.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IConnection extends IInterface{
    void sendRecvMessage(int connId, byte[] message) throws RemoteException;
    void sendRecvFd(int connId, ParcelFileDescriptor fd, byte[] message) throws RemoteException;
    void sendRecvClose(int connId) throws RemoteException;
    /**
     * A no-op implementation whose asBinder returns null. It is a candidate fallback for
     * setDefaultImpl.
     */
    class Default implements IConnection {
        @Override
        public void sendRecvMessage(int connId, byte[] message) throws RemoteException {

        }

        @Override
        public void sendRecvFd(int connId, ParcelFileDescriptor fd, byte[] message) throws RemoteException {

        }

        @Override
        public void sendRecvClose(int connId) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IConnection {
        private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnection";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION. Both processes must use the same values, so
         * renumbering or reordering them breaks calls between existing peers.
         */
        static final int TRANSACTION_sendRecvMessage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendRecvFd = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendRecvClose = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IConnection asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface is non-null only for a binder created in this process, so
                // calls within one process skip parceling.
                return ((iin != null) && (iin instanceof IConnection)) ? ((IConnection) iin) : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query without checking a token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendRecvMessage: {
                    // Rejects a parcel whose interface token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    int connId = data.readInt();
                    byte[] message = data.createByteArray();
                    sendRecvMessage(connId, message);
                    return true;
                }
                case TRANSACTION_sendRecvFd: {
                    data.enforceInterface(DESCRIPTOR);
                    int connId = data.readInt();
                    ParcelFileDescriptor fd = null;
                    // A leading int says whether a descriptor follows, matching the Proxy's 1 or 0
                    // marker.
                    if(0 != data.readInt()) {
                        fd = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    }
                    byte[] message = data.createByteArray();
                    sendRecvFd(connId, fd, message);
                    return true;
                }
                case TRANSACTION_sendRecvClose: {
                    data.enforceInterface(DESCRIPTOR);
                    int connId = data.readInt();
                    sendRecvClose(connId);
                    return true;
                }
                default: {
                    // Codes outside this interface fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IConnection {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void sendRecvMessage(int connId, byte[] message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connId);
                    data.writeByteArray(message);
                    // FLAG_ONEWAY with a null reply returns without waiting for the peer. No
                    // result and no remote exception come back.
                    boolean status = mRemote.transact(Stub.TRANSACTION_sendRecvMessage, data, null, FLAG_ONEWAY);
                    // If transact reports false and a default implementation is set, the call goes
                    // to that default. Otherwise the false is ignored.
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendRecvMessage(connId, message);
                        return;
                    }
                } finally {
                    // Returns the parcel to the pool on every path, including the early return.
                    data.recycle();
                }
            }

            @Override
            public void sendRecvFd(int connId, ParcelFileDescriptor fd, byte[] message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connId);
                    // Writes 1 followed by the descriptor, or 0 alone, so the Stub knows whether
                    // to read one.
                    if (null != fd) {
                        data.writeInt(1);
                        fd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeByteArray(message);
                    boolean status = mRemote.transact(Stub.TRANSACTION_sendRecvFd, data, null, FLAG_ONEWAY);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendRecvFd(connId, fd, message);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void sendRecvClose(int connId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connId);
                    boolean status = mRemote.transact(Stub.TRANSACTION_sendRecvClose, data, null, FLAG_ONEWAY);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendRecvClose(connId);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * A fallback shared by all proxies of this interface. It is set only through
             * setDefaultImpl.
             */
            public static IConnection sDefaultImpl;
        }

        /**
         * Only the first non-null impl is kept. Later calls and null arguments return false and
         * change nothing.
         */
        public static boolean setDefaultImpl(IConnection impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IConnection getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
