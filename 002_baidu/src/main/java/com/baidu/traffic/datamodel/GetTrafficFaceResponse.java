package com.baidu.traffic.datamodel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;
import com.baidu.wallet.core.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The data packs offered for a number (or the defaults before a number is typed).
 */
public class GetTrafficFaceResponse implements IBeanResponse, Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    /** Hint for the phone input; empty → default hint. */
    public String showMsg;
    /** Denomination to preselect. */
    public String defaultDmt;
    /** Promotion; null → default promotion text. */
    public ContentDto contentDto;
    /** The signed-in user's mobile (default query only), 11 digits. */
    public String mobile;
    /** e.g. "北京". */
    public String province;
    /** e.g. "移动". */
    public String provider;
    /** The packs; null = no list, empty = no packs. */
    public ArrayList<TrafficFaceModel> faceList;

    /** A promotion banner or text. */
    public static class ContentDto implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String imgUrl;
        public String url;
        public String smallImgUrl;
        public String content;
    }

    /** The user's mobile as "138 1234 5678"; "" when none. */
    public String getMobile() {
        return TextUtils.isEmpty(mobile) ? "" : StringUtils.formatPhoneNumber(mobile);
    }

    public String getProvince() {
        return province == null ? "" : province;
    }

    public String getProvider() {
        return provider == null ? "" : provider;
    }

    public ArrayList<TrafficFaceModel> getTrafficFaceList() {
        return faceList;
    }

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
