/*
 * Shows an order-confirmation screen with goods, price, merchant and order number, plus a list of
 * tappable activity and coupon discount rows, and lets the user toggle discounts before paying.
 * onCreate reads the cached pay response, picks the current CalcPaymentResponse (restored from
 * saved state or taken from the response's composite data), builds the views and then the rows.
 * Tapping an enabled row sends a CalcPaymentBean request and shows a progress bar. handleResponse
 * or handleFailure then rebuilds every row from calcPayment. The progress bar's visibility doubles
 * as a busy flag that blocks further taps until updateFinalPrice hides it, and every exit path
 * calls PayController.onDiscountConfirmed before leaving.
 */
package com.baidu.paysdk.ui;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.CalcPaymentBean;
import com.baidu.paysdk.datamodel.CalcPaymentResponse;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.datamodel.PayData;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

public class OrderHomeActivity extends SelectPayActivity {

    /** Tag of a discount row; discountType is 1 for activities and 2 for coupons. */
    private static class DiscountTag {
        int discountType;
        /**
         * Position in the source array, counting null entries that got no row, so it indexes
         * activity_list or coupon_list directly.
         */
        int index;
        /**
         * Snapshot of getEnable and getSelected at row creation; updateDiscountItem draws the row
         * from these, not from the discount object.
         */
        boolean enabled;
        boolean selected;

        public DiscountTag(int discountType, int index, boolean enabled, boolean selected) {
            this.discountType = discountType;
            this.index = index;
            this.enabled = enabled;
            this.selected = selected;
        }
    }

    private TextView goodsName;

    private TextView originPrice;

    private TextView spName;

    private TextView orderNo;


    private Button toPayButton;

    /**
     * Current discount calculation. It is replaced by each successful CalcPaymentBean response and
     * saved across recreation in onSaveInstanceState.
     */
    private CalcPaymentResponse calcPayment;

    private LinearLayout discountLayout;

    private TextView finalPriceTip;

    private TextView saveTip;

    /**
     * Visible while a recalculation is pending; isLoading treats VISIBLE as busy.
     */
    private ProgressBar loadingProgress;

