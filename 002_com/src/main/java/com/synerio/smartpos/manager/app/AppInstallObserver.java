/*
 * Delivers a package-install result across a process boundary through Binder. The reporting side
 * gets a proxy from asInterface, and its onPackageInstalled writes the interface token, package
 * name, return code and message, then sends transaction 1 and waits for the reply. On the
 * receiving side onTransact reads those fields back in the same order and calls the subclass's
 * onPackageInstalled. AppManager passes this observer to both installApp and deleteApp.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Observer notified when a package is installed. Its descriptor
 * "com.synerio.smartpos.manager.app.IAppInstallObserver" and transaction code 1 must match the remote
 * side.
 */
public interface AppInstallObserver extends IInterface {
    void onPackageInstalled(String packageName, int returnCode, String msg) throws RemoteException;

    public static abstract class AppInstallObserverStub extends Binder implements AppInstallObserver {
        public AppInstallObserverStub() {
            // Attaching the descriptor makes queryLocalInterface return this instance, so
            // asInterface in the same process returns it directly and no parcel is built.
            attachInterface(this, "com.synerio.smartpos.manager.app.IAppInstallObserver");
        }

        public static AppInstallObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.synerio.smartpos.manager.app.IAppInstallObserver");
            // Any other result, including null from a binder in another process, is wrapped in a
            // proxy that marshals each call.
            if (iin == null || !(iin instanceof AppInstallObserver)) {
                return new AppInstallObserverProxy(obj);
            }
            return (AppInstallObserver) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // The token is checked first; if it names another interface, enforceInterface
                    // throws and no field is read.
                    data.enforceInterface("com.synerio.smartpos.manager.app.IAppInstallObserver");
                    // Java evaluates arguments left to right, so the reads follow the proxy's
                    // write order: name, code, message.
                    onPackageInstalled(data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                // For this code the reply carries only the descriptor string, with no exception
                // header.
                case 1598968902:
                    reply.writeString("com.synerio.smartpos.manager.app.IAppInstallObserver");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class AppInstallObserverProxy implements AppInstallObserver {
            private IBinder remote;

            AppInstallObserverProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onPackageInstalled(String packageName, int returnCode, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.app.IAppInstallObserver");
                    _data.writeString(packageName);
                    _data.writeInt(returnCode);
                    _data.writeString(msg);
                    // Flag 0 blocks until the receiver returns, and readException then rethrows
                    // any exception the receiver wrote into the reply.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, so a failed transact does not
                    // leak them.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
