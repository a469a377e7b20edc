// Stand-in for the AIDL callback of the terminal's camera decode service (a separate app), which
// is not available here.

package com.dorvovan.cameradecode.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnDecodeListener extends IInterface {
    void onDecode(int retCode, String data) throws RemoteException;

    void onDecodeWithExtra(int retCode, String type, String data) throws RemoteException;

    void onDecodeWithData(int retCode, String type, byte[] data) throws RemoteException;

    /**
     * No onTransact, so callbacks from another process never reach these methods.
     */
    abstract class Stub extends Binder implements OnDecodeListener {
        private static final String DESCRIPTOR = "com.dorvovan.cameradecode.aidl.OnDecodeListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
