/*
 * Builds a tip dialog that lists transfer limits. onCreate inflates the content layout and keeps
 * its tip container. setQuotaInfoMessage later fills that container with one TextView for the
 * user's own limits and one TextView per QuotaInfo entry. setQuotaInfoMessage needs onCreate to
 * have run first: until then the container field is null and the call returns without doing
 * anything. Every amount shown is the parsed value divided by 100 with integer division.
 */
package com.baidu.transfer.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.transfer.datamodel.QuotaInfo;
import com.baidu.transfer.datamodel.UserQuota;
import com.baidu.wallet.base.widget.BaseTipDialog;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

public class TransferAuthDialog extends BaseTipDialog{

	public TransferAuthDialog(Context context) {
		super(context);
	}

	private View contentView;
	private LinearLayout tipContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflater is created from mContext only when the base dialog has not already set one.
		if(mInflater == null){
			mInflater = LayoutInflater.from(mContext);
		}
		LogUtil.i("TransferAuthDialog", "onCreate. context = " +  mContext + ", getContext = " + getContext());
		// The layout and the container id are looked up by resource name through ResUtils, so
		// renaming either resource breaks this lookup.
		contentView = mInflater.inflate(ResUtils.layout(mContext, "wallet_transfer_auth_dialog"), null);
		tipContainer = (LinearLayout) contentView.findViewById(ResUtils.id(mContext, "tip_container"));
		setTitleMessage(ResUtils.getString(mContext, "wallet_transferauth_info_dialog_title"));
		addContentView(contentView);
	}
	
	public void setQuotaInfoMessage(UserQuota userQuota, QuotaInfo[] qouatainfos){
		if(tipContainer == null){
			return;
		}
		// Clearing the container first lets the method be called again with new data without
		// stacking duplicate rows.
		tipContainer.removeAllViews();
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		// The same LayoutParams instance is shared by every row. The margin is written to the
		// field directly, so the 15 is raw pixels, not dp.
		param.topMargin = 15;
		if(userQuota != null){
			TextView textview = new TextView(mContext);
			// Both limits use integer division by 100, so a value of "12345" is shown as 123 and
			// the remainder is dropped.
			String value = String.format(ResUtils.getString(mContext, "wallet_transfer_userquota_info"), 
					StringUtils.parseLong(userQuota.single_limit)/100, 
					StringUtils.parseLong(userQuota.quota)/100);
			textview.setText(value);
			textview.setTextColor(ResUtils.getColor(mContext, "ebpay_text_normal"));
			textview.setTextSize(15f);
			textview.setLayoutParams(param);
			tipContainer.addView(textview);
		}
		// The array is read without a null check, so callers must pass a non-null array. An empty
		// array leaves only the user-quota row, if there is one.
		for(int i=0; i<qouatainfos.length; i++){
			TextView textview = new TextView(mContext);
			textview.setTextColor(ResUtils.getColor(mContext, "ebpay_text_normal"));
			textview.setTextSize(15f);
			textview.setLayoutParams(param);
			QuotaInfo item = qouatainfos[i];
			bindQuotaInfo(textview, item);
			tipContainer.addView(textview);
		}
	}
	
	/**
	 * Returns the amount in whole units followed by the 元 suffix, so "5099" becomes "50元". The
	 * colour span covers the full length.
	 */
	private SpannableStringBuilder formatAmount(String amount){
		SpannableStringBuilder style = new SpannableStringBuilder();
		style.append(StringUtils.parseLong(amount)/100+"元");
		ForegroundColorSpan redSpan = new ForegroundColorSpan(ResUtils.getColor(mContext, "ebpay_text_normal"));
		style.setSpan(redSpan, 0, style.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return style;
	}
	
	private void bindQuotaInfo(TextView textview, QuotaInfo info){
		if(textview == null){
			return;
		}
		SpannableStringBuilder showText = new SpannableStringBuilder();
		// The text is user_desc, a colon and a line break, then the single-transaction label and
		// amount, a full-width comma, and the daily-total label and amount.
		showText.append(info.user_desc)
					.append(":\n")
					.append("单笔限额")
					.append(formatAmount(info.single_limit))
					.append("，")
					.append("当日总限额")
					.append(formatAmount(info.quota));
		
		textview.setText(showText);
	}
}
