/*
 * Defines the binder interface the service uses to call back into a client: one method delivers
 * two ints, the other asks the client for a package name. It is built like IDroidX3Remote. Stub
 * receives calls in onTransact and dispatches them to the implementing class, Proxy marshals calls
 * into a Parcel and sends them with transact, and asInterface chooses between the local object and
 * a Proxy. A binder of this type reaches the service through IDroidX3Remote.registerCallback,
 * which wraps it with Stub.asInterface.
 */
package net.melvivio.droidx3.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDroidX3RemoteCallback extends IInterface {
    void callbackAction(int action, int id) throws RemoteException;
    String getPackageName() throws RemoteException;

    /**
     * An inert implementation that ignores actions and returns a null package name, usable as the
     * fallback for setDefaultImpl.
     */
    class Default implements IDroidX3RemoteCallback {
        @Override
        public void callbackAction(int action, int id) throws RemoteException {

        }

        @Override
        public String getPackageName() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    static abstract class Stub extends Binder
            implements IDroidX3RemoteCallback {
        /**
         * Must match the token the caller writes, because enforceInterface in onTransact checks
         * it.
         */
        private static final String DESCRIPTOR = "net.melvivio.droidx3.aidl.IDroidX3RemoteCallback";

        /**
         * These codes belong to this interface only; they share numbers with IDroidX3Remote's
         * codes but are dispatched by a different Stub.
         */
        public static final int TRANSACTION_callbackAction = 1;
        public static final int TRANSACTION_getPackageName = 2;

        public static IDroidX3RemoteCallback getDefaultImpl() {
            return IDroidX3RemoteCallback.Stub.Proxy.sDefaultImpl;
        }
        /**
         * The first non-null call wins; through this method the default cannot be replaced or
         * cleared afterwards.
         */
        public  static boolean setDefaultImpl(IDroidX3RemoteCallback impl) {
            if(Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return  true;
            }
            return false;
        }

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null in, null out. A binder from this process returns the local Stub, and any other
         * binder is wrapped in a new Proxy.
         */
        static public IDroidX3RemoteCallback asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDroidX3RemoteCallback) {
                return (IDroidX3RemoteCallback) iin;
            }
            return new IDroidX3RemoteCallback.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            String descriptor = DESCRIPTOR;

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;

                case TRANSACTION_callbackAction: {
                    data.enforceInterface(descriptor);
                    int _action = data.readInt();
                    // The two ints are read in the order Proxy writes them, and the second becomes
                    // callbackAction's second argument.
                    int _value = data.readInt();
                    callbackAction(_action, _value);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getPackageName: {
                    data.enforceInterface(descriptor);
                    // The string is written after the no-exception marker, which Proxy reads first
                    // with readException.
                    String _result = getPackageName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }

            // Other codes fall through to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDroidX3RemoteCallback {
            private IBinder mRemote;
            public static IDroidX3RemoteCallback sDefaultImpl;

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void callbackAction(int action, int value) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(action);
                    _data.writeInt(value);
                    boolean _status = mRemote.transact(TRANSACTION_callbackAction, _data, _reply, 0);
                    // When transact reports the code was not handled, the call goes to the default
                    // implementation, if one was set.
                    if (!_status && IDroidX3RemoteCallback.Stub.getDefaultImpl() != null) {
                        IDroidX3RemoteCallback.Stub.getDefaultImpl().callbackAction(action, value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPackageName() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_getPackageName, _data, _reply, 0);
                    if (!_status && IDroidX3RemoteCallback.Stub.getDefaultImpl() != null) {
                        // On this fallback path the method returns the default implementation's
                        // name, and the finally block still recycles both parcels.
                        return IDroidX3RemoteCallback.Stub.getDefaultImpl().getPackageName();
                    }
                    _reply.readException();
                    // May be null when the client's getPackageName returned null, since
                    // writeString and readString carry null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
