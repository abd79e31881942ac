/*
 * Backs the recent-payee list with its own copy of the payees. setData replaces that copy and
 * redraws, and getView fills a row layout that is inflated once per reused view. The text views
 * are cached in a ViewHolder kept in the view's tag, so a recycled row only rebinds its text and
 * bank visibility.
 */
package com.baidu.transfer.datamodel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per recent payee: name, account or card number, and the bank for cards. Rows keep the
 * order of the list given to setData.
 */
public class PayeeListAdapter extends BaseAdapter {

    /**
     * The adapter owns this list, so later changes to the list given to setData don't show until
     * setData is called again.
     */
    private final List<Payee> payees = new ArrayList<Payee>();
    private final LayoutInflater inflater;
    private final Context context;

    public PayeeListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /** Copies the payees and redraws the list. */
    public void setData(List<Payee> list) {
        payees.clear();
        // A null list leaves the adapter empty instead of failing.
        if (list != null) {
            payees.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return payees.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list gives null instead of throwing.
        return position >= 0 && position < payees.size() ? payees.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever setData changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the ListView attaches the row itself when it receives the
            // returned view.
            convertView = inflater.inflate(ResUtils.layout(context, "wallet_transfer_payee_item"), null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(ResUtils.id(context, "bd_wallet_payee_name"));
            holder.accountView = (TextView) convertView.findViewById(ResUtils.id(context, "bd_wallet_payee_account"));
            holder.bankView = (TextView) convertView.findViewById(ResUtils.id(context, "bd_wallet_payee_bank"));
            // The holder goes in the tag so that reused rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Payee payee = payees.get(position);
        // A null name is shown as empty text.
        holder.nameView.setText(payee.recv_name == null ? "" : payee.recv_name);
        holder.accountView.setText(payee.recv_card_num);
        // Only bank cards ("1") name their bank.
        if ("1".equals(payee.recv_type) && !TextUtils.isEmpty(payee.recv_bank_name)) {
            holder.bankView.setVisibility(View.VISIBLE);
            holder.bankView.setText(payee.recv_bank_name);
        } else {
            // Hiding matters for recycled rows: a reused card row would otherwise keep the
            // previous bank. For example, recv_type "10", or "1" with an empty bank name, both end
            // here.
            holder.bankView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView nameView;
        TextView accountView;
        TextView bankView;
    }
}
