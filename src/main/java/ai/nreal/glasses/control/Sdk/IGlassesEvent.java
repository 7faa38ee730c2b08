/*
 * Defines the binder callback the glasses service uses to report received event bytes, progress,
 * finish, connect and disconnect. Stub runs in the listening process: its constructor registers it
 * under DESCRIPTOR, and onTransact checks the token, reads each argument and calls the matching
 * method. Proxy runs on the calling side: each method opens a parcel with the token, writes its
 * argument and makes a blocking transact whose reply is checked for a remote exception.
 * asInterface chooses between the local object and a Proxy.
 */
package ai.nreal.glasses.control.Sdk;

import android.os.IInterface;

/**
 * Binder interface of the listener the glasses service calls back. Stub and Proxy must agree on
 * the descriptor, the transaction codes, and the order in which each argument is written and read.
 */
public interface IGlassesEvent extends android.os.IInterface
{
    /**
     * The byte array may be null; Parcel writes its length as -1 and createByteArray gives null
     * back.
     */
    public void onEventRcv(byte[] data) throws android.os.RemoteException;
    public void onProgress(int percentage) throws android.os.RemoteException;
    public void onFinish(boolean success) throws android.os.RemoteException;
    public void onConnect(int data) throws android.os.RemoteException;
    public void onDisconnect(int data) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IGlassesEvent {
        /**
         * Both sides write and check this token, so changing it makes every call fail
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "ai.nreal.glasses.control.Sdk.IGlassesEvent";

        /**
         * The codes run in order from FIRST_CALL_TRANSACTION. Stub and Proxy must share these
         * numbers, or a call would run the wrong method.
         */
        static final int TRANSACTION_onEventRcv = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onProgress = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onFinish = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onConnect = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onDisconnect = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IGlassesEvent interface,
         * generating a proxy if needed.
         */
        public static IGlassesEvent asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is the Stub itself, so calls go to it directly
            // without any parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IGlassesEvent))) {
                return ((IGlassesEvent) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers a descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onEventRcv: {
                    // enforceInterface throws a SecurityException if the token doesn't match
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.onEventRcv(data.createByteArray());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFinish: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int reads as true; Proxy writes 1 or 0.
                    this.onFinish(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onConnect: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onConnect(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDisconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onDisconnect(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Service side for a remote listener. Each method writes the token and its argument in
         * exactly the order onTransact reads them.
         */
        private static class Proxy implements IGlassesEvent {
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

            /**
             * Flag 0 makes this a blocking two-way call. readException rethrows an exception the
             * remote side wrote into the reply. Both parcels are recycled even when transact
             * throws, so callers must not use _data afterwards.
             */
            private void call(int code, android.os.Parcel _data) throws android.os.RemoteException {
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private android.os.Parcel obtain() {
                android.os.Parcel _data = android.os.Parcel.obtain();
                // The token goes first, because each Stub case checks it before reading the
                // argument.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            @Override
            public void onEventRcv(byte[] data) throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                _data.writeByteArray(data);
                call(Stub.TRANSACTION_onEventRcv, _data);
            }

            @Override
            public void onProgress(int percentage) throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                _data.writeInt(percentage);
                call(Stub.TRANSACTION_onProgress, _data);
            }

            @Override
            public void onFinish(boolean success) throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                // The boolean is sent as an int, 1 or 0, since the Stub reads it with readInt.
                _data.writeInt(success ? 1 : 0);
                call(Stub.TRANSACTION_onFinish, _data);
            }

            @Override
            public void onConnect(int data) throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                _data.writeInt(data);
                call(Stub.TRANSACTION_onConnect, _data);
            }

            @Override
            public void onDisconnect(int data) throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                _data.writeInt(data);
                call(Stub.TRANSACTION_onDisconnect, _data);
            }
        }
    }
}
