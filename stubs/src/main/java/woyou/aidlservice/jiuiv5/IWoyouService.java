// Stand-in for woyou.aidlservice.jiuiv5.IWoyouService, the AIDL interface of the built-in
// printer service of the handheld terminal (bound with the action
// "woyou.aidlservice.jiuiv5.IWoyouService" in the package "woyou.aidlservice.jiuiv5"; not served
// by a Maven registry), written as the AIDL compiler writes it: the interface, Stub (service side,
// with asInterface) and Proxy (caller side). Only the commands the app's printer helper needs:
// printerInit, setAlignment (0 left, 1 centre, 2 right), sendRAWData (ESC/POS bytes, e.g. bold
// on/off), printTextWithFont (typeface null for the built-in one), lineWrap (feed n lines) and
// printQRCode (module size 1-16, error level 0-3 = L/M/Q/H). The transaction codes are this
// stand-in's own.

package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {

    void printerInit(ICallback callback) throws RemoteException;

    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void printTextWithFont(String text, String typeface, float fontsize, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    void printQRCode(String data, int modulesize, int errorlevel, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
        static final int TRANSACTION_printerInit = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setAlignment = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendRAWData = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_printTextWithFont = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_lineWrap = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_printQRCode = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWoyouService) {
                return (IWoyouService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_printerInit || code > TRANSACTION_printQRCode) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_printerInit:
                    printerInit(ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setAlignment: {
                    int alignment = data.readInt();
                    setAlignment(alignment, ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_sendRAWData: {
                    byte[] bytes = data.createByteArray();
                    sendRAWData(bytes, ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_printTextWithFont: {
                    String text = data.readString();
                    String typeface = data.readString();
                    float fontsize = data.readFloat();
                    printTextWithFont(text, typeface, fontsize, ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_lineWrap: {
                    int n = data.readInt();
                    lineWrap(n, ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                default: {
                    String text = data.readString();
                    int modulesize = data.readInt();
                    int errorlevel = data.readInt();
                    printQRCode(text, modulesize, errorlevel, ICallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IWoyouService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void call(int code, Parcel data, ICallback callback) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void printerInit(ICallback callback) throws RemoteException {
                call(TRANSACTION_printerInit, start(), callback);
            }

            @Override
            public void setAlignment(int alignment, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(alignment);
                call(TRANSACTION_setAlignment, data, callback);
            }

            @Override
            public void sendRAWData(byte[] bytes, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeByteArray(bytes);
                call(TRANSACTION_sendRAWData, data, callback);
            }

            @Override
            public void printTextWithFont(String text, String typeface, float fontsize, ICallback callback)
                    throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                data.writeString(typeface);
                data.writeFloat(fontsize);
                call(TRANSACTION_printTextWithFont, data, callback);
            }

            @Override
            public void lineWrap(int n, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(n);
                call(TRANSACTION_lineWrap, data, callback);
            }

            @Override
            public void printQRCode(String text, int modulesize, int errorlevel, ICallback callback)
                    throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                data.writeInt(modulesize);
                data.writeInt(errorlevel);
                call(TRANSACTION_printQRCode, data, callback);
            }
        }
    }
}
