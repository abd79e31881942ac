/*
 * Shows a transfer's progress as a dialog fragment. onCreateView reads a TransRecord from the
 * "extra_trans_record" argument, inflates the layout and calls populateViews. populateViews
 * adjusts three parallel column layouts (process markers, status labels, times) from the record's
 * biz_type, state, pay_time, end_time and service_tel. When the service phone is shown, its text
 * is clickable and onClick dials it, so onClick depends on transRecord having been set by
 * onCreateView.
 */
package com.baidu.personal.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.personal.datamodel.TransRecord;
import com.baidu.wallet.base.widget.DialogFragment;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.io.Serializable;

/**
 * 转账进度详情。
 */
public class TransferProcessFragment extends DialogFragment implements View.OnClickListener {

    private RelativeLayout rootView = null;
    /**
     * Set only in onCreateView; populateViews and onClick read it, and neither can run when the
     * argument is missing because no view is created.
     */
    private TransRecord transRecord;
    private View processLayout;
    private View timeLayout;
    private View statusLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Serializable obj = null;
        if (getArguments() != null) {
            obj = getArguments().getSerializable("extra_trans_record");
        }

        // A missing bundle, a missing key or a value of another type yields no view at all rather
        // than an empty screen.
        if (obj == null || !(obj instanceof TransRecord)) {
            return null;
        }

