package com.baidu.wallet.remotepay;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The wallet app's pay service as the SDK sees it (Binder interface in the shape AIDL
 * generates). No service method is called by the SDK.
 */
public interface IBDWalletAppPay extends IInterface {

    /** Holds asInterface, as AIDL's Stub does (the SDK implements no local side). */
    public static abstract class Stub extends Binder implements IBDWalletAppPay {

        private static final String DESCRIPTOR = "com.baidu.wallet.remotepay.IBDWalletAppPay";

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
