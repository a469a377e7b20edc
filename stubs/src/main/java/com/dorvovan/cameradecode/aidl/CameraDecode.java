// Stand-in for the AIDL interface of the terminal's camera decode service (a separate app, bound
// by action "com.dorvovan.cameradecode.service"), which is not available here. Stub.asInterface
// reaches a service in the same process (one that extends Stub); there is no remote proxy.

package com.dorvovan.cameradecode.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CameraDecode extends IInterface {
    void setParams(Bundle params) throws RemoteException;

    /** Starts the camera; results come through listener. Returns 0 when started. */
    int startDecode(int timeout, OnDecodeListener listener) throws RemoteException;

    void stop() throws RemoteException;

    abstract class Stub extends Binder implements CameraDecode {
        private static final String DESCRIPTOR = "com.dorvovan.cameradecode.aidl.CameraDecode";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CameraDecode asInterface(IBinder binder) {
            // A binder from another process gives null here, where AIDL-generated asInterface
            // returns a proxy.
            return binder == null ? null : (CameraDecode) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
