/*
 * Defines a Binder IPC interface for four notifications (showing state, connected state, speed
 * text and name), with a Stub that receives them and a Proxy2 that sends them. A sender gets an
 * instance from Stub.asInterface: within one process that is the Stub object itself, and otherwise
 * Proxy2 wraps the remote IBinder. Proxy2 writes the interface token and one argument into a
 * Parcel and calls transact with a code, and Stub.onTransact checks the token, reads the argument
 * back and calls the matching abstract method. Codes and argument encoding must match on both
 * sides. DefaultNotifier ignores every call.
 */
package com.melnovio.common.connect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConnectNotifier extends IInterface {

    /**
     * Both sides must use this exact value, because queryLocalInterface, writeInterfaceToken and
     * enforceInterface all key on it.
     */
    String DESCRIPTOR = "com.melnovio.common.connect.INotifyInterface";

    void onShowingChanged(boolean showing) throws RemoteException;

    void onConnectedChanged(boolean connected) throws RemoteException;

    void onSpeedUpdate(String speed) throws RemoteException;

    void onNameChanged(String name) throws RemoteException;

    abstract class Stub extends Binder implements ConnectNotifier {
        /**
         * Proxy2 and onTransact compare the literals 1 to 4 rather than these constants, so any
         * change here must also be made in both of those places.
         */
        final static int TRANSACTION_SPEED = 1;
        final static int TRANSACTION_CONNECTED = 2;
        final static int TRANSACTION_SHOWING = 3;
        final static int TRANSACTION_NAME = 4;

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface returns it to
            // callers in the same process and asInterface can skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ConnectNotifier asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local interface that is not a ConnectNotifier also falls back to wrapping the
            // binder in a proxy.
            return (localInterface == null || !(localInterface instanceof ConnectNotifier)) ? new Proxy2(iBinder) : (ConnectNotifier) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1 to 16777215 is the range of user transaction codes; for these, the caller's token
            // must equal DESCRIPTOR, or enforceInterface throws SecurityException.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // This is the platform's interface-query transaction, and it is answered with the
            // descriptor and no dispatch.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            // Unknown codes go to Binder's default handling, which reports whether
                            // it handled them.
                            return super.onTransact(code, data, reply, flags);
                        }
                        onNameChanged(data.readString());
                        // Writing no exception lets the proxy's readException return normally.
                        reply.writeNoException();
                    } else {
                        boolean z = true;
                        // Booleans travel as ints, so any nonzero value reads as true; Proxy2
                        // writes 1 or 0.
                        if (data.readInt() == 0) {
                            z = false;
                        }
                        onShowingChanged(z);
                        reply.writeNoException();
                    }
                } else {
                    boolean z2 = true;
                    if (data.readInt() == 0) {
                        z2 = false;
                    }
                    onConnectedChanged(z2);
                    reply.writeNoException();
                }
            } else {
                onSpeedUpdate(data.readString());
                reply.writeNoException();
            }
            return true;
        }

        private static class Proxy2 implements ConnectNotifier {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onShowingChanged(boolean showing) throws RemoteException {
                // Both parcels are recycled in finally, so they go back to the pool even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(showing ? 1 : 0);
                    // Flags 0 makes a blocking call that waits for the reply, and readException
                    // rethrows any exception that the receiving side wrote.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectedChanged(boolean connected) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connected ? 1 : 0);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSpeedUpdate(String speed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(speed);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onNameChanged(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    class DefaultNotifier implements ConnectNotifier {
        @Override
        public IBinder asBinder() {
            // Returns no binder, so this no-op has nothing that could be passed to another
            // process.
            return null;
        }
        @Override
        public void onShowingChanged(boolean showing) throws RemoteException {}
        @Override
        public void onConnectedChanged(boolean connected) throws RemoteException {}
        @Override
        public void onSpeedUpdate(String speed) throws RemoteException {}
        @Override
        public void onNameChanged(String name) throws RemoteException {}
    }
}
