/*
 * Shows a titleless list dialog of strings. setData copies rows into mItems, which the inner
 * adapter reads directly, so the list changes once notifyDataSetChanged runs; before onCreate
 * there is no adapter yet, and the list reads mItems when it is attached. Clicks go through one
 * fixed list listener that dismisses for rows past 0 and hands every click, row 0 included, to the
 * listener given to setOnItemClickListener, which may be set at any time.
 */
package com.baidu.wallet.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

import java.util.ArrayList;

/**
 * Lists a picked contact: row 0 is the contact's name (a title), rows 1 and up are its numbers.
 * Tapping a number dismisses the dialog, then forwards the click.
 */
public class SelectNumberDialog extends Dialog {

    /**
     * The dialog's own copy of the rows; setData copies into it, so later changes to the caller's
     * list don't show here.
     */
    private final ArrayList<String> mItems = new ArrayList<String>();

    private AdapterView.OnItemClickListener mItemClickListener;

    private NumberAdapter mAdapter;

    public SelectNumberDialog(Context context) {
        super(context, ResUtils.style(context, "EbpayPromptDialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtils.layout(getContext(), "wallet_base_select_number_dialog"));
        ListView list = (ListView) findViewById(ResUtils.id(getContext(), "dialog_list"));
        mAdapter = new NumberAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0, the bold title, leaves the dialog open, yet the click below is still
                // forwarded, so the outside listener sees position 0 as well.
                if (position > 0) {
                    dismiss();
                }
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    /**
     * Replaces the rows; may be called before the dialog is created.
     */
    public void setData(ArrayList<String> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        // mAdapter stays null until onCreate; rows set earlier are read when the list is first
        // attached.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mItemClickListener = l;
    }

    private class NumberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows keep their old views, so the text and the typeface below must both be
            // set on every call, or a reused title row would stay bold.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(
                        ResUtils.layout(getContext(), "wallet_base_select_number_item"), parent, false);
            }
            TextView text = (TextView) row.findViewById(ResUtils.id(getContext(), "number_text"));
            text.setText(mItems.get(position));
            // Only position 0 is bold: with [name, n1, n2] the name shows bold and both numbers
            // normal.
            text.setTypeface(null, position == 0 ? Typeface.BOLD : Typeface.NORMAL);
            return row;
        }
    }
}
