/*
 * Defines the calls a client makes on the VPN service from another process, together with the
 * binder plumbing that carries them. A caller turns a binder into this interface with
 * Stub.asInterface. Calls on the returned Proxy write the interface token and the arguments into a
 * Parcel, send them under one transaction code, and then read back an exception status and any
 * result. On the service side, Stub.onTransact checks the token, reads the arguments in the same
 * order, calls the matching method and writes the reply. Both ends must agree on the transaction
 * codes and on the argument order, so a change to one side has to be made on the other too.
 */
package com.dralarex.shadowsocks;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.dralarex.shadowsocks.database.SsConfig;

/**
 * 服务接口
 */
public interface IShadowsocksService extends IInterface {

    /**
     * Either argument may be null; a null one travels as a single 0 marker instead of the object.
     */
    void start(SsConfig config, Bundle extras) throws RemoteException;

    void stop() throws RemoteException;

    /**
     * The state is passed across as a plain int, unchanged in either direction.
     */
    int getState() throws RemoteException;

    /**
     * Only the callback's binder is sent, so the service can call back into the client; a null
     * callback is sent as a null binder and arrives as null.
     */
    void registerCallback(IShadowsocksCallback cb) throws RemoteException;

    /**
     * Carries no argument, so the implementation alone decides which callback it drops.
     */
    void unregisterCallback() throws RemoteException;

    /**
     * The model string may be null, since Parcel.writeString accepts null; the int result comes
     * back from the implementation unchanged.
     */
    int changeModel(String model) throws RemoteException;

    String getModel() throws RemoteException;

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends android.os.Binder implements com.dralarex.shadowsocks.IShadowsocksService {
        /**
         * Token written first into every request and checked by enforceInterface, and also the key
         * that queryLocalInterface matches, so both sides must use exactly the same text.
         */
        private static final java.lang.String DESCRIPTOR = "com.dralarex.shadowsocks.IShadowsocksService";

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, called in the same
            // process, gets the stub back instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this returns the stub itself; otherwise a Proxy wraps the binder.
         */
        public static com.dralarex.shadowsocks.IShadowsocksService asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface, not a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // A binder that lives in this process answers with the stub registered in the
            // constructor, so calls on it run directly with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.dralarex.shadowsocks.IShadowsocksService))) {
                return ((com.dralarex.shadowsocks.IShadowsocksService) iin);
            }
            // Any other binder, such as one from another process, is wrapped so that each call
            // becomes a transaction.
            return new com.dralarex.shadowsocks.IShadowsocksService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's query for the interface name with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_start: {
                    // Rejects the request when its leading token differs from DESCRIPTOR, before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    com.dralarex.shadowsocks.database.SsConfig _arg0;
                    // Each nullable parcelable is preceded by an int marker: 0 means null,
                    // anything else means the object follows; Proxy.start writes 1 or 0 to match.
                    if ((0 != data.readInt())) {
                        _arg0 = com.dralarex.shadowsocks.database.SsConfig.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    android.os.Bundle _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.start(_arg0, _arg1);
                    // The status goes first so that the proxy's readException can consume it
                    // before looking for a result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.dralarex.shadowsocks.IShadowsocksCallback _arg0;
                    // The binder is turned back into an interface, so a callback from this same
                    // process is used directly and one from another process through a proxy.
                    _arg0 = com.dralarex.shadowsocks.IShadowsocksCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_changeModel: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // May be null when the caller passed a null model.
                    _arg0 = data.readString();
                    int _result = this.changeModel(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getModel: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getModel();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Codes not listed here fall to Binder's own handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.dralarex.shadowsocks.IShadowsocksService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so passing this proxy on passes the original service
                // binder rather than a new object.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void start(com.dralarex.shadowsocks.database.SsConfig config, android.os.Bundle extras) throws android.os.RemoteException {
                // Both parcels come from a pool and are recycled in the finally block on every
                // path, including the early return and a thrown exception.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((config != null)) {
                        _data.writeInt(1);
                        config.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((extras != null)) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // When transact returns false and a default implementation has been set, the
                    // call goes to that implementation instead and the reply parcel is never read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().start(config, extras);
                        return;
                    }
                    // Rethrows any exception the service side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // A call with no arguments still sends the token, since the stub checks it on
                    // every code.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().stop();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getState() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
                    // The early return still runs the finally block, so the parcels are recycled
                    // before the default implementation's result is handed back.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getState();
                    }
                    _reply.readException();
                    // The result is read only after the status, the same order in which the stub
                    // wrote them.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // Returned after the finally block, so both parcels are already recycled by then.
                return _result;
            }

            @Override
            public void registerCallback(com.dralarex.shadowsocks.IShadowsocksCallback cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than skipped, so the stub
                    // still reads exactly one binder.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(cb);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterCallback();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int changeModel(java.lang.String model) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null model is written as a null string, and the stub reads it back as
                    // null.
                    _data.writeString(model);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_changeModel, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().changeModel(model);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getModel() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getModel, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getModel();
                    }
                    _reply.readException();
                    // The stub wrote the result with writeString, so a null model on the service
                    // side comes back as null here.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static, so one fallback is shared by every proxy in the process; it stays null until
             * setDefaultImpl succeeds.
             */
            public static com.dralarex.shadowsocks.IShadowsocksService sDefaultImpl;
        }

        /**
         * Codes run upward from FIRST_CALL_TRANSACTION in declared order, for example getState is
         * FIRST_CALL_TRANSACTION + 2; renumbering any of them breaks a peer built with the old
         * numbers.
         */
        static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_changeModel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getModel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

        /**
         * Accepts only the first non-null implementation: with none set, setDefaultImpl(a) returns
         * true; a later setDefaultImpl(b) or any setDefaultImpl(null) returns false and leaves a
         * in place.
         */
        public static boolean setDefaultImpl(com.dralarex.shadowsocks.IShadowsocksService impl) {
            if (((Stub.Proxy.sDefaultImpl == null) && (impl != null))) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl has accepted an implementation.
         */
        public static com.dralarex.shadowsocks.IShadowsocksService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
