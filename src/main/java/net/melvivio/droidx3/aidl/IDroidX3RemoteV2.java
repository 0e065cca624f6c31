/*
 * Defines the binder interface a client uses to register result callbacks and to ask for actions.
 * The Proxy parcels each call and the Stub's onTransact unparcels it in the same field order
 * before dispatching. Callbacks travel as binders and are rewrapped on the receiving side with
 * IDroidX3RemoteCallbackV2.Stub.asInterface. The action info travels as an optional parcelable
 * behind a presence flag.
 */
package net.melvivio.droidx3.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IDroidX3Remote for DroidXActionInfoV2 and IDroidX3RemoteCallbackV2, with the same transaction codes.
 */
public interface IDroidX3RemoteV2 extends IInterface {
    void executeAction(String packageName, int actionType, DroidXActionInfoV2 actionInfo) throws RemoteException;
    boolean registerCallback(IDroidX3RemoteCallbackV2 callback) throws RemoteException;
    boolean unregisterCallback(IDroidX3RemoteCallbackV2 callback) throws RemoteException;

    static abstract class Stub extends Binder
        implements IDroidX3RemoteV2 {
        private static final String DESCRIPTOR = "net.melvivio.droidx3.aidl.IDroidX3RemoteV2";
        public static final int TRANSACTION_registerCallback = 1;
        public static final int TRANSACTION_unregisterCallback = 2;
        public static final int TRANSACTION_executeAction = 3;

        /**
         * Registers this object as the local interface, so asInterface in the same process returns
         * it directly.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * Null gives null. A binder from the same process gives the Stub itself, and any other
         * binder is wrapped in a Proxy.
         */
        static public IDroidX3RemoteV2 asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDroidX3RemoteV2) {
                return (IDroidX3RemoteV2) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback's binder becomes a local object or a Proxy, depending on where
                    // it lives. A null binder reaches registerCallback as null.
                    boolean _result = registerCallback(IDroidX3RemoteCallbackV2.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true, 0 for false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = unregisterCallback(IDroidX3RemoteCallbackV2.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_executeAction: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    int _actionType = data.readInt();
                    DroidXActionInfoV2 _actionInfo = null;
                    // The presence flag comes first. Only a nonzero flag means a
                    // DroidXActionInfoV2 follows, otherwise the action runs with null info.
                    if (0 != data.readInt()) {
                        _actionInfo = DroidXActionInfoV2.CREATOR.createFromParcel(data);
                    }
                    executeAction(_packageName, _actionType, _actionInfo);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDroidX3RemoteV2 {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Shared by register and unregister, which differ only in their transaction code.
             * Returns the Stub's boolean, read back from the reply as nonzero.
             */
            private boolean transactCallback(int code, IDroidX3RemoteCallbackV2 cb) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing here.
                    _data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    // Both Parcels are recycled on every path, including after an exception thrown
                    // by the remote side.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean registerCallback(IDroidX3RemoteCallbackV2 cb) throws RemoteException
            {
                return transactCallback(TRANSACTION_registerCallback, cb);
            }

            @Override
            public boolean unregisterCallback(IDroidX3RemoteCallbackV2 cb) throws RemoteException
            {
                return transactCallback(TRANSACTION_unregisterCallback, cb);
            }

            @Override
            public void executeAction(String packageName, int actionType, DroidXActionInfoV2 actionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(actionType);
                    // Writes flag 1 followed by the parcelable, or flag 0 alone, matching the
                    // Stub's readInt test.
                    if (actionInfo != null) {
                        _data.writeInt(1);
                        actionInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_executeAction, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
