package com.baidu.traffic.datamodel;

import com.baidu.wallet.core.NoProguard;

import java.io.Serializable;

/**
 * One data pack the operator offers for a number.
 */
public class TrafficFaceModel implements Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    /** Sent as denominationId when charging. */
    public String id;
    /** Sent as modelId when charging. */
    public String modelId;
    /** Tile text, e.g. "100M". */
    public String denomination;
    /** Price in fen. */
    public String actualPrice;
    /** e.g. "30天". */
    public String usePeriod;
    /** e.g. "全国". */
    public String useProvince;

    /** Price in fen as decimal text. */
    public String getactualPrice() {
        return actualPrice == null ? "0" : actualPrice;
    }

    public String getUsePeriod() {
        return usePeriod == null ? "" : usePeriod;
    }

    public String getUseProvince() {
        return useProvince == null ? "" : useProvince;
    }
}
