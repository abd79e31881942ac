/*
 * Shows a paged list of cash-back records under a header holding a total amount, fetched through a
 * bean request whose results come back in handleResponse or handleFailure. onCreate either
 * restores the list, page counter and last response from the saved Bundle and redraws them through
 * applyResponse, or starts a first request behind a wait dialog. Pull-down resets currPage to 0 so
 * the next non-empty reply replaces the list, while scroll-loading keeps it and appends. The
 * adapter and the click listener share records and expandedPositions, so reused rows keep their
 * expanded or single-line state, and an empty view replaces the list when no records are held.
 */
package com.baidu.balance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.balance.beans.BalanceBeanFactory;
import com.baidu.balance.beans.CashBackQueryBean;
import com.baidu.balance.datamodel.CashBackAccumulateInfoResponse;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.widget.NetImageView;
import com.baidu.wallet.base.widget.PullToRefreshBase;
import com.baidu.wallet.base.widget.PullToRefreshListView;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PassUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CashBackAccumulateActivity extends PluginBeanActivity {
    private static final String TAG = CashBackAccumulateActivity.class.getSimpleName();
    /**
     * Counts non-empty replies since the last reset; while it is 0 the next non-empty reply
     * replaces records instead of appending to them.
     */
    private int currPage = 0;
    /**
     * Holds CashBackItem objects in display order; the adapter casts each element back to that
     * type, and the list is saved to and restored from the Bundle.
     */
    private ArrayList records;
    private PullToRefreshListView refreshListView;
    private TextView balanceText;
    // 0: no records yet, 2: loading failed
    private int emptyState = 0;
    /**
     * Set before each request and cleared in both callbacks; only loadInitialData checks it, so
     * pull gestures can still start requests while one is pending.
     */
    private boolean requesting = false;
    private CashBackAccumulateInfoResponse response;
    /**
     * Formats the time written into the pull-to-refresh "last updated" label after every
     * successful reply.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private RecordAdapter adapter;
    private View emptyView;
    private ListView listView;
    /**
     * List positions whose description text is shown on several lines; getView reads it so a
     * recycled row gets the state of its new position, not its old one.
     */
    private Set expandedPositions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(mAct, "wallet_balance_cashbackaccumulate"));
        initActionBar("wallet_cashback");
        expandedPositions = new HashSet();
        initViews();
        // A saved Bundle means the activity is being recreated, so the previous data is redrawn
        // without a network request.
        if(savedInstanceState != null){
            records = (ArrayList) savedInstanceState.getSerializable("mBalanceRecords");
            // The value was stored with putInt, and getSerializable hands back the boxed Integer
            // that the cast then unboxes.
            currPage = (Integer) savedInstanceState.getSerializable("mCurrPage");
            response = (CashBackAccumulateInfoResponse) savedInstanceState.getSerializable("mResponse");
            applyResponse();
        }else{
            loadInitialData();
        }
    }

    @SuppressLint("NewApi")
    private void initViews(){
        balanceText = (TextView) findViewById(ResUtils.id(mAct, "bd_wallet_balance"));
        emptyView = findViewById(ResUtils.id(mAct, "bd_wallet_empty_list"));
        refreshListView = (PullToRefreshListView) findViewById(ResUtils.id(mAct, "bd_wallet_pull_up_view"));
        // Only pull-down refresh and scroll-to-bottom loading are enabled, so both listener
        // methods below are reached through those two gestures.
        refreshListView.setPullLoadEnabled(false);
        refreshListView.setPullRefreshEnabled(true);
        refreshListView.setScrollLoadEnabled(true);
        listView = refreshListView.getRefreshableView();
        listView.setBackgroundColor(ResUtils.getColor(mAct, "ebpay_white"));
        listView.setAlwaysDrawnWithCacheEnabled(true);
        listView.setCacheColorHint(ResUtils.getColor(mAct, "ebpay_white"));

        listView.setDivider(new ColorDrawable(ResUtils.getColor(mAct,
                "bd_wallet_text_e4e4e4")));
        listView.setDividerHeight(DisplayUtils.dip2px(mAct, 0.5f));
        listView.setFadingEdgeLength(0);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);
        // Until a reply arrives, the header shows the amount format filled with a placeholder, so
        // the layout is already in its final shape.
        SpannableString spanText = new SpannableString(String.format(ResUtils.getString(mAct,
                "ebpay_yuan"), "__"));
        // Only the last character of the formatted text is set to 15 dip; the same span is applied
        // wherever the header text is replaced.
        spanText.setSpan(new AbsoluteSizeSpan(15, true),
                spanText.length() - 1,
                spanText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        balanceText.setText(spanText);
        adapter = new RecordAdapter(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapterview, View view, int position, long id) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                // Toggling works on the row's own holder for an immediate change, and the set
                // records the choice so later getView calls keep it.
                if(expandedPositions.contains(position)){
                    viewHolder.actionDesc.setSingleLine();
                    expandedPositions.remove(position);
                }else{
                    viewHolder.actionDesc.setSingleLine(false);
                    expandedPositions.add(position);
                }
            }
        });
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Resetting to 0 makes requestRecords ask for index 0 and makes handleResponse
                // clear records and expandedPositions before adding the new batch.
                currPage = 0;
                LogUtil.d("onActivityCreated. onRefresh. curr page = "
                        + currPage);
                requestRecords(false);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // currPage is left as it is, so the request uses the number of records already
                // held as its index and the reply is appended.
                LogUtil.d("onActivityCreated. onRefresh. curr page = "
                        + currPage);
                requestRecords(false);
            }
        });
    }

    /**
     * Starts with a fresh empty list so the first reply fills it from scratch; it does nothing
     * while requesting is true.
     */
    private void loadInitialData(){
        if(!requesting){
            records = new ArrayList();
            requestRecords(true);
        }
    }

    /**
     * Redraws the header, the list and the has-more flag from a restored response; with a null
     * response nothing changes and the placeholder header stays.
     */
    private void applyResponse(){
        if(response != null){
            String balance = response.total_amount;
            SpannableString spanText = new SpannableString(String.format(ResUtils.getString(mAct, "ebpay_yuan"),
                    TextUtils.isEmpty(balance) ? "0" : balance));
            spanText.setSpan(new AbsoluteSizeSpan(15, true),
                    spanText.length() - 1,
                    spanText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            balanceText.setText(spanText);
            if(records != null){
                adapter.notifyDataSetChanged();
                // Example: total_count 25 with 20 records held leaves scroll-loading on; with 25
                // held, or with total_count 0, it is switched off.
                if(response.total_count > 0){
                    boolean hasMoreData = false;
                    try{
                        hasMoreData = (records.size() < response.total_count);
                    }catch(Exception e){}
                    refreshListView.setHasMoreData(hasMoreData);
                }else{
                    refreshListView.setHasMoreData(false);
                }
                // The list is shown even when records is empty, because this path never switches
                // to the empty view.
                showList();
            }
        }
    }

    /**
     * Passing true shows the blocking wait dialog; both pull gestures pass false, since the pull
     * view shows its own progress.
     */
    private void requestRecords(boolean showLoading){
        if(showLoading){
            GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S1, "");
        }
        requesting = true;

        // The bean is registered under TAG so onDestroy can remove every bean this screen created.
        CashBackQueryBean bean = (CashBackQueryBean)BalanceBeanFactory.getInstance().getBean(mAct, BalanceBeanFactory.BEAN_ID_CASHBACK_CORE_INFO,
                TAG);
        if(currPage == 0){
            bean.setPageIndex(0);
        }else{
            // The value sent is an item offset, not a page number: after two replies of 10 records
            // each the next request sends 20.
            bean.setPageIndex(records == null ? 0 : records.size());
        }
        // The reply reaches handleResponse or handleFailure of this activity, which match it by
        // request id.
        bean.setResponseCallback(this);
        bean.execBean();
    }

    /**
     * Mode 2 hides the image, tip and retry button and shows a placeholder amount; mode 0 shows
     * the image and the no-records tip. Both then hide the list and clear records.
     */
    private void showEmptyState(){
        if(emptyView == null){ return; }
        TextView reFetchBtn = (TextView) emptyView.findViewById(ResUtils.id(mAct, "bd_wallet_error_do"));
        if (emptyState == 2){
            ((ImageView) emptyView.findViewById(
                            ResUtils.id(mAct, "bd_wallet_empty_img")))
                    .setVisibility(View.GONE);
            ((TextView) emptyView.findViewById(
                            ResUtils.id(mAct, "bd_wallet_error_tip")))
                    .setVisibility(View.GONE);
            reFetchBtn.setVisibility(View.GONE);
            SpannableString spanText = new SpannableString(String.format(ResUtils.getString(mAct,
                    "ebpay_yuan"), "_ _"));
            spanText.setSpan(new AbsoluteSizeSpan(15, true),
                    spanText.length() - 1,
                    spanText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            balanceText.setText(spanText);
        }else if(emptyState == 0){
            ((ImageView) emptyView.findViewById(
                            ResUtils.id(mAct, "bd_wallet_empty_img")))
                    .setVisibility(View.VISIBLE);
            ((TextView) emptyView.findViewById(
                            ResUtils.id(mAct, "bd_wallet_error_tip")))
                    .setVisibility(View.VISIBLE);
            ((TextView) emptyView.findViewById(
                            ResUtils.id(mAct, "bd_wallet_error_tip")))
                    .setText(ResUtils.getString(mAct, "wallet_cashback_no_tip"));
            reFetchBtn.setVisibility(View.GONE);

        }
        emptyView.setVisibility(View.VISIBLE);
        refreshListView.setVisibility(View.GONE);
        // Clearing keeps the adapter's count at zero while the list is hidden, so the next reply
        // starts from an empty list.
        records.clear();
        adapter.notifyDataSetChanged();
    }

    private void showList(){
        emptyView.setVisibility(View.GONE);
        refreshListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The three values written here are the ones onCreate reads back before calling
        // applyResponse.
        outState.putInt("mCurrPage", currPage);
        outState.putSerializable("mBalanceRecords", records);
        outState.putSerializable("mResponse", response);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void handleResponse(int requestId, Object resultObj, String errMsg){
        LogUtil.d("walletbalance. handleResponse");
        if(requestId == BalanceBeanFactory.BEAN_ID_CASHBACK_CORE_INFO){
            // Cleared first so that loadInitialData can start a new request even if the rest of
            // this method returns early.
            requesting = false;
            GlobalUtils.safeDismissDialog(getActivity(), DIALOG_WAIT_S1);
            Date now = Calendar.getInstance().getTime();
            refreshListView.setLastUpdatedLabel(String.format(ResUtils.getString(mAct, "bd_wallet_refresh_time"),
                    dateFormat.format(now)));
            // Both pull indicators are stopped, since either gesture may have started this
            // request.
            refreshListView.onPullUpRefreshComplete();
            refreshListView.onPullDownRefreshComplete();
            response = (CashBackAccumulateInfoResponse) resultObj;
            // Reset on every reply, so an empty reply after an earlier failure shows the
            // no-records tip and not the failure layout.
            emptyState = 0;
            if(response != null){
                String balance = response.total_amount;
                SpannableString spanText = new SpannableString(String.format(ResUtils.getString(mAct, "ebpay_yuan"),
                        TextUtils.isEmpty(balance) ? "0" : balance));
                spanText.setSpan(new AbsoluteSizeSpan(15, true),
                        spanText.length() - 1,
                        spanText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                balanceText.setText(spanText);
                // An empty page leaves the current list as it is and only falls back to the empty
                // view when nothing is held, so currPage is not advanced.
                if(response.detail != null && response.detail.length > 0){
                    if(currPage == 0){
                        records.clear();
                        expandedPositions.clear();
                    }
                    // Incremented before appending, so from now on pull-up requests send the
                    // offset of the records held.
                    currPage++;
                    records.addAll(Arrays.asList(response.detail));
                    adapter.notifyDataSetChanged();
                    if(response.total_count > 0){
                        boolean hasMoreData = false;
                        try{
                            hasMoreData = (records.size() < response.total_count);
                        }catch(Exception e){}
                        refreshListView.setHasMoreData(hasMoreData);
                    }else{
                        refreshListView.setHasMoreData(false);
                    }
                    showList();
                }else{
                    // A pull-down that returns no rows while records are already shown keeps those
                    // records on screen.
                    if(records == null || records.size() == 0){
                        showEmptyState();
                    }
                }
            }else{
                if(records == null || records.size() == 0){
                    showEmptyState();
                }
            }
        }
    }

    @Override
    public void handleFailure(int requestId, int code, String errMsg){
        if(requestId == BalanceBeanFactory.BEAN_ID_CASHBACK_CORE_INFO){
            requesting = false;
            GlobalUtils.safeDismissDialog(getActivity(), DIALOG_WAIT_S1);
            refreshListView.onPullDownRefreshComplete();
            refreshListView.onPullUpRefreshComplete();
            // For code 5003 the user is told to log in, the wallet error handler and account
            // logout run, and the screen closes.
            if(code == 5003){
                GlobalUtils.toast(mAct, ResUtils.getString(getActivity(),
                        "wallet_base_please_login"));
                BaiduWallet.getInstance().handlerWalletError(5003);
                AccountManager.getInstance(mAct.getApplicationContext()).logout();
                finish();
            }else if (code == 100035 || code == 100036) {
                // Code 100036 passes 2 and code 100035 passes 1; if the normalize callback's base
                // method returns true the list is reloaded from scratch, otherwise the screen
                // closes.
                PassUtil.passNormalized(getActivity(), errMsg, (code == 100036 ? 2 :
                        1), new PassUtil.PassNormalize() {
                    @Override
                    public boolean onNormalize(Context context, int result, Map params) {
                        if (super.onNormalize(context, result, params)) {
                            loadInitialData();
                        }else{
                            finish();
                        }
                        return false;
                    }
                });
            }else{
                // Code -8 is tested before isFatalError, so it only gets the no-network toast and
                // never reaches the base handler.
                if(code == -8) {
                    GlobalUtils.toast(mAct, ResUtils.getString(getActivity(),
                            "ebpay_no_network"));
                }else if(isFatalError(code)){
                    super.handleFailure(requestId, code, errMsg);
                }else{
                    // The server message is shown when present; otherwise a generic data-fetch
                    // failure string is used.
                    GlobalUtils.toast(getActivity(),
                            TextUtils.isEmpty(errMsg) ? ResUtils.getString(getActivity(),
                                    "fp_get_data_fail") : errMsg);
                }
                // A failure while records are already displayed leaves them visible; only an empty
                // screen switches to the failure layout.
                if(records == null || records.size() == 0){
                    emptyState = 2;
                    showEmptyState();
                }
            }
        }
    }

    /**
     * Returns true for 5003, -2, -3, -4 and -8; handleFailure calls it only for codes not already
     * handled above.
     */
    private boolean isFatalError(int code){
        if(code == 5003
                || code == -2
                || code == -3
                || code == -4 || code == -8){
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy(){
        // Removes every bean created under this screen's TAG before the activity goes away.
        BeanManager.getInstance().removeAllBeans(TAG);
        super.onDestroy();
    }

    /**
     * Reads the activity's records and expandedPositions directly instead of keeping its own copy,
     * so notifyDataSetChanged is enough after any change to them.
     */
    private final class RecordAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private RecordAdapter(final ListView listView) {
            this.inflater = LayoutInflater.from(mAct);
        }
        @Override
        public int getCount() {
            // Returns 0 while records is null, for example before loadInitialData has created the
            // list.
            return records != null ? records.size(): 0;
        }

        public CashBackAccumulateInfoResponse.CashBackItem getRecord(int position) {
            return (CashBackAccumulateInfoResponse.CashBackItem) records.get(position);
        }
        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }
        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Positions double as ids, which matches how expandedPositions tracks rows by
            // position.
            return position;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no view to reuse; otherwise the holder
            // stored in the view's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(ResUtils.layout(mAct,
                        "wallet_balance_cashback_item"), null);
                holder.icon = (NetImageView) convertView.findViewById(
                        ResUtils.id(mAct, "cashback_icon"));
                holder.actionDesc = (TextView) convertView.findViewById(
                        ResUtils.id(mAct, "banzhuanfen_action_desc"));
                holder.logTime = (TextView) convertView.findViewById(
                        ResUtils.id(mAct, "banzhuanfen_log_time"));
                holder.score = (TextView) convertView.findViewById(
                        ResUtils.id(mAct, "baizhuanfen_score"));
                holder.deduction = (TextView) convertView.findViewById(
                        ResUtils.id(mAct, "baizhuanfen_deduction"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final CashBackAccumulateInfoResponse.CashBackItem record = getRecord(position);
            // Single-line is set on every bind, because a reused view may still carry the expanded
            // state of another position.
            holder.actionDesc.setSingleLine(!expandedPositions.contains(position));
            holder.bind(record);
            return convertView;
        }
    }

    /**
     * Caches the row's child views so getView and the click listener can reach them without
     * searching the view tree again.
     */
    private class ViewHolder {
        private TextView actionDesc;
        private TextView logTime;
        private TextView score;
        private TextView deduction;
        private NetImageView icon;

        public void bind(CashBackAccumulateInfoResponse.CashBackItem record) {
            // A null record leaves the row showing whatever the reused view already held.
            if(record == null){ return; }
            if(actionDesc != null){
                actionDesc.setText(TextUtils.isEmpty(record.remark) ? "" : record.remark);
            }
            if(logTime != null){
                logTime.setText(TextUtils.isEmpty(record.date) ? "" : record.date);
            }
            if(score != null){
                StringBuffer scoreTxt = new StringBuffer();
                // An empty amount leaves the score text blank; otherwise behav 1 prefixes "-",
                // behav 2 prefixes "+", and any other value adds no sign before the formatted
                // amount.
                if(!TextUtils.isEmpty(record.amount)){
                    switch(record.behav){
                        case 1:
                            scoreTxt.append("-").append(String.format(ResUtils.getString(mAct, "ebpay_yuan"),
                                    record.amount));
                            break;
                        case 2:
                            scoreTxt.append("+").append(String.format(ResUtils.getString(mAct, "ebpay_yuan"),
                                    record.amount));
                            break;
                        default:
                            scoreTxt.append(String.format(ResUtils.getString(mAct, "ebpay_yuan"),
                                    record.amount));
                            break;
                    }
                }
                score.setText(scoreTxt.toString());
            }
            if(deduction != null){
                deduction.setText(TextUtils.isEmpty(record.type_name) ? "" : record.type_name);
            }
            if(icon != null){
                System.out.println(record.banner_url);
                if(!TextUtils.isEmpty(record.banner_url)){
                    icon.setImageUrl(record.banner_url);
                }
                // INVISIBLE rather than GONE keeps the icon's space in the layout, so rows without
                // a banner stay aligned with rows that have one.
                icon.setVisibility(!TextUtils.isEmpty(record.banner_url) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
