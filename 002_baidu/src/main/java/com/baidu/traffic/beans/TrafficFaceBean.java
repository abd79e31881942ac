/*
 * Builds the face-value query request, which has two modes chosen by whether an account number has
 * been set. setAccountNo picks the mode, and getBeanId, generateRequestParam and getUrl each test
 * the same emptiness, so the id, parameters and URL stay in step. execBean parses the reply as
 * GetTrafficFaceResponse.
 */
package com.baidu.traffic.beans;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.paysdk.PayUtils;
import com.baidu.traffic.datamodel.GetTrafficFaceResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 校验流量面额的接口
 *
 */
public class TrafficFaceBean extends BaseBean {

	/**
	 * Empty by default, which selects the default-face request; BaiduTraffic.queryFace sets it
	 * before calling execBean.
	 */
	private String accountNo = "";
	private String bizType = "1003000";
	private String subBizType = "1003002";
	
	public TrafficFaceBean(Context context) {
		super(context);
	}
	
	public void setAccountNo(String acct) {
		accountNo = acct;
	}
	
	@Override
	public int getBeanId() {
		if (!TextUtils.isEmpty(accountNo)) {
			return TrafficBeanFactory.BEAN_ID_MOBILE_TRAFFIC_FACE;
		}
		return TrafficBeanFactory.BEAN_ID_MOBILE_DEFAULT_TRAFFIC_FACE;
	}

	@Override
	public List generateRequestParam() {

		List parms = new ArrayList();
		// The phone number is sent only in encrypted form, and it is left out entirely for the
		// default request.
		if (!TextUtils.isEmpty(accountNo)) {
			parms.add(new BasicNameValuePair("accountNo", PayUtils.encrypt("phone_number", accountNo)));
		}
		parms.add(new BasicNameValuePair("bizType", bizType));
		parms.add(new BasicNameValuePair("subBizType", subBizType));
		parms.add(new BasicNameValuePair("returnType", "2"));
		return parms;
	}

	@Override
	public String getUrl() {
		if (!TextUtils.isEmpty(accountNo)) {
            return DebugConfig.getInstance(mContext).getWalletNfcHost()+ "/ebbp/nologin/ajax/query/checkUserAccount";
		}
        return DebugConfig.getInstance(mContext).getWalletNfcHost()
                + "/ebbp/nologin/order/lightApply/form";
	}

	@Override
	public void execBean() {
		super.execBean(GetTrafficFaceResponse.class);
	}

}
