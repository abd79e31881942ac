/*
 * Fills a JSON header object with device and app fields from HeaderService: user agent, MAC ID,
 * CUID, operator and link type, plus a fixed product id. installHeader calls loadDeviceInfo to
 * refresh the cached fields, then copies them into the given header. Both steps hold the same
 * object lock, so one caller's fields are not mixed with another's.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;

import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建header内容中基本只和手机类型有关的部分
 */
class HeaderBuilder {

    /**
     * These fields cache the results of the last loadDeviceInfo call. They are null until it runs,
     * and a null field is written into the header as an empty string.
     */
    String cuid = null;
    String ua = null;
    String macId;
    String linkedWay;
    String operator;

    public synchronized void loadDeviceInfo(Context context) {
        // The return values of these permission checks are discarded.
        PhoneUtils.checkPermission(context, "android.permission.READ_PHONE_STATE");
        PhoneUtils.checkPermission(context, "android.permission.INTERNET");
        PhoneUtils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE");
        PhoneUtils.checkPermission(context, "android.permission.WRITE_SETTINGS");
        macId = HeaderService.getInstance().getMacID(context);
        cuid = HeaderService.getInstance().getCUID(context);
        linkedWay = HeaderService.getInstance().getLinkedWay(context);
        ua = HeaderService.getInstance().getAppUa(context);
        operator = HeaderService.getInstance().getOperator(context);
    }


    /**
     * head对象头信息
     */
    public synchronized void installHeader(Context context, JSONObject header) {
        // More than 10 keys is taken to mean the header was already filled, so it is left alone.
        // Six keys are added: a header that arrives with 5 keys leaves with 11, and later calls
        // skip it. One that arrives with 4 keys leaves with 10, so it is refilled next time, with
        // put replacing the old values.
        if (header.length() > 10) {
            LogUtil.d("HeadObject", "***** have been installHeader header=" + header);
            return;
        }
        LogUtil.d("HeadObject", "installHeader header=" + header);
        loadDeviceInfo(context);
        try {
            header.put("head_ua", null == ua ? "" : ua);
            header.put("head_mac", null == macId ? "" : macId);
            header.put("head_cuid", null == cuid ? "" : cuid);
            header.put("head_operator", null == operator ? "" : operator);
            header.put("head_linked_way", null == linkedWay ? "" : linkedWay);
            header.put("head_product_id", "juhecashdesk");
            LogUtil.d("HeadObject", "*******" + header.toString() + header.length());
        } catch (JSONException jse) {
            String msg = "header ini error";
            LogUtil.d("HeadObject", msg);
            // A JSON error becomes an unchecked exception, so the failure reaches the caller
            // rather than being only logged.
            throw new RuntimeException(msg);
        }
    }

}
