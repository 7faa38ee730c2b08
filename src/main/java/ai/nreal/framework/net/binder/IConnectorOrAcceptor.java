/*
 * A binder interface for the single call that opens a link. connectOrAccept carries a server name,
 * the caller's connection id, its receive binder and a callback of the same type. Unlike
 * IConnection, the call is synchronous and returns a boolean. Stub writes that boolean after
 * writeNoException, and Proxy reads it back. Connector and Acceptor each supply a Stub, and
 * Acceptor answers on the callback, so this one interface serves both directions of the handshake.
 */
package ai.nreal.framework.net.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectorOrAcceptor extends IInterface {
    boolean connectOrAccept(byte[] serverName, int remoteConnId, IConnection connForSend, IConnectorOrAcceptor selfCA) throws RemoteException;

    /**
     * Always answers false. It is a candidate fallback for setDefaultImpl.
     */
    class Default implements IConnectorOrAcceptor {
        @Override
        public boolean connectOrAccept(byte[] serverName, int localConnId, IConnection connForSend, IConnectorOrAcceptor selfCA) throws RemoteException {
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IConnectorOrAcceptor {
        private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnectorOrAcceptor";
        /**
         * The only code in this interface; both processes must use the same value.
         */
        static final int TRANSACTION_connectOrAccept = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IConnectorOrAcceptor asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return ((iin != null) && (iin instanceof IConnectorOrAcceptor)) ? ((IConnectorOrAcceptor) iin) : new Proxy(obj);
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_connectOrAccept: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order Proxy writes: name bytes, id, then two binders. A null
                    // binder becomes a null interface through asInterface.
                    byte[] serverName = data.createByteArray();
                    int remoteConnId = data.readInt();
                    IConnection connForSend = IConnection.Stub.asInterface(data.readStrongBinder());
                    // This interface's own asInterface gives the local object when the callback
                    // lives in this process, and otherwise a Proxy back to the caller.
                    IConnectorOrAcceptor selfCA = asInterface(data.readStrongBinder());
                    boolean ret = connectOrAccept(serverName, remoteConnId, connForSend, selfCA);
                    // writeNoException must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IConnectorOrAcceptor {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean connectOrAccept(byte[] serverName, int remoteConnId, IConnection connForSend, IConnectorOrAcceptor selfCA) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(serverName);
                    data.writeInt(remoteConnId);
                    // Null interfaces are written as null binders, which the Stub reads back as
                    // null.
                    data.writeStrongBinder((null != connForSend) ? connForSend.asBinder() : null);
                    data.writeStrongBinder((null != selfCA) ? selfCA.asBinder() : null);
                    // Flags 0 make this a blocking call. The thread waits until the remote
                    // connectOrAccept has returned, including any callback that method makes.
                    boolean status = mRemote.transact(Stub.TRANSACTION_connectOrAccept, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().connectOrAccept(serverName, remoteConnId, connForSend, selfCA);
                    }
                    // Rethrows any exception the remote side wrote into the reply. Otherwise the
                    // next int is the result, and any nonzero value means true.
                    reply.readException();
                    ret = 0 != reply.readInt();
                } finally {
                    // Both parcels go back to the pool on every path, including after the
                    // default-impl return.
                    reply.recycle();
                    data.recycle();
                }
                return ret;
            }

            public static IConnectorOrAcceptor sDefaultImpl;
        }

        /**
         * Keeps only the first non-null impl and returns false for every other call.
         */
        public static boolean setDefaultImpl(IConnectorOrAcceptor impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IConnectorOrAcceptor getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
