/*
 * Defines the binder interface through which results are called back, with the usual Stub and
 * Proxy pair. The Proxy writes each call into a Parcel: the interface token, the action, then the
 * call's own value. The Stub's onTransact reads them back in that same order and dispatches to the
 * implementation. Both sides depend on the shared DESCRIPTOR and the transaction codes. The
 * Proxy's transact helper owns Parcel recycling: data is always recycled there, and the reply is
 * returned to the caller to read and recycle.
 */
package net.melvivio.droidx3.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * IDroidX3RemoteCallback with two more calls back: a result map and a text value.
 */
public interface IDroidX3RemoteCallbackV2 extends IInterface {
    void callbackAction(int action, int id) throws RemoteException;
    void callbackActionMap(int action, int value, Map resultMap) throws RemoteException;
    void callbackActionStr(int action, String value) throws RemoteException;
    String getPackageName() throws RemoteException;

    static abstract class Stub extends Binder
            implements IDroidX3RemoteCallbackV2 {
        /**
         * Written first into every call's data and checked by enforceInterface, so both ends must
         * carry the same text.
         */
        private static final String DESCRIPTOR = "net.melvivio.droidx3.aidl.IDroidX3RemoteCallbackV2";

        /**
         * Proxy and Stub must agree on these numbers. getPackageName keeps 2, and the map and text
         * calls take 3 and 4.
         */
        public static final int TRANSACTION_callbackAction = 1;
        public static final int TRANSACTION_getPackageName = 2;
        public static final int TRANSACTION_callbackActionMap = 3;
        public static final int TRANSACTION_callbackActionStr = 4;

        /**
         * Registers this object as the local interface, so asInterface in the same process gets it
         * back from queryLocalInterface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * A null binder gives null. A binder in the same process yields the local Stub, so calls
         * skip parceling. Only a remote binder gets a Proxy.
         */
        static public IDroidX3RemoteCallbackV2 asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDroidX3RemoteCallbackV2) {
                return (IDroidX3RemoteCallbackV2) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_callbackAction: {
                    // Rejects data whose interface token differs from DESCRIPTOR before any field
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _action = data.readInt();
                    callbackAction(_action, data.readInt());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_callbackActionMap: {
                    data.enforceInterface(DESCRIPTOR);
                    int _action = data.readInt();
                    int _value = data.readInt();
                    // Fields are read in the order the Proxy wrote them: action, value, then the
                    // map. The map's values are loaded with this Stub class's loader.
                    callbackActionMap(_action, _value, data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_callbackActionStr: {
                    data.enforceInterface(DESCRIPTOR);
                    int _action = data.readInt();
                    callbackActionStr(_action, data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getPackageName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getPackageName();
                    // The exception header goes before the result, matching the Proxy's
                    // readException followed by readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }

            // Codes not listed here fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDroidX3RemoteCallbackV2 {
            private IBinder mRemote;

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            // Sends the call and recycles its data; the caller reads and recycles the reply.
            private Parcel transact(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows any exception the other side wrote into the reply.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply never reaches the caller, so it is recycled here before
                    // rethrowing.
                    _reply.recycle();
                    throw e;
                } finally {
                    // Runs on every path, so callers must not touch _data after calling transact.
                    _data.recycle();
                }
            }

            // The call's data, with the token and the action written.
            private Parcel obtain(int action) {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(action);
                return _data;
            }

            @Override
            public void callbackAction(int action, int value) throws RemoteException {
                Parcel _data = obtain(action);
                _data.writeInt(value);
                // These calls return nothing, so the reply is recycled as soon as it comes back.
                transact(TRANSACTION_callbackAction, _data).recycle();
            }

            @Override
            public void callbackActionMap(int action, int value, Map resultMap) throws RemoteException {
                Parcel _data = obtain(action);
                _data.writeInt(value);
                _data.writeMap(resultMap);
                transact(TRANSACTION_callbackActionMap, _data).recycle();
            }

            @Override
            public void callbackActionStr(int action, String value) throws RemoteException {
                Parcel _data = obtain(action);
                _data.writeString(value);
                transact(TRANSACTION_callbackActionStr, _data).recycle();
            }

            @Override
            public String getPackageName() throws RemoteException {
                // Built by hand because this call carries no action, whereas obtain always writes
                // one.
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                Parcel _reply = transact(TRANSACTION_getPackageName, _data);
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }
        }
    }
}
