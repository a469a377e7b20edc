/*
 * Carries a package-deletion result from one process to another over Binder. The side that reports
 * the deletion holds a proxy from asInterface, and its onPackageDeleted flattens the package name,
 * return code and message into a parcel and sends transaction 1. The stub in the receiving process
 * unpacks the same three fields in the same order and calls its own onPackageDeleted. A subclass
 * of the stub supplies that method.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Observer notified when a package is deleted. Its descriptor
 * "com.synerio.smartpos.manager.app.IAppDeleteObserver" and transaction code 1 must match the remote
 * side.
 */
public interface AppDeleteObserver extends IInterface {
    void onPackageDeleted(String packageName, int returnCode, String msg) throws RemoteException;

    public static abstract class AppDeleteObserverStub extends Binder implements AppDeleteObserver {
        public AppDeleteObserverStub() {
            // Registering the descriptor lets queryLocalInterface find this object, so asInterface
            // called in the same process returns it directly instead of wrapping it in a proxy.
            attachInterface(this, "com.synerio.smartpos.manager.app.IAppDeleteObserver");
        }

        public static AppDeleteObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.synerio.smartpos.manager.app.IAppDeleteObserver");
            // A null lookup means the binder belongs to another process; the proxy turns each call
            // into a transaction on that binder.
            if (iin == null || !(iin instanceof AppDeleteObserver)) {
                return new AppDeleteObserverProxy(obj);
            }
            return (AppDeleteObserver) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface checks the token the proxy wrote with writeInterfaceToken
                    // and throws if it names another interface, before any argument is read.
                    data.enforceInterface("com.synerio.smartpos.manager.app.IAppDeleteObserver");
                    onPackageDeleted(data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                // For this code the reply holds only the descriptor string, with no exception
                // header.
                case 1598968902:
                    reply.writeString("com.synerio.smartpos.manager.app.IAppDeleteObserver");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class AppDeleteObserverProxy implements AppDeleteObserver {
            private IBinder remote;

            AppDeleteObserverProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onPackageDeleted(String packageName, int returnCode, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.app.IAppDeleteObserver");
                    _data.writeString(packageName);
                    _data.writeInt(returnCode);
                    _data.writeString(msg);
                    // Flag 0 makes the call wait for the reply, so readException can rethrow an
                    // exception that the remote onPackageDeleted raised.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
