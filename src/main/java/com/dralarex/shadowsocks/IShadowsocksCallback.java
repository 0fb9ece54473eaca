/*
 * Binder interface through which the VPN service reports to a client: state codes and process
 * messages as blocking calls, traffic and live connection info as one-way calls. Stub is the
 * receiving side and turns each transaction code into a call on the implementation. Stub.Proxy is
 * the sending side and writes the same fields, in the same order, into a Parcel. Default has no-op
 * methods, and setDefaultImpl lets one such object take over a call on the sending side when the
 * remote end does not handle the transaction.
 */
package com.dralarex.shadowsocks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

/**
 * 服务回调接口
 */
public interface IShadowsocksCallback extends IInterface {
    /**
     * 状态的改变
     */
    void onStatusChanged(int state) throws RemoteException;


    /**
     * Receives the raw prefixed message text that BaseService.changeProcess forwards.
     */
    void onProcessChanged(String processTag) throws RemoteException;

    void onLastTimeTraffic(TrafficUploadInfo info) throws RemoteException;

    void onLastLiveInfo(VpnLiveInfo info) throws RemoteException;

    /** Default implementation for IShadowsocksCallback. */
    class Default implements IShadowsocksCallback {
        @Override
        public void onStatusChanged(int state) throws RemoteException {
        }
        @Override
        public void onProcessChanged(String processTag) throws RemoteException {
        }
        @Override
        public void onLastTimeTraffic(TrafficUploadInfo info) throws RemoteException {
        }
        @Override
        public void onLastLiveInfo(VpnLiveInfo info) throws RemoteException {
        }
        @Override
        public android.os.IBinder asBinder() {
            // Returns null because Default is a plain object with no binder behind it.
            return null;
        }
    }

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends android.os.Binder implements com.dralarex.shadowsocks.IShadowsocksCallback {
        /**
         * Both sides must use this value: writeInterfaceToken writes it, and enforceInterface
         * throws when the incoming token differs.
         */
        private static final java.lang.String DESCRIPTOR = "com.dralarex.shadowsocks.IShadowsocksCallback";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.dralarex.shadowsocks.IShadowsocksCallback interface,
         * generating a proxy if needed.
         */
        public static com.dralarex.shadowsocks.IShadowsocksCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder yields the object itself and calls skip parcelling.
            // Otherwise a Proxy wraps the remote binder. A null binder gives null.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.dralarex.shadowsocks.IShadowsocksCallback))) {
                return ((com.dralarex.shadowsocks.IShadowsocksCallback) iin);
            }
            return new com.dralarex.shadowsocks.IShadowsocksCallback.Stub.Proxy(obj);
        }
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers descriptor queries with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStatusChanged: {
                    // Fields must be read in the order the Proxy wrote them: the token first, then
                    // the arguments.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onStatusChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProcessChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onProcessChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onLastTimeTraffic: {
                    data.enforceInterface(DESCRIPTOR);
                    com.dralarex.shadowsocks.database.TrafficUploadInfo _arg0;
                    // A leading int marks presence: 0 means null, and any other value means a
                    // Parcelable body follows, read through its CREATOR.
                    if ((0 != data.readInt())) {
                        _arg0 = com.dralarex.shadowsocks.database.TrafficUploadInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onLastTimeTraffic(_arg0);
                    // No writeNoException here, because the Proxy sends this call one-way with no
                    // reply parcel.
                    return true;
                }
                case TRANSACTION_onLastLiveInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    com.dralarex.shadowsocks.database.VpnLiveInfo _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.dralarex.shadowsocks.database.VpnLiveInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onLastLiveInfo(_arg0);
                    return true;
                }
                default: {
                    // Unknown codes are passed on to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * Each method obtains parcels, writes the token and the arguments, transacts, and recycles
         * the parcels in finally whatever the outcome.
         */
        private static class Proxy implements com.dralarex.shadowsocks.IShadowsocksCallback {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }
            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            /**
             * 状态的改变
             */
            @Override
            public void onStatusChanged(int state) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // Flags of 0 make this a blocking call that waits for the client's handler to
                    // return. If transact returns false and a default is set, the call goes to the
                    // default instead and the reply is not read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStatusChanged, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStatusChanged(state);
                        return;
                    }
                    // Rethrows on this side any exception that the remote side wrote into the
                    // reply.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onProcessChanged(java.lang.String processTag) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(processTag);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onProcessChanged, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onProcessChanged(processTag);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onLastTimeTraffic(com.dralarex.shadowsocks.database.TrafficUploadInfo info) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((info != null)) {
                        _data.writeInt(1);
                        // Presence int 1 and then the body; Stub reads them back in this order.
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply: the call returns without waiting, and remote
                    // exceptions are not reported back.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onLastTimeTraffic, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onLastTimeTraffic(info);
                        return;
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            @Override
            public void onLastLiveInfo(com.dralarex.shadowsocks.database.VpnLiveInfo info) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((info != null)) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onLastLiveInfo, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onLastLiveInfo(info);
                        return;
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            /**
             * A fallback shared by all proxies, set at most once through setDefaultImpl.
             */
            public static com.dralarex.shadowsocks.IShadowsocksCallback sDefaultImpl;
        }
        /**
         * Sender and receiver must agree on these codes. For example, onLastTimeTraffic is
         * FIRST_CALL_TRANSACTION + 2 on both sides.
         */
        static final int TRANSACTION_onStatusChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onProcessChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onLastTimeTraffic = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onLastLiveInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        /**
         * Accepts only the first non-null impl. A null impl, or any call after one is set, returns
         * false and leaves the fallback unchanged.
         */
        public static boolean setDefaultImpl(com.dralarex.shadowsocks.IShadowsocksCallback impl) {
            if (((Stub.Proxy.sDefaultImpl == null) && (impl != null))) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static com.dralarex.shadowsocks.IShadowsocksCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
