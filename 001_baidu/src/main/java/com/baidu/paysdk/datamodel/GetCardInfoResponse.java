package com.baidu.paysdk.datamodel;

import java.io.Serializable;

import android.content.Context;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/** Answer of bean 4: the bank and type of a card number and what its channel needs. */
public class GetCardInfoResponse implements IBeanResponse, Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    public CardInfo card_info;
    public ChannelInfo channel_info;
    public ProtocolInfo protocol_info;
    public AlgorithmCheckInfo algorithm_check_info;
    /** The signing channels of a card that has several (request_flag "2"). */
    public SignChannel[] channel_list;

    @Override
    public boolean checkResponseValidity() {
        return card_info != null;
    }

    @Override
    public void storeResponse(Context context) {
    }

    /** The card: card_type 1 credit, else debit; amounts in fen. */
    public static class CardInfo implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String bank_name;
        public String desc;
        public String easypay_amount;
        public String activity_id;
        public String amount_before_channel;
        public String bank_no;
        public int card_type;
    }

    /** The signing channel of the card. */
    public static class ChannelInfo implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String channel_no;
        public CardItemRequired card_item_required;
    }

    /** Which items the channel needs: "0" not needed. */
    public static class CardItemRequired implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String valid_code;
        public String valid_date;
        public String certificate_code;
        public String true_name;
        public String mobile;
    }

    /** The protocols shown under the bind form. */
    public static class ProtocolInfo implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String prefix;
        public String separator;
        public String last_separator;
        public ProtocolItem[] list;
    }

    /** One protocol link. */
    public static class ProtocolItem implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String title;
        public String url;
    }

    /** One signing channel (bank / sub-bank) a card can be bound through. */
    public static class SignChannel implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String channel_no;
        public String sub_bank_code;
        public String bank_name;
    }

    /** A warning of the card-number check (100027). */
    public static class AlgorithmCheckInfo implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public int code;
        public String msg;
    }
}
