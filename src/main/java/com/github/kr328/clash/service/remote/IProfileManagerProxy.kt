/*
 * Client-side binder proxy for IProfileManager that turns each suspend call into one transaction
 * on the wrapped binder. Each method writes the interface token from
 * IProfileManagerDelegate.TRANSACTIONS, then its arguments in a fixed order, and sends them with
 * that method's transaction code through suspendTransact. It then calls readException before
 * reading any result. The order of writes and reads must match what the receiving side expects.
 * Both parcels come from the pool and are recycled in finally, whether the call returns or throws.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.kaidl.suspendTransact
import java.util.UUID

/**
 * The binder is the only state; every method sends its transaction to it, and no data is cached
 * between calls.
 */
class IProfileManagerProxy(val binder : IBinder) : IProfileManager {
    override suspend fun queryByUUID(uuid: UUID): Profile? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            // The interface token goes first in every request so the receiving side can check that
            // the caller targets this interface before it reads any arguments.
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            data.writeSerializable(uuid)
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.queryByUUID(), data, reply)
            // readException has to come before reading reply values: if the remote side reported
            // an exception, it is rethrown here and the finally block still recycles both parcels.
            reply.readException()

            // A nullable Profile is sent as an int flag followed by the profile only when the flag
            // is nonzero; a reply of [1, profile] yields that profile, and [0] yields null.
            if (reply.readInt() != 0) {
                return Profile.CREATOR.createFromParcel(reply)
            }

            return null
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun delete(uuid: UUID) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            data.writeSerializable(uuid)
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.delete(), data, reply)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun queryActive(): Profile? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.queryActive(), data, reply)
            reply.readException()

            if (reply.readInt() != 0) {
                return Profile.CREATOR.createFromParcel(reply)
            }

            return null
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun queryAll(): List<Profile> {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.queryAll(), data, reply)
            reply.readException()

            // The list is length-prefixed: a count, then that many profiles read back to back; a
            // count of 0 gives an empty list, and so does a negative count, because (0 until -1)
            // is empty.
            val length = reply.readInt()
            val profiles = (0 until length).map { Profile.CREATOR.createFromParcel(reply) }

            return profiles
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun commit(uuid: UUID, callback: ProfileCallback?) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            data.writeSerializable(uuid)
            // A presence flag precedes the callback binder, which is only written when present
            if (callback != null) {
                data.writeInt(1)
                // The callback travels as a binder object rather than as data, so the remote side
                // holds a reference it can call into; wrap produces that binder from the
                // ProfileCallback.
                data.writeStrongBinder(wrap(callback))
            } else {
                data.writeInt(0)
            }
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.commit(), data, reply)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun create(type: Profile.Type, name: String, source: String): UUID {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            // The type is sent as its ordinal, so both sides must list the Profile.Type constants
            // in the same order; reordering them would silently change which type is created.
            data.writeInt(type.ordinal)
            data.writeString(name)
            data.writeString(source)
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.create(), data, reply)
            reply.readException()

            // The new UUID comes back as a Serializable; a null value or one of another class
            // makes this cast throw instead of returning.
            return reply.readSerializable() as UUID
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun release(uuid: UUID) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            data.writeSerializable(uuid)
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.release(), data, reply)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun update(uuid: UUID) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            data.writeSerializable(uuid)
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.update(), data, reply)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun setActive(profile: Profile) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            // The whole Profile is written through its own writeToParcel with flags 0, not just
            // its uuid, so the receiver must read it with the matching Profile layout.
            profile.writeToParcel(data, 0)
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.setActive(), data, reply)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            data.writeSerializable(uuid)
            data.writeString(name)
            data.writeString(source)
            // The interval is written as a long after the two strings; the receiver must read
            // uuid, name, source and interval in exactly this order.
            data.writeLong(interval)
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.patch(), data, reply)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun clone(uuid: UUID): UUID {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(IProfileManagerDelegate.TRANSACTIONS.interfaceToken())
            data.writeSerializable(uuid)
            binder.suspendTransact(IProfileManagerDelegate.TRANSACTIONS.clone(), data, reply)
            reply.readException()

            // The UUID returned here identifies the cloned profile, not the uuid argument, and it
            // is read back the same way as in create.
            return reply.readSerializable() as UUID
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
