/*
 * Lets the wallet app's pay service call back into this process over Binder. A Stub subclass
 * implements the three methods, and onTransact unpacks each incoming Parcel by its transaction
 * code and calls the matching method. The codes, and the order in which arguments are read, must
 * match what the calling side writes, or values come from the wrong positions.
 */
package com.baidu.wallet.remotepay;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the wallet app's pay service calls back on (Binder interface in the shape AIDL
 * generates).
 */
public interface IRemoteServiceCallback extends IInterface {

    boolean isHideLoadingDialog() throws RemoteException;

    void onPayEnd(int payResult, String payDesc) throws RemoteException;

    void startActivity(String orderNo, String spReserve, int payChannel, Bundle bundle) throws RemoteException;

    /** Local-side implementation. */
    public static abstract class Stub extends Binder implements IRemoteServiceCallback {

        private static final String DESCRIPTOR = "com.baidu.wallet.remotepay.IRemoteServiceCallback";
        /**
         * Codes follow the method order from FIRST_CALL_TRANSACTION; renumbering them breaks calls
         * from a service that uses these numbers.
         */
        static final int TRANSACTION_isHideLoadingDialog = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onPayEnd = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startActivity = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // attachInterface lets queryLocalInterface return this object within the same process,
            // so no Parcel round-trip happens there.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isHideLoadingDialog: {
                    // enforceInterface rejects, with a SecurityException, a Parcel whose interface
                    // token is not this DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isHideLoadingDialog();
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true, 0 for false.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onPayEnd: {
                    data.enforceInterface(DESCRIPTOR);
                    int payResult = data.readInt();
                    String payDesc = data.readString();
                    onPayEnd(payResult, payDesc);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    String orderNo = data.readString();
                    String spReserve = data.readString();
                    int payChannel = data.readInt();
                    // A leading int tells whether a Bundle follows; 0 means null, and then no
                    // Bundle bytes are read.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    startActivity(orderNo, spReserve, payChannel, bundle);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
