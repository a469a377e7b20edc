// Stand-in for an AIDL callback of the terminal's face detection service (a separate app), which
// is not available here.

package com.dorvovan.face.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnInitListener extends IInterface {
    void onInit(int retCode) throws RemoteException;

    /**
     * No onTransact: remote onInit calls never arrive.
     */
    abstract class Stub extends Binder implements OnInitListener {
        private static final String DESCRIPTOR = "com.dorvovan.face.aidl.OnInitListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
