/*
 * Binder interface through which a client drives a glasses service: it runs numbered commands with
 * a string argument, registers IGlassesEvent listeners, checks for and starts OTA updates from a
 * path, and starts the SDK. Stub is the service-side base class; it unpacks each incoming
 * transaction and calls the matching method. Proxy is the client-side object; it packs the
 * arguments into a Parcel and sends them. Every call writes DESCRIPTOR first and then its
 * arguments, and onTransact reads them back in exactly that order, so Proxy and onTransact must
 * change together. In the same process, asInterface skips parceling and returns the Stub itself.
 */
package ai.nreal.glasses.control.Sdk;

import android.os.IInterface;

public interface IGlassesCommand extends android.os.IInterface
{

    /**
     * Runs one command. glasses_api passes its GLASSES_CMD_* codes as type and gets the service's
     * reply string back unchanged.
     */
    public String command_exec(int type, String data) throws android.os.RemoteException;
    /**
     * The listener travels as its binder, and onTransact turns it back into an IGlassesEvent with
     * IGlassesEvent.Stub.asInterface.
     */
    public void registerReceiveListener(IGlassesEvent rcv_listener) throws android.os.RemoteException;


    public void unregisterReceiveListener(IGlassesEvent rcv_listener) throws android.os.RemoteException;
    /**
     * The boolean crosses the wire as an int, 1 for true and 0 for false.
     */
    public boolean need_ota(String path) throws android.os.RemoteException;
    public void glasses_do_ota(String path) throws android.os.RemoteException;
    public void start_sdk() throws android.os.RemoteException;


    /**
     * A service implements the abstract methods by subclassing Stub and returns it as its binder.
     * The constructor registers it under DESCRIPTOR, so callers in the same process reach it
     * directly.
     */
    public static abstract class Stub extends android.os.Binder implements IGlassesCommand {
        /**
         * Interface token that enforceInterface checks on every call and that
         * INTERFACE_TRANSACTION returns. Proxy and Stub must use the same string, or each call is
         * rejected.
         */
        private static final String DESCRIPTOR = "ai.nreal.glasses.control.Sdk.IGlassesCommand";

        /**
         * These codes are sent over the wire. Renumbering or reusing one breaks any peer still
         * using the current values. They count up from IBinder.FIRST_CALL_TRANSACTION, which is 1.
         */
        static final int TRANSACTION_command_exec = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerReceiveListener = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterReceiveListener = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_need_ota = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_glasses_do_ota = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_start_sdk = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IGlassesCommand interface,
         * generating a proxy if needed.
         */
        public static IGlassesCommand asInterface(android.os.IBinder obj) {
            // A null binder yields a null interface rather than a Proxy.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds the object attached in the Stub constructor only when the
            // binder lives in this process. In that case its methods are plain Java calls and no
            // Parcel is used.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IGlassesCommand))) {
                return ((IGlassesCommand) iin);
            }
            // For a binder from another process, a new Proxy is made on each call.
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Each case reads its arguments in the order Proxy wrote them. It writes the
            // no-exception marker before any result, because Proxy reads the marker first.
            switch (code) {
                // Answers a descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_command_exec: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    String _result = this.command_exec(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_registerReceiveListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IGlassesEvent _arg0;
                    // A null binder, which Proxy writes for a null listener, comes back as a null
                    // IGlassesEvent.
                    _arg0 = IGlassesEvent.Stub.asInterface(data.readStrongBinder());
                    this.registerReceiveListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterReceiveListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IGlassesEvent _arg0;
                    _arg0 = IGlassesEvent.Stub.asInterface(data.readStrongBinder());
                    this.unregisterReceiveListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_need_ota: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.need_ota(_arg0);
                    reply.writeNoException();
                    // Encodes true as 1 and false as 0. Proxy.need_ota treats any nonzero value as
                    // true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_glasses_do_ota: {
                    String _arg0;
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    this.glasses_do_ota(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start_sdk:
                    data.enforceInterface(DESCRIPTOR);
                    this.start_sdk();
                    reply.writeNoException();
                    return true;
            }
            // Codes not listed here, including system codes, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side wrapper around the service's binder. Each method obtains a request Parcel
         * and a reply Parcel and recycles both in finally, even when transact throws.
         */
        private static class Proxy implements IGlassesCommand {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so linkToDeath and isBinderAlive called through
                // asBinder act on the service's binder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String command_exec(int type, String data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(data);
                    // Flags 0 make this a two-way call that blocks until the service has written
                    // its reply.
                    mRemote.transact(Stub.TRANSACTION_command_exec, _data, _reply, 0);
                    // Rethrows an exception the service wrote in place of writeNoException. It
                    // must come before the result is read, because the result follows the marker
                    // in the reply.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerReceiveListener(IGlassesEvent rcv_listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder((((rcv_listener != null)) ? (rcv_listener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerReceiveListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterReceiveListener(IGlassesEvent rcv_listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((rcv_listener != null)) ? (rcv_listener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterReceiveListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public boolean need_ota(String filename) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_need_ota, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, matching the 1 or 0 the Stub writes.
                    _result = _reply.readInt()==0? false:true;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void glasses_do_ota(String filename) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_glasses_do_ota, _data, _reply, 0);
                    // There is no result, but readException still surfaces errors the service
                    // reported.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void start_sdk() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token, so the Stub reads nothing after
                    // enforceInterface.
                    mRemote.transact(Stub.TRANSACTION_start_sdk, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
