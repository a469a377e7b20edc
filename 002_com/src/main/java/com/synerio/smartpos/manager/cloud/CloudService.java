/*
 * Connects a client to the cloud manager service through Binder. getSubService returns a raw
 * binder for a numbered service, getVersion returns a string, and both exchangeData variants send
 * a command and request bytes and get back an int result, with output bytes written into buffers
 * the caller supplies. The proxy sends only the lengths of those output buffers. The stub
 * allocates fresh arrays of those lengths, the implementation fills them, and the reply carries
 * them back for the proxy to copy into the caller's arrays. exchangeDataWithCallback also sends a
 * GeneralCallback binder after the lengths.
 */
package com.synerio.smartpos.manager.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the cloud manager service, marshalled by hand under the descriptor
 * "com.synerio.smartpos.manager.ICloudService". Transaction codes 1 to 4 and the order of fields
 * inside each parcel must match the remote side exactly, or the peer reads misaligned data.
 */
public interface CloudService extends IInterface {
    int exchangeData(int command, byte[] requestData, byte[] responseData, byte[] responseTail) throws RemoteException;

    int exchangeDataWithCallback(int command, byte[] requestData, byte[] responseData, byte[] responseTail, GeneralCallback cb) throws RemoteException;

    IBinder getSubService(int service) throws RemoteException;

    String getVersion() throws RemoteException;

    public static abstract class CloudServiceStub extends Binder implements CloudService {
        public static CloudService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.synerio.smartpos.manager.ICloudService");
            if (iin == null || !(iin instanceof CloudService)) {
                return new CloudServiceProxy(obj);
            }
            return (CloudService) iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These are shared by codes 3 and 4, and each case assigns all three before using
            // them.
            byte[] requestData;
            byte[] responseData;
            byte[] responseTail;
            switch (code) {
                case 1:
                    data.enforceInterface("com.synerio.smartpos.manager.ICloudService");
                    // The sub-service comes back as a raw binder, so the caller has to wrap it
                    // with the asInterface that fits it.
                    IBinder subService = getSubService(data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(subService);
                    return true;
                case 2:
                    data.enforceInterface("com.synerio.smartpos.manager.ICloudService");
                    String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                case 3:
                    data.enforceInterface("com.synerio.smartpos.manager.ICloudService");
                    int command = data.readInt();
                    // createByteArray returns null when the proxy wrote a null request array.
                    requestData = data.createByteArray();
                    int responseLength = data.readInt();
                    // A negative length is how the proxy marks a null output buffer. Any length of
                    // zero or more gets a new zero-filled array; for example, a caller buffer of
                    // 256 bytes arrives as 256 and becomes new byte[256] here.
                    if (responseLength < 0) {
                        responseData = null;
                    } else {
                        responseData = new byte[responseLength];
                    }
                    int tailLength = data.readInt();
                    if (tailLength < 0) {
                        responseTail = null;
                    } else {
                        responseTail = new byte[tailLength];
                    }
                    // The implementation writes its output into responseData and responseTail.
                    // These arrays are local to this process, so they must go back in the reply
                    // for the caller to see them.
                    int exchangeResult = exchangeData(command, requestData, responseData, responseTail);
                    reply.writeNoException();
                    reply.writeInt(exchangeResult);
                    // The reply order is exception header, result int, data buffer, tail buffer,
                    // and the proxy reads them in exactly that order. A null buffer is written as
                    // length -1.
                    reply.writeByteArray(responseData);
                    reply.writeByteArray(responseTail);
                    return true;
                case 4:
                    data.enforceInterface("com.synerio.smartpos.manager.ICloudService");
                    int callbackCommand = data.readInt();
                    requestData = data.createByteArray();
                    int callbackResponseLength = data.readInt();
                    if (callbackResponseLength < 0) {
                        responseData = null;
                    } else {
                        responseData = new byte[callbackResponseLength];
                    }
                    int callbackTailLength = data.readInt();
                    if (callbackTailLength < 0) {
                        responseTail = null;
                    } else {
                        responseTail = new byte[callbackTailLength];
                    }
                    // The callback binder is read last because the proxy writes it after both
                    // lengths. A null binder becomes a null callback.
                    int callbackResult = exchangeDataWithCallback(callbackCommand, requestData, responseData, responseTail, GeneralCallback.GeneralCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(callbackResult);
                    reply.writeByteArray(responseData);
                    reply.writeByteArray(responseTail);
                    return true;
                // For this code the reply holds only the descriptor string, with no exception
                // header.
                case 1598968902:
                    reply.writeString("com.synerio.smartpos.manager.ICloudService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class CloudServiceProxy implements CloudService {
            private IBinder remote;

            CloudServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public IBinder getSubService(int service) throws RemoteException {
                IBinder _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.ICloudService");
                    _data.writeInt(service);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // The binder is read only after readException, so a remote failure throws
                    // instead of returning a binder.
                    _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getVersion() throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.ICloudService");
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int exchangeData(int command, byte[] requestData, byte[] responseData, byte[] responseTail) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.ICloudService");
                    _data.writeInt(command);
                    _data.writeByteArray(requestData);
                    // The buffer's contents are never sent, only its length, with -1 standing for
                    // null so that the stub passes null to the implementation.
                    if (responseData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(responseData.length);
                    }
                    if (responseTail == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(responseTail.length);
                    }
                    // Flag 0 makes the call synchronous, so the output bytes are already in the
                    // reply when transact returns.
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    // readByteArray copies the returned bytes into the caller's own array. Tracing
                    // 256: the stub allocated 256 bytes, wrote 256 back, and they land in the same
                    // 256-byte array passed in here.
                    _reply.readByteArray(responseData);
                    _reply.readByteArray(responseTail);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int exchangeDataWithCallback(int command, byte[] requestData, byte[] responseData, byte[] responseTail, GeneralCallback cb) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.synerio.smartpos.manager.ICloudService");
                    _data.writeInt(command);
                    _data.writeByteArray(requestData);
                    if (responseData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(responseData.length);
                    }
                    if (responseTail == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(responseTail.length);
                    }
                    // The callback goes after both lengths, to match the read order of code 4 in
                    // onTransact. A null callback is sent as a null binder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    // As in exchangeData, the return value is only the status int, and the bytes
                    // reach the caller through responseData and responseTail.
                    _reply.readByteArray(responseData);
                    _reply.readByteArray(responseTail);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
