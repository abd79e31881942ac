package com.baidu.personal.datamodel;

import android.text.TextUtils;

import com.baidu.wallet.core.beans.BeanRequestBase;

import java.io.Serializable;

/**
 * The pending "receive transfer" action: order id, amount, card, phone, the typed SMS code and
 * whether the server confirmed it.
 */
public class TransfRecvRequest extends BeanRequestBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Yuan text without sign. */
    public String recvAmount;

    public String idt;

    public String recv_card_num;

    public String phone;

    public String sms_code;

    public boolean isGatheringSuccess;

    @Override
    public String getRequestId() {
        return "request_id_tranfer_recv";
    }

    @Override
    public boolean checkRequestValidity() {
        return !TextUtils.isEmpty(idt);
    }
}
