/*
 * Keeps the link to a bound remote payment service and the callback that service uses to report
 * back. When the service connects, its interface is stored under a lock and one waiting thread is
 * notified; disconnection clears it. Payment results from the remote side are posted to the main
 * thread before reaching the caller's PayCallBack.
 */
package com.baidu.wallet.remotepay;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.baidu.android.pay.PayCallBack;
import com.baidu.wallet.core.utils.LogUtil;

public class RemotePayHelper {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so users must check it
     * before calling.
     */
    private IBDWalletAppPay remotePayService = null;
    private final Integer lock = 0;// 同步锁，服务连接后通知等待方
    /**
     * When null, payment results from the service are dropped silently.
     */
    PayCallBack payCallBack = null;

    /**
     * Private, so instances can only be created inside this class.
     */
    private RemotePayHelper() {}

    /**
     * 远程支付回调接口
     */
    private IRemoteServiceCallback remoteCallback = new IRemoteServiceCallback.Stub() {

        @Override
        public boolean isHideLoadingDialog() throws RemoteException {
          if(payCallBack!=null){
              return payCallBack.isHideLoadingDialog();
          }
            // Returns false when no callback is set.
            return false;
        }

        @Override
        public void onPayEnd(final int payResult, final String payDesc) throws RemoteException  {

            // 回调到调用方
            LogUtil.logd("sdk remotePayHelp onPayEnd payResult="+payResult+"#payDesc="+payDesc);
            
            // Remote calls arrive on a binder thread; posting to the main looper moves delivery
            // there, and payCallBack is read when the runnable runs, not when onPayEnd is called.
            Handler mainHandler = new Handler(Looper.getMainLooper());// 切换主线程执行回调
            mainHandler.post(new Runnable() {
                @Override
                public void run() {  
                  if(payCallBack!=null){
                      payCallBack.onPayResult(payResult, payDesc);
                  }
                }
            });
        }

        @Override
        public void startActivity(String orderNo, String spReserve,int payChannel, Bundle bundle)
                throws RemoteException  {}
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.logd( "onServiceConnected");
            // Assigns and notifies under the same lock, so a thread waiting on lock wakes only
            // after remotePayService is set; notify wakes one waiter.
            synchronized (lock) {
            remotePayService = IBDWalletAppPay.Stub.asInterface(service);
            lock.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.logd( "onServiceDisconnected");
            remotePayService = null;
        }
    };

}
