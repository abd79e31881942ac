/*
 * Builds the request that creates a traffic recharge order. setParams copies the order fields from
 * a map, generateRequestParam sends them together with the fixed business type codes, and execBean
 * posts to the lightApply endpoint and parses the reply as GetTrafficOrderResponse.
 * BaiduTraffic.startOrder gets this bean from TrafficBeanFactory, fills it from the caller's order
 * map and reads cashierUrl from the response.
 */
package com.baidu.traffic.beans;

import android.content.Context;

import com.baidu.paysdk.PayUtils;
import com.baidu.traffic.datamodel.GetTrafficOrderResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 充值订单创建bean
 * 
 */
public class TrafficOrderBean extends BaseBean {

	private String accountNo = "";
	private String denominationId = ""; // 流量面额id
	private String modelId = ""; // 机型id
	private String bizType = "1003000"; // 交易类型
	private String subBizType = "1003002"; // 子交易类型
	private String provider = "";
	private String province = "";

	public TrafficOrderBean(Context context) {
		super(context);
	}

	/**
	 * A field is overwritten only when its key is present in the map, so missing keys keep the
	 * empty-string default and a null map changes nothing. Each value that is present must be a
	 * String, or the cast throws ClassCastException.
	 */
	public void setParams(Map params) {
		if (params != null) {
			if (params.containsKey("accountNo")) {
				accountNo = (String) params.get("accountNo");
			}
			if (params.containsKey("denominationId")) {
				denominationId = (String) params.get("denominationId");
			}
			if (params.containsKey("modelId")) {
				modelId = (String) params.get("modelId");
			}
			if (params.containsKey("provider")) {
				provider = (String) params.get("provider");
			}
			if (params.containsKey("province")) {
				province = (String) params.get("province");
			}
		}
	}

	@Override
	public int getBeanId() {
		return TrafficBeanFactory.BEAN_ID_TRAFFIC_GET_ORDER;
	}

	@Override
	public List generateRequestParam() {

		List parms = new ArrayList();

		// Every field is sent even when it is empty, and accountNo is encrypted in every case.
		parms.add(new BasicNameValuePair("accountNo", PayUtils.encrypt("phone_number", accountNo)));
		parms.add(new BasicNameValuePair("denominationId", denominationId));
		parms.add(new BasicNameValuePair("modelId", modelId));
		parms.add(new BasicNameValuePair("bizType", bizType));
		parms.add(new BasicNameValuePair("subBizType", subBizType));
		parms.add(new BasicNameValuePair("provider", provider));
		parms.add(new BasicNameValuePair("province", province));
		parms.add(new BasicNameValuePair("returnType", "2"));
		return parms;
	}

	@Override
	public String getUrl() {
		return DebugConfig.getInstance(mContext).getWalletNfcHost()+ "/ebbp/order/lightApply";
	}

	@Override
	public void execBean() {
		super.execBean(GetTrafficOrderResponse.class);
	}

}
