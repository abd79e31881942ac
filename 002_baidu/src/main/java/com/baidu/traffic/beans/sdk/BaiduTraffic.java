/*
 * Runs the traffic recharge flow from one shared instance. queryFace checks a phone number and
 * runs a face-value query. startCharge checks the phone and the login token, creates an order
 * through TrafficOrderBean and then passes the cashier URL to BaiduPay. Each call stores its
 * TrafficCallback by requestId in one map; each asynchronous reply looks the callback up there and
 * removes it once its flow ends. setContext must be called first, because the context is used for
 * resource strings, bean creation, saving the token and launching payment.
 */
package com.baidu.traffic.beans.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pay.PayCallBack;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.traffic.beans.TrafficBeanFactory;
import com.baidu.traffic.beans.TrafficFaceBean;
import com.baidu.traffic.beans.TrafficOrderBean;
import com.baidu.traffic.datamodel.GetTrafficOrderResponse;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This class is used for Traffic.
 * 
 */
@SuppressLint("UseSparseArrays")
public class BaiduTraffic {

    private Context context;
    private static BaiduTraffic instance;
    /**
     * Maps the boxed requestId to its TrafficCallback. Reusing an id while a request is still
     * pending replaces the earlier callback, so the earlier request's reply reaches the new
     * callback.
     */
    private final Map callbacks = new HashMap();
    private final static String TAG = BaiduTraffic.class.getSimpleName();

    /**
     * to get singleton instance.
     */
    public static BaiduTraffic getInstance() {
        synchronized (BaiduTraffic.class) {
            if (instance == null) {
                instance = new BaiduTraffic();
            }
        }

        return instance;
    }

    private BaiduTraffic() {
    }

    public void queryFace(final TrafficFaceBean fb,final int requestId, final String phone, final TrafficCallback callback) {
		callbacks.put(requestId, callback);
		// An empty or null phone skips validation and makes the bean run its default face query.
		// Success and failure both report action 1.
		if (!TextUtils.isEmpty(phone) && !isValidPhone(phone)) {
			LogUtil.d(TAG, "getChargeCards. wrong mobile number.");
            if (callback != null) {
                callback.onFail(requestId, 1, new PayError(-57353, ResUtils.getString(context, "wallet_base_wrong_number")));
                // The entry is removed only when a callback was given. A null callback stays
                // stored as a null value, which getCallback treats like a missing entry.
                removeCallback(requestId);
            }
			return;
		}
        fb.setAccountNo(phone);
        fb.setResponseCallback(new IBeanResponseCallback() {

            @Override
            public void onBeanExecSuccess(int beanId, Object response, String message) {
                TrafficCallback trafficCallback = getCallback(requestId);
                if (trafficCallback == null) {
                    return;
                }
                trafficCallback.onSuccess(requestId, 1, response);
                removeCallback(requestId);
            }

            @Override
            public void onBeanExecFailure(int beanId, int errno, String message) {
            	
            	// Error -4 from either face query is replaced with the "no faces" resource
            	// message; other errors keep the server's message.
            	if ((TrafficBeanFactory.BEAN_ID_MOBILE_TRAFFIC_FACE == beanId
				|| TrafficBeanFactory.BEAN_ID_MOBILE_DEFAULT_TRAFFIC_FACE == beanId) && errno == -4) {
            		message = ResUtils.getString(context, "wallet_traffic_no_faces");
            	}
            	
                TrafficCallback trafficCallback = getCallback(requestId);
                if (trafficCallback == null) {
                    return;
                }
                trafficCallback.onFail(requestId, 1, new PayError(errno, message));
                removeCallback(requestId);
            }
        });
        fb.execBean();
    }
    
    /**
     * 发起流量支付
     */
    public void startCharge(final int requestId, final Map order,
                            final TrafficCallback callback) {
        // order must hold String values for "accountNo", "tokenValue" and "userType". An invalid
        // phone or empty token is reported through onFail with action 1, and its entry is
        // removed. A null "accountNo" throws inside isValidPhone.
        callbacks.put(requestId, callback);

        if (!isValidPhone((String) order.get("accountNo"))) {
            LogUtil.d(TAG, "toCharge. wrong mobile number.");
            if (callback != null) {
                callback.onFail(requestId, 1, new PayError(-57353, ResUtils.getString(context, "wallet_base_wrong_number")));
            }
            removeCallback(requestId);
            return;
        }

        final String token = (String) order.get("tokenValue");
        if (TextUtils.isEmpty(token)) {
            if (callback != null) {
                callback.onFail(requestId, 1, new PayError());
            }
            removeCallback(requestId);
            return;
        }

        AccountManager.getInstance(context).saveBduss(token);
        startOrder(requestId, order, callback);
    }

