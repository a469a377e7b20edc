// Stand-in for the AIDL interface of the terminal's face detection service (the separate app
// com.dorvovan.face), which is not available here. Stub.asInterface reaches a service in the same
// process (one that extends Stub); there is no remote proxy.

package com.dorvovan.face.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface FaceController extends IInterface {
    /** Loads the models; the result comes through listener. */
    int initialize(Bundle params, OnInitListener listener) throws RemoteException;

    int setDetectListener(OnDetectListener listener) throws RemoteException;

    void release() throws RemoteException;

    String getVersion() throws RemoteException;

    abstract class Stub extends Binder implements FaceController {
        private static final String DESCRIPTOR = "com.dorvovan.face.aidl.FaceController";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static FaceController asInterface(IBinder binder) {
            // A binder from another process gives null here, where AIDL-generated code returns a
            // proxy.
            return binder == null ? null : (FaceController) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
