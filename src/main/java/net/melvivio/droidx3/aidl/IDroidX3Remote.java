/*
 * Defines the binder interface a client uses to ask a remote service to run an action and to
 * register or unregister a callback. Stub is the service side, and asInterface returns the local
 * object when the binder lives in the same process, otherwise it wraps the binder in Proxy. Proxy
 * writes the interface token, the arguments and an optional DroidXActionInfo into a Parcel and
 * calls transact with a numbered code. Stub.onTransact checks the token, reads the arguments in
 * the same order, calls the concrete method and writes the reply. If transact returns false, Proxy
 * falls back to a process-wide default implementation set through setDefaultImpl.
 */
package net.melvivio.droidx3.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDroidX3Remote extends IInterface {
    void executeAction(String packageName, int actionType, DroidXActionInfo actionInfo) throws RemoteException;
    boolean registerCallback(IDroidX3RemoteCallback callback) throws RemoteException;
    boolean unregisterCallback(IDroidX3RemoteCallback callback) throws RemoteException;

    /**
     * A no-op implementation that ignores actions and reports false, usable as the fallback for
     * setDefaultImpl; asBinder returns null, so no binder backs it.
     */
    static class Default implements IDroidX3Remote {
        @Override
        public void executeAction(String packageName, int actionType, DroidXActionInfo actionInfo) throws RemoteException {

        }

        @Override
        public boolean registerCallback(IDroidX3RemoteCallback callback) throws RemoteException {
            return false;
        }

        @Override
        public boolean unregisterCallback(IDroidX3RemoteCallback callback) throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    static abstract class Stub extends  Binder
        implements  IDroidX3Remote {
        /**
         * This token is written first into every request and checked by enforceInterface, so both
         * ends must use the same string.
         */
        private static final  String DESCRIPTOR = "net.melvivio.droidx3.aidl.IDroidX3Remote";
        /**
         * Proxy and onTransact share these codes; changing a number on one side only would route
         * calls to the wrong method.
         */
        public static final  int TRANSACTION_registerCallback = 1;
        public static final  int TRANSACTION_unregisterCallback = 2;
        public static final  int TRANSACTION_executeAction = 3;

        /**
         * Only the first non-null implementation is kept; later calls, and any call with null,
         * return false and leave it unchanged.
         */
        static public boolean setDefaultImpl(IDroidX3Remote impl) {
            if(Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        static public IDroidX3Remote getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface can
         * find it in the same process.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * Returns null for a null binder. Returns the local object when queryLocalInterface finds
         * one under DESCRIPTOR, so the call needs no marshalling. Otherwise returns a new Proxy.
         */
        static public IDroidX3Remote asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDroidX3Remote) {
                return (IDroidX3Remote) iin;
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
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the descriptor query without checking the interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;

                case TRANSACTION_registerCallback: {
                    data.enforceInterface(descriptor);
                    // The callback Stub wraps the incoming binder, so the service gets either a
                    // Proxy or the local object, and it can call back through either one.
                    boolean _result = registerCallback(IDroidX3RemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // The boolean is sent as an int, 1 for true and 0 for false, and Proxy turns
                    // it back with a nonzero test.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(descriptor);
                    boolean _result = unregisterCallback(IDroidX3RemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_executeAction: {
                    data.enforceInterface(descriptor);
                    String _packageName = data.readString();
                    int _actionType = data.readInt();
                    DroidXActionInfo _actionInfo;
                    // A leading int marks whether an info object follows: 0 means null, and
                    // anything else means the DroidXActionInfo fields come next, matching the 1 or
                    // 0 that Proxy writes.
                    if ((0 != data.readInt())) {
                        _actionInfo = DroidXActionInfo.CREATOR.createFromParcel(data);
                    } else {
                        _actionInfo = null;
                    }
                    executeAction(_packageName, _actionType, _actionInfo);
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDroidX3Remote {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /**
             * Process-wide fallback set through Stub.setDefaultImpl; it is used only when transact
             * returns false.
             */
            public static IDroidX3Remote sDefaultImpl;

            @Override
            public boolean registerCallback(IDroidX3RemoteCallback cb) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((android.os.IBinder) ((cb != null) ? (cb.asBinder()) : (null)));
                    // When transact returns false, the remote side did not handle the code, and
                    // the default implementation answers instead if one is set.
                    boolean _status = mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    if (!_status && IDroidX3Remote.Stub.getDefaultImpl() != null) {
                        return IDroidX3Remote.Stub.getDefaultImpl().registerCallback(cb);
                    }
                    // readException rethrows any exception the service side reported, before the
                    // result int is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    // Both parcels go back to the pool on every path, including the early return
                    // through the default implementation.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean unregisterCallback(IDroidX3RemoteCallback cb) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((android.os.IBinder) ((cb != null) ? (cb.asBinder()) : (null)));
                    boolean _status = mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    if (!_status && IDroidX3Remote.Stub.getDefaultImpl() != null) {
                        return IDroidX3Remote.Stub.getDefaultImpl().unregisterCallback(cb);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void executeAction(String packageName, int actionType, DroidXActionInfo actionInfo) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(actionType);
                    // A null info is sent as a single 0; otherwise a 1 is sent, followed by the
                    // object's own fields.
                    if ((actionInfo != null)) {
                        _data.writeInt(1);
                        actionInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(TRANSACTION_executeAction, _data, _reply, 0);
                    if (!_status && IDroidX3Remote.Stub.getDefaultImpl() != null) {
                        IDroidX3Remote.Stub.getDefaultImpl().executeAction(packageName, actionType, actionInfo);
                        return;
                    }
                    // This call has no result value, so the reply carries only the exception
                    // status.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
