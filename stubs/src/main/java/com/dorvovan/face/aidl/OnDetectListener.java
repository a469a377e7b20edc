// Stand-in for an AIDL callback of the terminal's face detection service (a separate app), which
// is not available here.

package com.dorvovan.face.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dorvovan.face.entity.ResultInfo;

public interface OnDetectListener extends IInterface {
    void onDetect(int retCode, ResultInfo resultInfo) throws RemoteException;

    /**
     * No onTransact: remote onDetect calls never arrive.
     */
    abstract class Stub extends Binder implements OnDetectListener {
        private static final String DESCRIPTOR = "com.dorvovan.face.aidl.OnDetectListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
