/*
 * Lets one process give another a callback that takes a byte array and answers with an int. The
 * calling side gets a proxy from asInterface, and its onResult writes the bytes, sends transaction
 * 1, waits, and reads the int back. The receiving stub reads the array, calls the subclass's
 * onResult, and writes the result after the exception header. CloudService's stub unwraps such a
 * callback for exchangeDataWithCallback.
 */
package com.synerio.smartpos.manager.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface under the descriptor "com.synerio.smartpos.manager.IGeneralCallback". Its single
 * transaction, code 1, carries one byte array and returns an int.
 */
public interface GeneralCallback extends IInterface {
    int onResult(byte[] responseData) throws RemoteException;

    public static abstract class GeneralCallbackStub extends Binder implements GeneralCallback {
        public static GeneralCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.synerio.smartpos.manager.IGeneralCallback");
            // A null lookup means the callback lives in another process, so calls on it go through
            // a proxy.
            if (iin == null || !(iin instanceof GeneralCallback)) {
                return new GeneralCallbackProxy(obj);
            }
            return (GeneralCallback) iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.synerio.smartpos.manager.IGeneralCallback");
                    // createByteArray returns null when the caller passed null, so onResult has to
                    // accept a null array.
                    int _result = onResult(data.createByteArray());
                    reply.writeNoException();
                    // The int follows the exception header, matching the proxy, which calls
                    // readException before readInt.
                    reply.writeInt(_result);
                    return true;
                // For this code the reply holds only the descriptor string, with no exception
                // header.
                case 1598968902:
                    reply.writeString("com.synerio.smartpos.manager.IGeneralCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class GeneralCallbackProxy implements GeneralCallback {
            private IBinder remote;

            GeneralCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int onResult(byte[] responseData) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.IGeneralCallback");
                    _data.writeByteArray(responseData);
                    // Flag 0 makes the call wait for the receiver's int, so onResult blocks until
                    // the other process answers.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // The int is read before finally recycles the reply, and only after
                    // readException has rethrown any remote failure.
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
