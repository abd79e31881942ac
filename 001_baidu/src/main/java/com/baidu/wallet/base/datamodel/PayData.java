package com.baidu.wallet.base.datamodel;

import com.baidu.wallet.core.NoProguard;

import java.io.Serializable;

/**
 * Holder of the discount models of the order confirmation page.
 */
public class PayData {

    /**
     * One selectable discount (an activity). Flags come as "1" (true) / "0".
     */
    public static class BaseDiscount implements Serializable, NoProguard {

        private static final long serialVersionUID = 1L;

        public String id;
        public String description;
        /** Fen. */
        public String discount_amount;
        /** Shown when a disabled row is tapped. */
        public String select_state_desc;
        /** "1" selectable. */
        public String enable;
        /** "1" selected. */
        public String selected;

        public boolean getEnable() {
            return "1".equals(enable);
        }

        public boolean getSelected() {
            return "1".equals(selected);
        }
    }

    /**
     * A coupon row.
     */
    public static class Coupon extends BaseDiscount {

        private static final long serialVersionUID = 1L;

        public String expire_time;
    }
}
