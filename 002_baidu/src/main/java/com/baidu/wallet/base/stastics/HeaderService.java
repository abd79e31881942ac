/*
 * Supplies device fields for the statistics header and caches them in one static HeaderBuilder.
 * Each getter checks the in-memory field first, then the value persisted by BasicStoreTools, then
 * queries the device. A newly found value is persisted so later process starts can skip the device
 * query. installHeader passes the target JSON to HeaderBuilder, which fills it.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PhoneUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HeaderService {
    /**
     * Static, so every caller shares the cached fields, whatever instance it holds.
     */
    private static HeaderBuilder headerData = new HeaderBuilder();
    private static HeaderService instance;

    /**
     * Lazily created on first call, with no synchronization.
     */
    static HeaderService getInstance() {
        if (instance == null) {
            instance = new HeaderService();
        }
        return instance;
    }

    public void installHeader(Context context, JSONObject header) {
        headerData.installHeader(context, header);
    }

    private static String readWifiMac(Context context) {
        String macAddress = PhoneUtils.getWifiMacAddress(context);
        if (macAddress != null) {
            // Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
            macAddress = macAddress.replaceAll(":", "");
        }
        return macAddress;
    }

    public String getMacID(Context context) {
        // Unlike the other getters, this one retries when the cached value is the empty string as
        // well as null.
        if (headerData.macId == null || "".equals(headerData.macId)) {
            String temp = BasicStoreTools.getInstance().getAppDeviceMac(
                    context);
            if (TextUtils.isEmpty(temp)) {
                String temp2 = readWifiMac(context);

                if (temp2 != null) {
                    headerData.macId = temp2;

                    LogUtil.d("cooperation",
                            "mHeadObject.mHeadObject.macAddr="
                                    + headerData.macId);

                    // Only a non-empty MAC is persisted.
                    if (!"".equals(headerData.macId)) {
                        BasicStoreTools.getInstance().setAppDeviceMac(context,
                                headerData.macId);
                    }
                }
            } else {
                headerData.macId = temp;
            }
        }
        return headerData.macId;
    }

    public String getCUID(Context context) {
        // Only null triggers a lookup. If the device query throws, cuid can stay null and is
        // retried on the next call.
        if (headerData.cuid == null) {
            headerData.cuid = BasicStoreTools.getInstance().getCUID(context);
            if (TextUtils.isEmpty(headerData.cuid)) {
                try {
                    headerData.cuid = PhoneUtils.getCUID(context);
                    // The pattern removes every whitespace run, so "ab c\n" becomes "abc".
                    Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                    Matcher m = p.matcher(headerData.cuid);
                    headerData.cuid = m.replaceAll("");
                    BasicStoreTools.getInstance().setCUID(context,
                            headerData.cuid);
                } catch (Exception e) {
                    LogUtil.d("cooperation", e.getMessage());
                }
            }
        }
        return headerData.cuid;
    }

    public String getAppUa(Context context) {
        try {
            LogUtil.d("cooperation", "----------getua");
            // The user agent comes only from the persisted store and is re-read whenever the
            // cached value is empty.
            if (TextUtils.isEmpty(headerData.ua)) {
                headerData.ua = BasicStoreTools.getInstance().getAppUa(context);
                LogUtil.d("cooperation",
                        "----------mHeadObject.channel=" + headerData.ua);
            }
        } catch (Exception e) {
            LogUtil.d("cooperation", "exception is " + e);
        }
        return headerData.ua;
    }

    public String getOperator(Context context) {
        if (headerData.operator == null) {
            headerData.operator = BasicStoreTools.getInstance().getOperator(
                    context);
            if (TextUtils.isEmpty(headerData.operator)) {
                try {

                    TelephonyManager iPhoneManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // getNetworkOperator gives the MCC+MNC of the registered network. Any
                    // exception is logged, and operator keeps the store's value.
                    String operator = iPhoneManager.getNetworkOperator();
                    headerData.operator = operator;
                    BasicStoreTools.getInstance().setOperator(context,
                            headerData.operator);
                } catch (Exception e) {
                    LogUtil.d("cooperation", e.getMessage());
                }
            }
        }
        return headerData.operator;
    }

    public String getLinkedWay(Context context) {
        if (headerData.linkedWay == null) {
            headerData.linkedWay = BasicStoreTools.getInstance().getLinkedWay(
                    context);
            if (TextUtils.isEmpty(headerData.linkedWay)) {
                try {
                    // A failure here leaves the store's value in place and persists nothing.
                    headerData.linkedWay = PhoneUtils.getLinkedWay(context);
                    BasicStoreTools.getInstance().setLinkedWay(context,
                            headerData.linkedWay);
                } catch (Exception e) {
                    LogUtil.d("cooperation", e.getMessage());

                }
            }
        }
        return headerData.linkedWay;
    }

}