        transRecord = (TransRecord) obj;
        rootView = (RelativeLayout) inflater.inflate(ResUtils.layout(mAct, "wallet_personal_transfer_process"), container,
            false);
        populateViews();
        initActionBar(rootView, "bd_wallet_trans_detail");
        return rootView;
    }

    private void populateViews() {
        processLayout = rootView.findViewById(ResUtils.id(mAct, "bd_wallet_process_layout"));
        timeLayout = rootView.findViewById(ResUtils.id(mAct, "bd_wallet_time_layout"));
        statusLayout = rootView.findViewById(ResUtils.id(mAct, "bd_wallet_status_layout"));
        // These reference strings are used only for their lengths. A time is accepted only if it
        // is exactly 19 characters long (len), and datets, 11, is where the time-of-day part
        // starts.
        String dateTimeDemo = "2014-02-19 15:24:13";
        int len = dateTimeDemo.length();
        String dateDemo = "2014-02-19 ";
        int datets = dateDemo.length();
        LogUtil.d("initViews. pay time = " + transRecord.pay_time + ", end time = " + transRecord.end_time);
        // When biz_type is 10, all three columns are made 180dp tall with a 160dp connecting line.
        // The in-progress marker, its label and the process date/time are hidden, so that step is
        // not shown.
        if (transRecord.biz_type == 10) {
            int itemHeight = DisplayUtils.dip2px(mAct, 180f);
            int lineHeight = DisplayUtils.dip2px(mAct, 160f);
            ViewGroup.LayoutParams lp = processLayout.getLayoutParams();
            lp.height = itemHeight;
            processLayout.setLayoutParams(lp);
            lp = statusLayout.getLayoutParams();
            lp.height = itemHeight;
            statusLayout.setLayoutParams(lp);
            lp = timeLayout.getLayoutParams();
            lp.height = itemHeight;
            timeLayout.setLayoutParams(lp);

            View plView = processLayout.findViewById(ResUtils.id(mAct, "bd_wallet_status_line"));
            lp = plView.getLayoutParams();
            lp.height = lineHeight;
            plView.setLayoutParams(lp);

            processLayout.findViewById(ResUtils.id(mAct, "bd_wallet_status_ing")).setVisibility(View.GONE);

            statusLayout.findViewById(ResUtils.id(mAct, "bd_wallet_processing")).setVisibility(View.GONE);

            timeLayout.findViewById(ResUtils.id(mAct, "bd_wallet_process_date")).setVisibility(View.GONE);
            timeLayout.findViewById(ResUtils.id(mAct, "bd_wallet_process_time")).setVisibility(View.GONE);
        }
        // Horizontal padding for whichever label is highlighted below as the current step.
        int padding = DisplayUtils.dip2px(mAct, 10f);
        // State 3 highlights the final step. States 2 and 9 highlight the paid step when biz_type
        // is 10, or the in-progress step otherwise. Any other state leaves every marker
        // unhighlighted.
        if (transRecord.state == 3) {
            processLayout.findViewById(ResUtils.id(mAct, "bd_wallet_status_end"))
                    .setBackgroundResource(ResUtils.drawable(mAct, "wallet_personal_circle_blue"));
            TextView receTxt = (TextView) statusLayout.findViewById(ResUtils.id(mAct, "bd_wallet_reced"));
            receTxt.setTextColor(0xffffffff);
            receTxt.setBackgroundResource(ResUtils.drawable(mAct, "wallet_personal_trans_process_tip_bg"));
            receTxt.setPadding(padding, 0, padding, 0);
            // The end time is split only when its length matches exactly: a 19-character value
            // gives characters 0 to 9 as the date (datets - 1 = 10 is exclusive) and characters
            // from index 11 on as the time, skipping the separator at index 10. Any other length
            // leaves the layout's default text.
            if (!TextUtils.isEmpty(transRecord.end_time) && len == transRecord.end_time.length()) {
                TextView ddTxt = (TextView) timeLayout.findViewById(ResUtils.id(mAct, "bd_wallet_rece_date"));
                ddTxt.setText(transRecord.end_time.substring(0, datets - 1));
                TextView dtTxt = (TextView) timeLayout.findViewById(ResUtils.id(mAct, "bd_wallet_rece_time"));
                dtTxt.setText(transRecord.end_time.substring(datets));
            }
        } else if (transRecord.state == 2 || transRecord.state == 9) {
            TextView receTxt;
            if (transRecord.biz_type == 10) {
                processLayout.findViewById(ResUtils.id(mAct, "bd_wallet_status_paied"))
                        .setBackgroundResource(ResUtils.drawable(mAct, "wallet_personal_circle_blue"));
                receTxt = (TextView) statusLayout.findViewById(ResUtils.id(mAct, "bd_wallet_paied"));
            } else {
                processLayout.findViewById(ResUtils.id(mAct, "bd_wallet_status_ing"))
                        .setBackgroundResource(ResUtils.drawable(mAct, "wallet_personal_circle_blue"));
                receTxt = (TextView) statusLayout.findViewById(ResUtils.id(mAct, "bd_wallet_processing"));
            }
            receTxt.setTextColor(0xffffffff);
            receTxt.setBackgroundResource(ResUtils.drawable(mAct, "wallet_personal_trans_process_tip_bg"));
            receTxt.setPadding(padding, 0, padding, 0);
        }

        // Same split as for end_time, written to both the process row and the pay row; the process
        // row may already be hidden when biz_type is 10.
        if (!TextUtils.isEmpty(transRecord.pay_time) && len == transRecord.pay_time.length()) {
            TextView ddTxt = (TextView) timeLayout.findViewById(ResUtils.id(mAct, "bd_wallet_process_date"));
            ddTxt.setText(transRecord.pay_time.substring(0, datets - 1));
            TextView dtTxt = (TextView) timeLayout.findViewById(ResUtils.id(mAct, "bd_wallet_process_time"));
            dtTxt.setText(transRecord.pay_time.substring(datets));

            ddTxt = (TextView) timeLayout.findViewById(ResUtils.id(mAct, "bd_wallet_pay_date"));
            ddTxt.setText(transRecord.pay_time.substring(0, datets - 1));
            dtTxt = (TextView) timeLayout.findViewById(ResUtils.id(mAct, "bd_wallet_pay_time"));
            dtTxt.setText(transRecord.pay_time.substring(datets));
        }

        // The formatted text is coloured from index 5 to its end, so the resource must format to
        // at least 5 characters or setSpan throws. With no phone the row is hidden and no listener
        // is attached, so onClick is reachable only with a non-empty service_tel.
        if (!TextUtils.isEmpty(transRecord.service_tel)) {
            String txt = String.format(ResUtils.getString(mAct, "bd_wallet_kefu"), transRecord.service_tel);
            SpannableString sb = new SpannableString(txt);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ResUtils.getColor(mAct, "wallet_base_text_blue"));
            sb.setSpan(colorSpan, 5, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView phoneText = (TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_kefu"));
            phoneText.setText(sb);
            rootView.findViewById(ResUtils.id(mAct, "bd_wallet_kefu")).setOnClickListener(this);
        } else {
            rootView.findViewById(ResUtils.id(mAct, "bd_wallet_kefu")).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + transRecord.service_tel)));
    }

}
