/*
 * Backs a list view of bank entries, using its own list copied from the caller's list. getView
 * fills each row with the entry's display_name. The row is enabled in gray when the entry's
 * enabled field is "1" (case ignored), and disabled in a lighter gray otherwise. getBankInfo
 * checks the position and returns null outside the list, and getItem delegates to it. setBankInfos
 * swaps the contents and calls notifyDataSetChanged so the view redraws.
 */
package com.baidu.scancode.datamodel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

public class BankInfoAdapter extends BaseAdapter {

	private List bankInfos = new ArrayList();
	private LayoutInflater inflater;
	private Context context;

	public BankInfoAdapter(Context context, List bankInfoList) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null list leaves the adapter empty, so getCount returns 0.
		if (bankInfoList != null) {
			bankInfos.addAll(bankInfoList);
		}
	}

	@Override
	public int getCount() {
		return bankInfos.size();
	}

	public ScanCodeBankInfo getBankInfo(int index) {
		if (index >= 0 && index < bankInfos.size()) {
			return (ScanCodeBankInfo) bankInfos.get(index);
		}
		return null;
	}

	@Override
	public Object getItem(int position) {
		return getBankInfo(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is given. The ViewHolder stored as the tag
		// lets reused rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(ResUtils.layout(context,"wallet_scancode_bankinfo_item"), null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(ResUtils.id(context,"bd_wallet_bank_info"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ScanCodeBankInfo bankInfo = getBankInfo(position);
		// Out-of-range positions get the row back unchanged, with whatever text it last showed.
		if (bankInfo == null) {
			return convertView;
		}
		if ("1".equalsIgnoreCase(bankInfo.enabled)) {
			holder.nameView.setEnabled(true);
			holder.nameView.setText(bankInfo.display_name);
			holder.nameView.setTextColor(ResUtils.getColor(context,"bd_wallet_text_gray_color"));
		} else {
			holder.nameView.setEnabled(false);
			holder.nameView.setText(bankInfo.display_name);
			holder.nameView.setTextColor(ResUtils.getColor(context,"bd_wallet_pwdpay_light_gray"));
		}
		return convertView;
	}

	public void setBankInfos(List lists) {
		// The held copy is replaced with the contents of the given list whenever a list is passed.
		if (lists == null) {
			return;
		} else {
			bankInfos.clear();
			bankInfos.addAll(lists);
			this.notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		TextView nameView;
	}
}
