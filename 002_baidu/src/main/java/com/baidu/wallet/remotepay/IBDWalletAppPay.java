package com.baidu.wallet.remotepay;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The wallet app's pay service as the SDK sees it (Binder interface in the shape AIDL
 * generates). No service method is called by the SDK.
 */
public interface IBDWalletAppPay extends IInterface {

    /** Local-side implementation. */
    public static abstract class Stub extends Binder implements IBDWalletAppPay {

        private static final String DESCRIPTOR = "com.baidu.wallet.remotepay.IBDWalletAppPay";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Wraps a binder: the local object, or a proxy to the remote one. */
        public static IBDWalletAppPay asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBDWalletAppPay) {
                return (IBDWalletAppPay) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBDWalletAppPay {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