    private DirectPayContentResponse payResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a valid cached response there is nothing to show, so the else branch confirms
        // and finishes at once.
        payResponse = PayDataCache.getInstance().getPayResponse();
        if (payResponse != null && payResponse.checkResponseValidity()) {
            payResponse.storeResponse(getActivity());
            if (mPayReq == null) {
                PayController.getInstance().onDiscountConfirmed();
                finish();
                return;
            }
            // On recreation the saved calculation is reused, keeping any discounts the server
            // already recalculated instead of resetting to the response's original composite data.
            if (savedInstanceState != null) {
                calcPayment = (CalcPaymentResponse) savedInstanceState
                        .getSerializable("mCalcPaymentResponse");
            } else {
                calcPayment = payResponse.pay.composite;
                // Only a fresh start pushes the composite calculation into the request here;
                // refreshDiscounts pushes it again after building rows, but only when discounts
                // exist.
                mPayReq.setCalcPayment(calcPayment);
            }

            if (mPayReq != null) {
                if (!mPayReq.checkRequestValidity()) {
                    PayController.getInstance().onDiscountConfirmed();
                    finish();
                    return;
                }
            }
            initViews();
            refreshDiscounts();
        } else {
            PayController.getInstance().onDiscountConfirmed();
            finish();
        }
    }

    private void initViews() {
        setContentView(ResUtils.layout(getActivity(), "ebpay_activity_order_home"));
        initActionBar("ebpay_order_confirm");
        goodsName = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_goods_name"));
        goodsName.setText(mPayReq.mGoodName);

        originPrice = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_origin_price"));
        originPrice
                .setText(String.format(ResUtils.getString(getActivity(), "ebpay_yuan"),
                        StringUtils.fen2Yuan(mPayReq.getOrderPrice())));

        spName = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_sp_name"));
        spName.setText(PayDataCache.getInstance().getSpName());

        orderNo = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_order_no"));
        orderNo.setText(mPayReq.mOrderNo);

        discountLayout = (LinearLayout) this.findViewById(ResUtils.id(getActivity(), "ebpay_discount_layout"));

        finalPriceTip = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_final_price_tip"));
        loadingProgress = (ProgressBar) this.findViewById(ResUtils.id(getActivity(), "loading_progress"));
        saveTip = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_save_tip"));

        toPayButton = (Button) this.findViewById(ResUtils.id(getActivity(), "ebpay_to_pay"));
        // Pay button: ignored while a recalculation is pending, so payment never proceeds on a
        // stale amount.
        toPayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isLoading()) {
                    return;
                }

                PayStatisticsUtil.onEvent(getActivity(),
                        "discountToPayClick",
                        "",
                        buildClickStatParams());

                PayController.getInstance().onDiscountConfirmed();

                // For non-remote payments the screen closes with no transition animation; for
                // remote payments it stays open after confirming.
                if (!PayDataCache.getInstance().isRemotePay()) {
                    finishWithoutAnim();
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * Shows a toast as a side effect when busy, so callers just return on true.
     */
    private boolean isLoading() {
        if (loadingProgress.getVisibility() == View.VISIBLE) {
            GlobalUtils.toast(getActivity(),
                    ResUtils.getString(getActivity(), "ebpay_calc_payment_loading"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds all rows from scratch on every call, so row state always comes from calcPayment
     * rather than from earlier taps.
     */
    private void refreshDiscounts() {
        if (discountLayout == null) {
            return;
        }
        if (discountLayout.getChildCount() > 0) {
            discountLayout.removeAllViews();
        }

        // When there are no discounts, the method returns before updateFinalPrice, so the
        // final-price text, save tip and progress bar are left untouched and the request is not
        // updated.
        if (!payResponse.pay.hasDiscountOrCoupon()) {
            return;
        }

        // Type codes 1 and 2 here must match the DiscountTag convention and the checks in
        // createDiscountItem and addDiscounts.
        addDiscounts(calcPayment.activity_list, 1);
        addDiscounts(calcPayment.coupon_list, 2);
        updateFinalPrice();
        mPayReq.setCalcPayment(calcPayment);
    }

    private void updateFinalPrice() {
        // Without an amount the final price cannot be shown, so the screen confirms and closes
        // instead of computing.
        if (TextUtils.isEmpty(calcPayment.easypay_amount)) {
            LogUtil.d("快捷金额没有，则跳出这个页面");
            PayController.getInstance().onDiscountConfirmed();
            finish();
            return;
        }

        BigDecimal bigDecimal = new BigDecimal(calcPayment.easypay_amount);

        SpannableStringBuilder finalPrice = new SpannableStringBuilder(String.format(
                ResUtils.getString(getActivity(), "ebpay_final_price"),
                StringUtils.fen2Yuan(bigDecimal.toString())));

        // Colours the text from offset 5 to one before the end, so it relies on the
        // ebpay_final_price string's layout; for a formatted string of length 12 the span covers
        // offsets 5 to 10.
        finalPrice.setSpan(new ForegroundColorSpan(ResUtils.getColor(getActivity(),
                "ebpay_text_orange")), 5,
                finalPrice.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        finalPrice.setSpan(new AbsoluteSizeSpan(24, true),
                5, finalPrice.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        finalPriceTip.setText(finalPrice);

        // Saving is order price minus easypay_amount, both parsed as decimal strings: order "1000"
        // and amount "800" give 200, so the tip is shown; equal amounts give 0 and the tip is
        // hidden.
        if (!TextUtils.isEmpty(mPayReq.getOrderPrice())) {
            BigDecimal orderBigDecimal = new BigDecimal(mPayReq.getOrderPrice());
            BigDecimal saveBigDecimal = orderBigDecimal.subtract(bigDecimal);
            if (saveBigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                saveTip.setVisibility(View.VISIBLE);
                saveTip.setText(String.format(
                        ResUtils.getString(getActivity(), "ebpay_save_tip"),
                        StringUtils.fen2Yuan(saveBigDecimal.toString())));
            } else {
                saveTip.setVisibility(View.GONE);
            }
        } else {
            saveTip.setVisibility(View.GONE);
        }

        // Hiding the progress bar here is what ends the busy state that createDiscountItem's click
        // handler started.
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Inflated with a null parent, so the 50dp height and 1dp bottom margin (a gap between rows)
     * must be set explicitly.
     */
    private LinearLayout createDiscountItem(LayoutInflater inflater, DiscountTag discountTag) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dip2px(getActivity(), 50.0F));
        layoutParams.bottomMargin = DisplayUtils.dip2px(getActivity(), 1.0F);
        LinearLayout discountLayout = (LinearLayout) inflater
                .inflate(ResUtils.layout(getActivity(), "ebpay_layout_discount_item"), null);
        discountLayout.setLayoutParams(layoutParams);
        discountLayout.setTag(discountTag);
        discountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading()) {
                    return;
                }
                DiscountTag discountTag = (DiscountTag) v.getTag();
                PayData.BaseDiscount discount;
                // Any type other than 2 is looked up in activity_list.
                if (discountTag.discountType == 2) {
                    discount = calcPayment.coupon_list[discountTag.index];
                } else {
                    discount = calcPayment.activity_list[discountTag.index];
                }
                if (discount.getEnable()) {
                    // Only the tag and the row's look change here; the discount object keeps its
                    // old selected flag until the server response replaces calcPayment and
                    // refreshDiscounts rebuilds the rows. On failure the rebuild reverts the row.
                    boolean selected = !discount.getSelected();
                    discountTag.selected = selected;
                    updateDiscountItem((LinearLayout) v, discount.discount_amount);
                    CalcPaymentBean calcPaymentBean = (CalcPaymentBean) PayBeanFactory.getInstance()
                            .getBean(getActivity(), PayBeanFactory.BEAN_ID_CALC_PAYMENT, "");
                    PayStatisticsUtil.onEventStart(getActivity(),
                            "calcuCoupon", "");
                    // The request sends the toggled state as "1" or "0", along with the type and
                    // array index that identify the discount.
                    calcPaymentBean.setDiscountSelection(discountTag.discountType, discountTag.index,
                            selected ? "1" : "0");
                    calcPaymentBean.setResponseCallback(OrderHomeActivity.this);
                    calcPaymentBean.execBean();
                    // Set after execBean so later taps on the pay button or rows are blocked until
                    // a response or failure arrives.
                    loadingProgress.setVisibility(View.VISIBLE);
                    PayStatisticsUtil.onEvent(OrderHomeActivity.this,
                            "clickCoupon",
                            "",
                            buildCouponStatParams(selected, discount.discount_amount));
                } else {
                    // Disabled rows never trigger a recalculation; they only explain themselves
                    // when the discount carries a description.
                    if (!TextUtils.isEmpty(discount.select_state_desc)) {
                        GlobalUtils.toast(getActivity(), discount.select_state_desc);
                    }
                }

            }
        });
        return discountLayout;
    }

    private void setDiscountTitle(LinearLayout discountLayout, String title) {
        TextView titleView = (TextView) discountLayout
                .findViewById(ResUtils.id(getActivity(), "ebpay_discount_title"));
        titleView.setText(title);
    }

    private void setDiscountExpiration(LinearLayout discountLayout, String expiration) {
        TextView expirationView = (TextView) discountLayout
                .findViewById(ResUtils.id(getActivity(), "ebpay_discount_expiration"));
        // Rows are freshly inflated on each refresh, so a row only hides its expiration line when
        // it has none. Otherwise the view keeps its layout visibility.
        if (expiration == null) {
            expirationView.setVisibility(View.GONE);
        } else {
            expirationView.setText(String.format(
                    ResUtils.getString(getActivity(), "ebpay_overdue_tip"), expiration));
        }
    }

    private void setDiscountAmount(LinearLayout discountLayout, String amount) {
        // An empty or null amount leaves an empty builder, which clears any amount shown before.
        SpannableStringBuilder discount = new SpannableStringBuilder("");
        if (!TextUtils.isEmpty(amount)) {
            discount = new SpannableStringBuilder(
                    String.format(ResUtils.getString(getActivity(), "ebpay_discount_yuan"),
                            StringUtils.fen2Yuan(amount)));
            // The colour span stops one character before the end, so the last character of the
            // formatted string keeps the default colour.
            discount.setSpan(new ForegroundColorSpan(ResUtils.getColor(getActivity(),
                            "ebpay_text_orange")), 0,
                    discount.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView discountView = (TextView) discountLayout
                .findViewById(ResUtils.id(getActivity(), "ebpay_discount"));
        discountView.setText(discount);
    }

    private void updateDiscountItem(LinearLayout discountLayout, String discountAmount) {
        DiscountTag discountTag = (DiscountTag) discountLayout.getTag();

        // Clears the amount first, so only enabled and selected rows end up showing a discount
        // amount.
        setDiscountAmount(discountLayout, null);

        TextView discountTitle = (TextView) discountLayout
                .findViewById(ResUtils.id(getActivity(), "ebpay_discount_title"));

        ImageView discountCheck = (ImageView) discountLayout
                .findViewById(ResUtils.id(getActivity(), "ebpay_discount_check"));

        // A disabled row uses the disabled icon regardless of the selected flag.
        if (!discountTag.enabled) {
            discountTitle.setTextColor(ResUtils.getColor(getActivity(),
                    "bd_wallet_pwdpay_light_gray"));
            discountCheck.setImageResource(ResUtils.drawable(getActivity(),
                    "ebpay_pwdpay_check_disable"));
        } else {
            discountTitle.setTextColor(ResUtils.getColor(getActivity(),
                    "ebpay_text_normal"));
            if (discountTag.selected) {
                discountCheck
                        .setImageResource(ResUtils.drawable(getActivity(),
                                "ebpay_pwdpay_check_sel"));
                setDiscountAmount(discountLayout, discountAmount);
            } else {
                discountCheck
                        .setImageResource(ResUtils.drawable(getActivity(),
                                "ebpay_pwdpay_check_bg"));
            }
        }

    }

    private void addDiscounts(PayData.BaseDiscount[] discounts, int discountType) {
        // A null or empty array adds no rows; null entries inside it are skipped but still use up
        // an index.
        if (null == discounts || discounts.length < 1) {
            return;
        } else {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            LinearLayout discountLayout;
            for (int i = 0; i < discounts.length; i++) {
                if (discounts[i] == null) {
                    continue;
                }
                DiscountTag discountTag = new DiscountTag(discountType, i,
                        discounts[i].getEnable(), discounts[i].getSelected());
                discountLayout = createDiscountItem(inflater, discountTag);
                setDiscountTitle(discountLayout, discounts[i].description);

                if (discountType == 2) {
                    // Coupons are cast to PayData.Coupon to read expire_time, so coupon_list must
                    // hold Coupon instances; activities never show an expiration.
                    PayData.Coupon coupon = (PayData.Coupon) discounts[i];
                    setDiscountExpiration(discountLayout, coupon.expire_time);
                } else {
                    setDiscountExpiration(discountLayout, null);
                }
                updateDiscountItem(discountLayout, discounts[i].discount_amount);
                this.discountLayout.addView(discountLayout);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the exit dialog instead of closing, so leaving always goes through the
        // dialog.
        showBaseDialog(DIALOG_EXIT_CLIENT, "");
    }

    @Override
    public void handleFailure(int type, int errorCode, String errorMsg) {
        // Rebuilding from the unchanged calcPayment undoes the tentative toggle drawn by the row
        // click.
        super.handleFailure(type, errorCode, errorMsg);

        PayStatisticsUtil.onEventEnd(getActivity(), "calcuCoupon", "",
                "failure");

        refreshDiscounts();
    }

    @Override
    public void handleResponse(int type, Object response, String txnId) {
        // Only recalculation responses are handled; other bean types are ignored here.
        if (type == PayBeanFactory.BEAN_ID_CALC_PAYMENT) {
            PayStatisticsUtil.onEventEnd(getActivity(), "calcuCoupon", "",
                    "success");
            calcPayment = (CalcPaymentResponse) response;
            refreshDiscounts();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before super so the calculation survives recreation and is read back under the
        // same key in onCreate.
        outState.putSerializable("mCalcPaymentResponse", calcPayment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        PayStatisticsUtil.onPageStart(this, "OrderHomeActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(this, "OrderHomeActivity");
    }

    /**
     * Parameters in order: merchant number, order number, then the discount_amount of each
     * selected activity followed by each selected coupon; missing request fields become empty
     * strings.
     */
    private ArrayList buildClickStatParams() {
        ArrayList params = new ArrayList();
        params.add(mPayReq != null ? mPayReq.mSpNO : "");
        params.add(mPayReq != null ? mPayReq.mOrderNo : "");
        if (calcPayment != null) {
            if (calcPayment.activity_list != null && calcPayment.activity_list.length > 0) {
                for (int i = 0; i < calcPayment.activity_list.length; i++) {
                    if (calcPayment.activity_list[i] != null
                            && calcPayment.activity_list[i].getSelected()) {
                        params.add(calcPayment.activity_list[i].discount_amount);
                    }
                }
            }
            if (calcPayment.coupon_list != null && calcPayment.coupon_list.length > 0) {
                for (int i = 0; i < calcPayment.coupon_list.length; i++) {
                    if (calcPayment.coupon_list[i] != null
                            && calcPayment.coupon_list[i].getSelected()) {
                        params.add(calcPayment.coupon_list[i].discount_amount);
                    }
                }
            }
        }
        return params;
    }

    /**
     * Records merchant number, order number, "select" or "deselect" for the new state, and the
     * tapped discount's amount.
     */
    private ArrayList buildCouponStatParams(boolean selected, String discount) {
        ArrayList params = new ArrayList();
        params.add(mPayReq != null ? mPayReq.mSpNO : "");
        params.add(mPayReq != null ? mPayReq.mOrderNo : "");
        params.add(selected ? "select"
                : "deselect");
        params.add(discount);
        return params;
    }

}
