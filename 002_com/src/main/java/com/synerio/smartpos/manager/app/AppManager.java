/*
 * Exposes the app management service over Binder. A client gets an AppManager from asInterface,
 * and each proxy method writes the interface token and its arguments, sends them under its code,
 * then reads an exception header and, for the two query methods, a typed list. On the service side
 * onTransact reads the same fields in the same order and calls the abstract methods a subclass
 * supplies. Install and delete outcomes do not come back in the reply; the caller passes an
 * observer binder that the service side turns back into a typed observer with that observer's own
 * asInterface.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.synerio.smartpos.manager.app.UsageInfo;
import com.synerio.smartpos.manager.app.UsageStats;

import java.util.List;

/**
 * App management service under the descriptor "com.synerio.smartpos.manager.app.IAppManager". Codes 1
 * to 5 map to installApp, registerDeleteObserver, deleteApp, getUsageStats and getUsageInfo, and
 * the field order within each parcel must match the remote side.
 */
public interface AppManager extends IInterface {
    void deleteApp(String packageName, AppInstallObserver observer, boolean keepData) throws RemoteException;

    List<UsageInfo> getUsageInfo(long startTime, long endTime) throws RemoteException;

    List<UsageStats> getUsageStats(String packageName) throws RemoteException;

    void installApp(String packagePath, AppInstallObserver observer, String installerPackageName) throws RemoteException;

    void registerDeleteObserver(String packageName, AppDeleteObserver appDeleteObserver) throws RemoteException;

    public static abstract class AppManagerStub extends Binder implements AppManager {
        public static AppManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.synerio.smartpos.manager.app.IAppManager");
            if (iin == null || !(iin instanceof AppManager)) {
                return new AppManagerProxy(obj);
            }
            return (AppManager) iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.synerio.smartpos.manager.app.IAppManager");
                    // The fields are read in the order the proxy writes them: path, observer
                    // binder, installer name. A null binder from readStrongBinder becomes a null
                    // observer through asInterface.
                    installApp(data.readString(), AppInstallObserver.AppInstallObserverStub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.synerio.smartpos.manager.app.IAppManager");
                    // This code carries an AppDeleteObserver, so its binder is unwrapped with that
                    // type's stub rather than the install observer's.
                    registerDeleteObserver(data.readString(), AppDeleteObserver.AppDeleteObserverStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.synerio.smartpos.manager.app.IAppManager");
                    // deleteApp takes an AppInstallObserver, so the binder is unwrapped with the
                    // install observer's stub. keepData travels as an int, and any non-zero value
                    // reads back as true.
                    deleteApp(data.readString(), AppInstallObserver.AppInstallObserverStub.asInterface(data.readStrongBinder()), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.synerio.smartpos.manager.app.IAppManager");
                    List<UsageStats> usageStats = getUsageStats(data.readString());
                    reply.writeNoException();
                    // The exception header goes first and the list after it, matching the proxy,
                    // which calls readException before createTypedArrayList. A null list is
                    // written as length -1.
                    reply.writeTypedList(usageStats);
                    return true;
                case 5:
                    data.enforceInterface("com.synerio.smartpos.manager.app.IAppManager");
                    // The first long read is startTime and the second endTime, because arguments
                    // are evaluated left to right and the proxy writes them in that order.
                    List<UsageInfo> usageInfo = getUsageInfo(data.readLong(), data.readLong());
                    reply.writeNoException();
                    reply.writeTypedList(usageInfo);
                    return true;
                // For this code the reply holds only the descriptor string, with no exception
                // header.
                case 1598968902:
                    reply.writeString("com.synerio.smartpos.manager.app.IAppManager");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class AppManagerProxy implements AppManager {
            private IBinder remote;

            AppManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void installApp(String packagePath, AppInstallObserver observer, String installerPackageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.app.IAppManager");
                    _data.writeString(packagePath);
                    // Only the observer's binder crosses the process boundary. A null observer is
                    // sent as a null binder, so the service receives null rather than a proxy.
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    _data.writeString(installerPackageName);
                    // Flag 0 makes the call wait for the reply, so readException can rethrow a
                    // failure raised by the service's installApp.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerDeleteObserver(String packageName, AppDeleteObserver appDeleteObserver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.app.IAppManager");
                    _data.writeString(packageName);
                    // A null observer is written as a null binder, which the stub turns back into
                    // a null AppDeleteObserver.
                    _data.writeStrongBinder(appDeleteObserver != null ? appDeleteObserver.asBinder() : null);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteApp(String packageName, AppInstallObserver observer, boolean keepData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.app.IAppManager");
                    _data.writeString(packageName);
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    // Booleans go over as 1 or 0, and the stub's non-zero check turns them back
                    // into true or false.
                    _data.writeInt(keepData ? 1 : 0);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<UsageStats> getUsageStats(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.app.IAppManager");
                    _data.writeString(packageName);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    // The list is built before finally recycles the reply. A null list written by
                    // the service comes back here as null, not as an empty list.
                    return _reply.createTypedArrayList(UsageStats.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<UsageInfo> getUsageInfo(long startTime, long endTime) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.app.IAppManager");
                    _data.writeLong(startTime);
                    _data.writeLong(endTime);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // Each element is rebuilt through UsageInfo.CREATOR, so that type's parcel
                    // layout must match what the service writes for it.
                    return _reply.createTypedArrayList(UsageInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