    /**
     * Accepts exactly 11 digits starting with 1. For example, "13012345678" matches, while
     * "2301234567" (10 digits, wrong first digit) and "1301234567a" do not. The pattern is
     * compiled again on every call.
     */
    public boolean isValidPhone(final String phone) {
        final Pattern pattern = Pattern.compile("^1[0-9]{10}$");
        final Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * The size check only short-circuits an empty map, because HashMap.get already returns null
     * for a missing id.
     */
    public TrafficCallback getCallback(final int requestId) {

        if (callbacks != null && callbacks.size() > 0) {
            return (TrafficCallback) callbacks.get(requestId);
        } else {
            return null;
        }
    }

    public void removeCallback(final int requestId) {

        if (callbacks != null && callbacks.size() > 0) {
            callbacks.remove(requestId);
        }
    }

    /**
     * Registers the bean with BeanManager under the module name "TrafficFragment". On success,
     * payment is started first and onSuccess is reported with action 0, but the callback stays in
     * the map so doPay3 can deliver the final payment result under the same requestId. On failure,
     * action 1 is reported and the callback is removed.
     */
    private void startOrder(final int requestId, final Map params,
            final TrafficCallback callback) {
        TrafficOrderBean trafficOrder = (TrafficOrderBean) TrafficBeanFactory
                .getInstance().getBean(context, TrafficBeanFactory.BEAN_ID_TRAFFIC_GET_ORDER,
                        "TrafficFragment");
        trafficOrder.setParams(params);
        trafficOrder.setResponseCallback(new IBeanResponseCallback() {

            @Override
            public void onBeanExecSuccess(int beanId, Object response, String message) {
                GetTrafficOrderResponse res = (GetTrafficOrderResponse) response;
                doPay3(requestId, res.cashierUrl, (String) params.get("userType"),
                        (String) params.get("tokenValue"));

                TrafficCallback trafficCallback = getCallback(requestId);
                if (trafficCallback == null) {
                    return;
                }
                trafficCallback.onSuccess(requestId, 0, response);
            }

            @Override
            public void onBeanExecFailure(int beanId, int errno, String message) {
                TrafficCallback trafficCallback = getCallback(requestId);
                if (trafficCallback == null) {
                    return;
                }
                trafficCallback.onFail(requestId, 1, new PayError(errno, message));
                removeCallback(requestId);
            }
        });
        trafficOrder.execBean();
    }

    /**
     * The order argument carries the cashier URL from the order response. userType and tokenValue
     * come back from the caller's order map, and a fixed pay_from marker is added to them.
     */
    private void doPay3(final int requestId, final String order,
            final String token_type, final String token) {
        LogUtil.d(TAG, "handleGetOrderInfoSuccess.");
        Map bdParams = new HashMap();
        bdParams.put("userType", token_type);
        bdParams.put("tokenValue", token);
        bdParams.put("pay_from", "pay_from_traffic");
        LogUtil.d("handleGetOrderInfoSuccess. token type = " + token_type);
        BaiduPay.getInstance().doPay(context, order, new PayCallBack() {
            @Override
            public boolean isHideLoadingDialog() {
                return false;
            }

            @Override
            public void onPayResult(int errCode, String errMsg) {
            	
                // 0: paid, 1: payment in progress
                if (errCode != 0
                        && errCode != 1) {
                	// Any other code, for example 2, is reported through onFail with action 0 and
                	// the "fp_pay_cancel" message, and errCode is kept as the error code.
                	TrafficCallback trafficCallback = getCallback(requestId);
                    if (trafficCallback != null) {
						trafficCallback.onFail(requestId, 0, new PayError(errCode, ResUtils
								.getString(context, "fp_pay_cancel")));
						removeCallback(requestId);
					}
                    return;
                }
                // Codes 0 and 1 equal PAY_STATUS_SUCCESS and PAY_STATUS_PAYING, so the model
                // delivered with onSuccess action 1 carries the pay status directly.
                PayStateModle model = new PayStateModle(errCode);
                TrafficCallback trafficCallback = getCallback(requestId);
                if (trafficCallback != null) {
					trafficCallback.onSuccess(requestId, 1, model);
					removeCallback(requestId);
				}
            }
        }, bdParams);

    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The action value tells the stages apart. queryFace reports 1 for both outcomes. In the
     * charge flow, failure with 1 means validation or order creation failed, and failure with 0
     * means payment did not complete. Success with 0 carries the GetTrafficOrderResponse, and
     * success with 1 carries a PayStateModle.
     */
    public interface TrafficCallback {
        public void onSuccess(final int requestId, final int action,
                final Object result);

        public void onFail(final int requestId, final int action,
                final PayError error);
    }


    /**
     * Within this class, statecode is set only in doPay3, from a pay result of 0 or 1.
     * PAY_STATUS_CANCEL is not produced there, because other codes go to onFail instead.
     */
    public static class PayStateModle implements Serializable {
        private static final long serialVersionUID = 393136306694361260L;
        public static final int PAY_STATUS_SUCCESS = 0;
        public static final int PAY_STATUS_PAYING = 1;
        public static final int PAY_STATUS_CANCEL = 2;

        public PayStateModle(final int statecode) {
            this.statecode = statecode;
        }

        public int statecode;
    }

    /**
     * The no-argument constructor leaves code 0 and an empty message; startCharge uses it when the
     * token is empty.
     */
    public static class PayError {
        public int code;
        public String message = "";

        public PayError() {
        }

        public PayError(final int code, final String message) {
            this();
            this.code = code;
            this.message = message;
        }
    }
}
