/*
 * Shows the user's balance transaction history as a paged list with pull-down refresh and
 * load-more on scroll. queryRecords asks BalanceHistoryBean for the page in pageIndex, and the
 * bean answers through handleResponse or handleFailure on this activity. handleResponse appends
 * rows to records, which RecordAdapter renders, and moves pageIndex to the next page.
 * handleFailure sets errorType, which decides what the empty view says and what its button does.
 * expandedItems remembers which rows show their full title, and onDestroy drops the beans
 * registered under this activity's tag.
 */
package com.baidu.balance;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.balance.beans.BalanceBeanFactory;
import com.baidu.balance.beans.BalanceHistoryBean;
import com.baidu.balance.datamodel.BalanceTransResponse;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.widget.NetImageView;
import com.baidu.wallet.base.widget.PullToRefreshBase;
import com.baidu.wallet.base.widget.PullToRefreshListView;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BalanceTransActivity extends PluginBeanActivity {

    /**
     * Holds BalanceTransResponse.AccountInfo rows from all pages loaded so far, in the order they
     * arrived; the adapter casts each item back to that type.
     */
    private List records;
    private RecordAdapter adapter;
    private PullToRefreshListView listView;

    private View emptyView;
    private ListView contentList;
    /**
     * Number of the next page to request; it rises only after a page that came back with rows, and
     * goes back to 0 on pull-down refresh or a 5003 failure.
     */
    private int pageIndex = 0;
    /**
     * 0 means no records, 1 means not logged in (error 5003), and 2 means loading failed;
     * showEmptyView and the empty view's button both branch on it.
     */
    private int errorType = 0;
    private boolean requesting = false;
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Positions are boxed Integers, and they match records indexes only while the list order stays
     * the same, which is why they are cleared whenever page 0 is reloaded.
     */
    private Set expandedItems; // store expanded item positions.

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(mAct, "wallet_balance_trans"));
        initActionBar("wallet_balance_history");
        expandedItems = new HashSet();
        initViews();
        if (!requesting) {
            records = new ArrayList();
            queryRecords(true);
        }
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    private void initViews() {
        listView = (PullToRefreshListView)findViewById(ResUtils.id(mAct, "bd_wallet_pull_up_view"));
        listView.setPullLoadEnabled(false);
        listView.setPullRefreshEnabled(true);
        listView.setScrollLoadEnabled(true);
        contentList = listView.getRefreshableView();
        contentList.setBackgroundColor(ResUtils.getColor(mAct, "bd_wallet_white"));
        contentList.setAlwaysDrawnWithCacheEnabled(true);
        contentList.setCacheColorHint(ResUtils.getColor(mAct, "bd_wallet_white"));
        contentList.setDivider(new ColorDrawable(ResUtils.getColor(mAct, "wallet_base_window_bg")));
        contentList.setDividerHeight(DisplayUtils.dip2px(mAct, 1));
        contentList.setFadingEdgeLength(0);
        contentList.setFooterDividersEnabled(false);
        contentList.setHeaderDividersEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            contentList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        emptyView = findViewById(ResUtils.id(mAct, "bd_wallet_empty_list"));
        // The one button takes on three roles: reload for a load error, log in and reload for
        // error 5003, and otherwise close the screen when there are no records.
        emptyView.findViewById(ResUtils.id(mAct, "bd_wallet_do")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorType == 2) {
                    queryRecords(true);
                } else if (errorType == 1) {
                    loginAndRetry(true);
                } else {
                    if (mAct != null) {
                        mAct.finish();
                    }
                }
            }
        });
        adapter = new RecordAdapter(contentList);
        contentList.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to page 0 makes handleResponse clear the old rows before adding the
                // fresh first page.
                pageIndex = 0;
                LogUtil.d("onActivityCreated. onRefresh. curr page = " + pageIndex);
                queryRecords(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtil.d("onActivityCreated. onRefresh. curr page = " + pageIndex);
                // pageIndex already points past the last loaded page, so this fetches the next
                // one.
                queryRecords(false);
            }
        });

        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemHolder tempHolder = (ItemHolder)view.getTag();
                // Toggles the title between one line and full text; getView applies the same set
                // again, so a recycled row view shows the right state at each position.
                if (expandedItems.contains(position)) {
                    tempHolder.titleView.setSingleLine();
                    expandedItems.remove(position);
                } else {
                    tempHolder.titleView.setSingleLine(false);
                    expandedItems.add(position);
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void queryRecords(boolean showDialogFlag) {
        if (getActivity() == null) {
            return;
        }
        LogUtil.d("BDWalletContentFragement. queryRecords. curr page = " + pageIndex);
        // The first load and reloads from the empty view pass true; pull gestures pass false, and
        // the list's own refresh indicators are ended in handleResponse.
        if (showDialogFlag) {
            GlobalUtils.safeShowDialog(getActivity(), DIALOG_WAIT_S1, "");
        }
        requesting = true;
        
        // The tag given here is the one onDestroy uses to remove this screen's beans, so the two
        // strings must stay the same.
        BalanceHistoryBean balanceHistoryBean = (BalanceHistoryBean) BalanceBeanFactory.getInstance().getBean(mAct, BalanceBeanFactory.BEAN_ID_BALANCE_HISTORY, "BalanceTransActivity");
        balanceHistoryBean.setPageNumber(pageIndex);
        balanceHistoryBean.setResponseCallback(BalanceTransActivity.this);
        balanceHistoryBean.execBean();
    }

    private void loginAndRetry(final boolean showDialog) {
        if (getActivity() == null) {
            return;
        }
        BaiduWallet.getInstance().login(new ILoginBackListener() {
            @Override
            public void onSuccess(int type, String un) {
                // The new login credential is stored before the history query, so the retried
                // request goes out as the newly logged-in user.
                AccountManager.getInstance(getActivity()).saveBdussOrToken(type,
                        un);
                queryRecords(true);
            }

            @Override
            public void onFail(int errType, String errMsg) {
                LogUtil.d("onFail. 交易记录。 登陆失败了。。。");
                if (getActivity() != null) {
                    GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "wallet_base_login_fail"));
                }
            }
        });
    }

    @Override
    public void handleResponse(int taskId, Object response, String msg) {
        // Runs for every answer, empty or not: the wait dialog and both pull indicators are ended,
        // and the refresh label gets the current time as MM-dd HH:mm.
        GlobalUtils.safeDismissDialog(getActivity(), DIALOG_WAIT_S1);
        String timeString = dateFormat.format(Calendar.getInstance().getTime());
        listView.setLastUpdatedLabel(String.format(ResUtils.getString(mAct, "bd_wallet_refresh_time"), timeString));
        listView.onPullUpRefreshComplete();
        listView.onPullDownRefreshComplete();
        
        BalanceTransResponse balanceTransResponse = (BalanceTransResponse)response;
        errorType = 0;
        if (balanceTransResponse != null && balanceTransResponse.account_info != null && balanceTransResponse.account_info.length > 0) {
            // A fresh first page replaces the old rows and collapses all expanded titles, since
            // positions now refer to new rows.
            if (pageIndex == 0) {
                records.clear();
                expandedItems.clear();
            }
            pageIndex += 1;
            records.addAll(Arrays.asList(balanceTransResponse.account_info));
            LogUtil.d("queryRecords. handleMessage. list size = " + records.size());
            adapter.notifyDataSetChanged();
            // The value passed on is true while more rows remain. For example, with total_count 25
            // and 10 rows per page, after two pages 20 < 25 gives true, and after the third 25 <
            // 25 gives false, which stops scroll loading.
            boolean reachEnd = records.size() < balanceTransResponse.total_count;
            listView.setHasMoreData(reachEnd);
            hideEmptyView();
        } else {
            LogUtil.d("queryRecords. handleMessage. 没有交易记录");
            // An empty answer on the first page shows the no-records view, with errorType already
            // reset to 0; on later pages the rows already loaded stay and nothing changes.
            if (pageIndex == 0) {
                showEmptyView(null);
            }
        }
    }

    @Override
    public void handleFailure(int taskId, int errCode, String errMsg) {
        super.handleFailure(taskId, errCode, errMsg);
        GlobalUtils.safeDismissDialog(getActivity(), DIALOG_WAIT_S1);
        // 5003 shows the not-logged-in view. If the SDK still reports a login, the wallet error is
        // passed on, the local account is logged out, the server message is shown, and the screen
        // closes.
        if (errCode == 5003) {
            errorType = 1;
            pageIndex = 0;
            showEmptyView(null);
            if (BaiduWallet.getInstance().isLogin()) {
                BaiduWallet.getInstance().handlerWalletError(5003);
                AccountManager.getInstance(getActivity().getApplicationContext()).logout();
                if (!TextUtils.isEmpty(errMsg)) {
                    GlobalUtils.toast(getActivity(), errMsg);
                }
                finish();
            }
        } else {
            // Other failures end the pull-down state; on page 0 the reload prompt appears, on later
            // pages the pull-up state also ends and loaded rows stay.
            listView.onPullDownRefreshComplete();
            if (pageIndex == 0) {
                errorType = 2;
                showEmptyView(null);
            } else {
                listView.onPullUpRefreshComplete();
            }
        }
    }

    private void showEmptyView(String message) {
        if (emptyView == null || getActivity() == null) {
            return;
        }
        // Every caller passes null, so the load-error tip always comes from the
        // bd_wallet_load_error string.
        if (errorType == 2) {
            ((TextView)emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_error_tip"))).setText(
                    !TextUtils.isEmpty(message) ? message : ResUtils.getString(getActivity(), "bd_wallet_load_error"));
            ((Button)emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_do"))).setText(ResUtils.getString(getActivity(), "bd_wallet_reload"));
        } else {
            if (errorType == 1) {
                ((TextView)emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_error_tip"))).setText(ResUtils.getString(getActivity(), "bd_wallet_not_login"));
                ((Button)emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_do"))).setText(ResUtils.getString(getActivity(), "bd_wallet_login_now"));
            } else {
                ((TextView)emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_error_tip"))).setText(ResUtils.getString(getActivity(), "bd_wallet_no_record"));
                ((Button)emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_do"))).setText(ResUtils.getString(getActivity(), "bd_wallet_back"));
            }
        }
        emptyView.setVisibility(View.VISIBLE);
        // Clearing records and notifying the adapter leaves the list with no rows while the empty
        // view is shown.
        records.clear();
        adapter.notifyDataSetChanged();
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    private final class RecordAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        private RecordAdapter(ListView listView) {
            inflater = LayoutInflater.from(mAct);
        }

        @Override
        public int getCount() {
            // Returns 0 while records has not been created yet.
            return records != null ? records.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getAccountInfo(position);
        }

        public BalanceTransResponse.AccountInfo getAccountInfo(int position) {
            return (BalanceTransResponse.AccountInfo)records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder tempHolder = null;
            // Holder pattern: the row's views are looked up once when the row is inflated, kept as
            // the view's tag, and read back on reuse and in onItemClick.
            if (convertView == null) {
                tempHolder = new ItemHolder();
                convertView = inflater.inflate(ResUtils.layout(mAct, "wallet_balance_trans_item"), null);
                tempHolder.titleView = (TextView)convertView.findViewById(ResUtils.id(mAct, "bd_wallet_goods_name"));
                tempHolder.timeView = (TextView)convertView.findViewById(ResUtils.id(mAct, "bd_wallet_trans_time"));
                tempHolder.iconView = (NetImageView)convertView.findViewById(ResUtils.id(mAct, "bd_wallet_desc_img"));
                tempHolder.amountView = (TextView)convertView.findViewById(ResUtils.id(mAct, "bd_wallet_trans_amount"));
                convertView.setTag(tempHolder);
            } else {
                tempHolder = (ItemHolder)convertView.getTag();
            }
            BalanceTransResponse.AccountInfo accountInfo = getAccountInfo(position);
            // The amount goes into the bd_wallet_yuan format string as it arrived in the response.
            tempHolder.amountView.setText(String.format(ResUtils.getString(mAct, "bd_wallet_yuan"), accountInfo.amount));
            tempHolder.timeView.setText(accountInfo.mCreateTime);
            tempHolder.titleView.setSingleLine(!expandedItems.contains(position));
            tempHolder.titleView.setText(accountInfo.remark);
            // The icon is hidden when the row has no annotation URL and loaded from the URL when
            // it has one; the visibility is set every time because row views are reused.
            tempHolder.iconView.setVisibility(TextUtils.isEmpty(accountInfo.annotation_url) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(accountInfo.annotation_url)) {
                tempHolder.iconView.setImageUrl(accountInfo.annotation_url);
            }
            return convertView;
        }
    }

    /**
     * Cached views of one history row, stored as that row's tag by getView.
     */
    private class ItemHolder {
        private TextView titleView;
        private TextView timeView;
        private NetImageView iconView;
        private TextView amountView;
    }
    
    @Override
    public void onDestroy() {
        // Removes the beans created with this tag in queryRecords before the activity is torn
        // down.
        BeanManager.getInstance().removeAllBeans("BalanceTransActivity");
        super.onDestroy();
    }
}
