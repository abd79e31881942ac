/*
 * Shows the user's transaction records as a paged pull-to-refresh list inside a dialog-style
 * fragment. onActivityCreated wires the refresh and row-click listeners and starts the first load
 * when the user is logged in. loadRecords sends a bean request for the current pageIndex with this
 * fragment as callback, and the outcome arrives in handleResponse or handleFailure. Those
 * callbacks update the shared records list, pageIndex and emptyType; emptyType decides what the
 * empty view says and what its button does. Tapping a row opens a detail fragment, and when that
 * fragment returns success the list reloads from the first page.
 */
package com.baidu.personal.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.paysdk.PrivacyProtectionCheck;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.personal.WalletPlugin;
import com.baidu.personal.utils.SessionManager;
import com.baidu.personal.beans.PersonalBeanFactory;
import com.baidu.personal.beans.TransRecordsBean;
import com.baidu.personal.datamodel.TransRecord;
import com.baidu.personal.datamodel.TransRecordsResponse;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.widget.DialogFragment;
import com.baidu.wallet.base.widget.NetImageView;
import com.baidu.wallet.base.widget.PullToRefreshBase;
import com.baidu.wallet.base.widget.PullToRefreshListView;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanManager;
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
import java.util.List;
import java.util.Map;

/**
 * 说明：我的交易记录 》交易记录列表
 */
@SuppressLint("NewApi") public class MyTransRecordsFragment extends DialogFragment
        implements View.OnClickListener, WalletPlugin.ActivityCallback {
    /**
     * Wraps the ListView. Because scroll-load is enabled below, reaching the bottom calls
     * onPullUpToRefresh, which is the only path that fetches later pages.
     */
    private PullToRefreshListView pullListView;
    /**
     * Number of the next page to request. 0 means the first page, whose response replaces records
     * instead of appending. It grows only when a response brings rows, so after two non-empty
     * pages it is 2 and the next scroll-load sends "2".
     */
    private int pageIndex = 0;
    // 空页面类型：2 加载失败，1 未登录，其他 无记录
    private int emptyType = 0;
    /**
     * Rows from every loaded page, in load order, as TransRecord objects. It is created in
     * onActivityCreated and read directly by RecordAdapter, and showEmptyState clears it.
     */
    private List records;
    private RecordAdapter adapter;
    private View emptyView;
    /**
     * Refreshed from AccountManager on every successful response and handed to the detail fragment
     * when a row is tapped.
     */
    private String bfbToken;
    private ListView listView;
    /**
     * Set when a request is sent. When it is already true, onActivityCreated keeps the existing
     * list and skips the initial load.
     */
    private boolean isLoading = false;
    private View bannerLayout;
    private ImageButton bannerCloseButton;
    @SuppressLint("SimpleDateFormat") private final SimpleDateFormat timeFormat = new SimpleDateFormat(
            "MM-dd HH:mm");
    /**
     * The inflated hierarchy is kept so that later onCreateView calls reuse the same views,
     * adapter and listeners instead of building new ones.
     */
    private View rootView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-arms the banner flag each time the fragment is created. onCreateView still hides the
        // banner when there is no login data.
        SessionManager.setTopBannerShown(mAct,true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registers this fragment as the plugin's current callback; onDestroy clears it again.
        WalletPlugin.setCurrentActivityCallback(this);
        // Only the first call builds views and listeners; later calls fall through and reuse
        // rootView.
        if(null == rootView) {
            rootView = inflater.inflate(ResUtils.layout(mAct, "wallet_personal_trans_records"),
                    container, false);
            pullListView = (PullToRefreshListView) rootView.findViewById(ResUtils.id(mAct,
                    "bd_wallet_pull_up_view"));
            pullListView.setPullLoadEnabled(false);//设置不需要上拉加载
            pullListView.setPullRefreshEnabled(true);//设置需要下拉刷新
            pullListView.setScrollLoadEnabled(true);//设置滚动到底部自动加载更多
            listView = pullListView.getRefreshableView();
            listView.setBackgroundColor(ResUtils.getColor(mAct, "bd_wallet_white"));
            listView.setAlwaysDrawnWithCacheEnabled(true);
            listView.setCacheColorHint(ResUtils.getColor(mAct, "bd_wallet_white"));
            listView.setDivider(new ColorDrawable(ResUtils.getColor(mAct, "wallet_base_window_bg")));
            listView.setDividerHeight(DisplayUtils.dip2px(mAct, 1.0F));
            listView.setFadingEdgeLength(0);
            listView.setFooterDividersEnabled(false);
            listView.setHeaderDividersEnabled(false);
            initHomeActionBar(rootView, "bd_wallet_tab_bill");
            emptyView = rootView.findViewById(ResUtils.id(mAct, "bd_wallet_empty_list"));
            // The single empty-state button acts by emptyType: 2 retries with a wait dialog, 1
            // logs in and then reloads, and any other value closes the hosting activity.
            emptyView.findViewById(ResUtils.id(mAct, "bd_wallet_do")).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            if(emptyType == 2) {
                                loadRecords(true);
                            } else if(emptyType == 1) {
                                loginAndReload(true);
                            } else {
                                if(mAct != null) {
                                    mAct.finish();
                                }
                            }
                        }
                    });
            bannerLayout = rootView.findViewById(ResUtils.id(mAct,"wallet_pay_pp_top_banner_ll"));
            bannerCloseButton = (ImageButton) rootView.findViewById(ResUtils.id(mAct,"wallet_pay_pp_top_banner_ib"));
            bannerCloseButton.setOnClickListener(this);

            // The banner appears only when the session flag is still set and login data exists;
            // otherwise it is hidden.
            if(SessionManager.isTopBannerShown(mAct) && BaiduWallet.getInstance().getLoginData() != null){
                bannerLayout.setVisibility(View.VISIBLE);
            }else{
                bannerLayout.setVisibility(View.GONE);
            }

            adapter = new RecordAdapter(listView);
            listView.setAdapter(adapter);
        }
        // A cached rootView may still be attached to an earlier container. Android rejects adding
        // a view that already has a parent, so it is detached before being returned.
        View root = getView();
        if (root == null){
            root = rootView;
            ViewGroup parent = (ViewGroup)root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    @Override public void onResume() {
        super.onResume();
        // Redraws rows from records on return, for example after coming back from the detail
        // fragment.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // When this check is enabled and the privacy check reports true, the password check for
        // the records service is started and this fragment closes itself.
        if (BeanConstants.mTransRecordChcek){
            PrivacyProtectionCheck instance =PrivacyProtectionCheck.getInstance();
            boolean checked = instance.isChecked(mAct);
            if (checked){
                instance.checkPwdActivity(mAct,PrivacyProtectionCheck.SERVICE_RECORDS);
                finish();
            }
        }

    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PassUtil.onCreate();
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down resets to page 0, so handleResponse clears the old rows before adding
                // the fresh ones.
                pageIndex = 0;
                LogUtil.d("onActivityCreated. onRefresh. curr page = " + pageIndex);
                loadRecords(false);
            }

            // Pull-up leaves pageIndex unchanged, so the request asks for the page after the last
            // one loaded.
            @Override public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtil.d("onActivityCreated. onRefresh. curr page = " + pageIndex);
                loadRecords(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the adapter's count are rows the adapter did not supply,
                // and tapping them does nothing.
                if(position < adapter.getCount()) {
                    if(getActivity() == null) {
                        return;
                    }
                    TransDetailFragment fragment = new TransDetailFragment();
                    fragment.setActivity(mAct);
                    Bundle args = new Bundle();
                    args.putString("extra_response_token",
                            bfbToken);
                    args.putSerializable("extra_trans_record",
                            adapter.getRecord(position));
                    // Request code 1 is the value that onReceiveResult checks for before
                    // reloading.
                    startFragmentForResult(fragment, "fragment_tag_trans_detail",
                            1, args);
                }
            }
        });
        // First setup: create the list, then load if logged in or show the login prompt without
        // sending a request.
        if(!isLoading) {
            records = new ArrayList();
            if(BaiduWallet.getInstance().isLogin()) {
                loadRecords(true);
            } else {
                this.emptyType = 1;
                showEmptyState(null);
            }
        }
    }

    @Override
    public void onReceiveResult(int requestCode, Bundle resultData) {
        if(resultData == null) {
            return;
        }
        // Bundle.getInt returns 0 when the key is missing, so a result bundle without "result
        // code" counts as success for request 1 and triggers a reload.
        int resultCode = resultData.getInt("result code");
        if(requestCode == 1 && resultCode == 0) {
            pageIndex = 0;
            loadRecords(true);
        } else {
            // 其他特殊情况下交给基类处理
            super.onReceiveResult(requestCode, resultData);
        }
    }

    /**
     * Does nothing once the fragment is detached. It sends the page number as a string, and the
     * bean is registered under the tag "MyTransRecordsFragment", which onDestroy uses to remove
     * it.
     */
    @SuppressLint("HandlerLeak") private void loadRecords(boolean showDialog) {
        if(getActivity() == null) {
            return;
        }
        LogUtil.d("BDWalletContentFragement. queryRecords. curr page = " + pageIndex);
        if(showDialog) {
            GlobalUtils.safeShowDialog(mAct, BaseActivity.DIALOG_WAIT_S1, "");
        }
        isLoading = true;
        TransRecordsBean bean = (TransRecordsBean) PersonalBeanFactory.getInstance().getBean(mAct, PersonalBeanFactory.BEAN_ID_TRANS_RECORDS, "MyTransRecordsFragment");
        bean.setPageIndex(String.valueOf(pageIndex));
        bean.setResponseCallback(this);
        bean.execBean();
    }

    private void loginAndReload(boolean showDialog) {
        if(getActivity() == null) {
            return;
        }
        // On success the returned credential is saved before the reload, so the request runs as
        // the new user. On failure the user only gets a toast, and the login prompt stays.
        BaiduWallet.getInstance().login(new ILoginBackListener() {
            @Override public void onSuccess(int loginType, String bdussOrToken) {
                AccountManager.getInstance(getActivity()).saveBdussOrToken(loginType, bdussOrToken);
                loadRecords(true);
            }

            @Override public void onFail(int resultCode, String msg) {
                LogUtil.d("onFail. 交易记录。 登陆失败了。。。");
                if(getActivity() != null) {

                    GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "wallet_base_login_fail"));
                }
            }
        });
    }

    /**
     * Runs for any response. The dialog is dismissed, both refresh indicators are ended and the
     * last-updated label is stamped with the current month, day and time, whether or not rows came
     * back.
     */
    @Override public void handleResponse(int beanId, Object resObj, String resStr) {
        GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S1);
        Date d = Calendar.getInstance().getTime();
        pullListView.setLastUpdatedLabel(String.format(ResUtils.getString(mAct, "bd_wallet_refresh_time"),
                timeFormat.format(d)));
        pullListView.onPullUpRefreshComplete();
        pullListView.onPullDownRefreshComplete();
        TransRecordsResponse response = (TransRecordsResponse) resObj;
        // A response resets emptyType to 0, so an empty first page shows the no-record text with a
        // Back button.
        emptyType = 0;
        bfbToken = AccountManager.getInstance(mAct).getBfbToken();
        if(response != null && response.trans_info != null && response.trans_info.length > 0) {
            // The clear happens before pageIndex advances, so only the first page replaces the
            // list.
            if(pageIndex == 0) {
                records.clear();
            }
            pageIndex++;
            records.addAll(Arrays.asList(response.trans_info));
            LogUtil.d("queryRecords. handleMessage. list size = " + records.size());
            adapter.notifyDataSetChanged();
            // More pages are expected while the loaded count is below total_count. For example,
            // with total_count 25 and 10 rows per page: after one page 10 < 25 is true, and after
            // the third 25 < 25 is false, which stops auto-loading.
            boolean loadunfinished = records.size() < response.total_count;
            pullListView.setHasMoreData(loadunfinished);
            hideEmptyState();
        } else {
            LogUtil.d("queryRecords. handleMessage. 没有交易记录");
            // An empty later page leaves the loaded list as it is. Only an empty first page shows
            // the no-record state and hides the banner.
            if(pageIndex == 0) {
                showEmptyState(null);
                //隐藏横幅
                SessionManager.setTopBannerShown(mAct,false);
                bannerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The base class handles the failure first; the branches below then decide what this list
     * shows.
     */
    @Override public void handleFailure(int beanId, int errNo, String desc) {
        GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S1);
        super.handleFailure(beanId, errNo, desc);
        int errnoEight = 5003;
        // Code 5003 is shown as the not-logged-in state with paging reset. If the SDK still
        // reports a login, it is told about the error, the account is logged out, any non-empty
        // desc is toasted and the fragment closes.
        if(errNo == errnoEight) {
            this.emptyType = 1;
            pageIndex = 0;
            showEmptyState(null);
            if(BaiduWallet.getInstance().isLogin()) {
                BaiduWallet.getInstance().handlerWalletError(errnoEight);
                AccountManager.getInstance(mAct.getApplicationContext()).logout();
                if (!TextUtils.isEmpty(desc))
                {
                    GlobalUtils.toast(mAct,desc);
                }
                finish();
            }
        } else if(errNo == 100035 || errNo == 100036) {
            // Codes 100035 and 100036 go to PassUtil normalization with authway 1 or 2
            // respectively. A true result from the base handler reloads the list; otherwise the
            // activity finishes. The listener itself always returns false.
            String errMsg = desc;
            int authwayForMemo = 1;
            if (errNo == 100036) {
                authwayForMemo = 2;
            }

            PassUtil.passNormalized(getActivity(), errMsg, authwayForMemo,
                    new PassUtil.PassNormalize() {
                        @Override
                        public boolean onNormalize(Context context, int type, Map datas) {
                            boolean flag = super.onNormalize(context, type, datas);
                            if (flag) {
                                loadRecords(true);
                            } else {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                            return false;
                        }
                    });
        } else {
            // The pull-down state ends. A failure on the first page shows the reload state. On
            // later pages the loaded rows stay and the footer loading is ended too.
            pullListView.onPullDownRefreshComplete();
            if(pageIndex == 0) {
                // Type 2 turns the empty-view button into a reload that calls loadRecords with a
                // dialog.
                this.emptyType = 2;
                showEmptyState(null);
            } else {
                pullListView.onPullUpRefreshComplete();
            }
        }
    }

    /*
     * 空页面：type=2 加载失败，type=1 未登录，其他 没有记录
     */
    private void showEmptyState(String tips) {
        // emptyView is null before onCreateView, and getActivity is null once detached; in both
        // cases nothing changes. Callers must have created records already, because it is cleared
        // below.
        if(emptyView == null || getActivity() == null) {
            return;
        }
        if(this.emptyType == 2) { // 查询错误
            ((TextView) emptyView.findViewById(ResUtils.id(getActivity(),
                    "bd_wallet_error_tip"))).setText(!TextUtils.isEmpty(tips) ? tips : ResUtils.getString(getActivity(),
                    "bd_wallet_load_error"));
            ((Button) emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_do"))).setText(ResUtils.getString(getActivity(), "bd_wallet_reload"));
        } else if(this.emptyType == 1) {
            ((TextView) emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_error_tip"))).setText(ResUtils.getString(getActivity(), "bd_wallet_not_login"));
            ((Button) emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_do"))).setText(ResUtils.getString(getActivity(), "bd_wallet_login_now"));
        } else {
            ((TextView) emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_error_tip"))).setText(ResUtils.getString(getActivity(), "bd_wallet_no_record"));
            ((Button) emptyView.findViewById(ResUtils.id(getActivity(), "bd_wallet_do"))).setText(ResUtils.getString(getActivity(), "bd_wallet_back"));
        }
        // Showing the empty view also drops all loaded rows and redraws, so stale rows never sit
        // behind the message; a later load starts again from an empty list.
        emptyView.setVisibility(View.VISIBLE);
        records.clear();
        adapter.notifyDataSetChanged();
    }

    private void hideEmptyState() {
        // Only hides the empty view; the rows already in records stay as they are.
        emptyView.setVisibility(View.GONE);
    }
    @Override public boolean onBackPressed() {
        // When there is no home page, the cache is flagged before leaving. This method returns
        // false in every case.
        if(!BeanConstants.mHasHomePage) {
            PayDataCache.getInstance().setmPpHome(true);
        }
        return false;
    }
    @Override public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override public void onDestroy() {
        // Undoes the registration made in onCreateView and removes the beans created under this
        // fragment's tag in loadRecords.
        WalletPlugin.setCurrentActivityCallback(null);
        BeanManager.getInstance().removeAllBeans("MyTransRecordsFragment");
        super.onDestroy();
    }

    /**
     * Reads the fragment's records field on each call instead of holding its own copy, so
     * notifyDataSetChanged is enough to show changes to the list.
     */
    private class RecordAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        private RecordAdapter(ListView listView) {
            inflater = LayoutInflater.from(mAct);
        }

        @Override public int getCount() {
            // records is still null before onActivityCreated, and the list then reports zero rows.
            return records != null ? records.size() : 0;
        }

        public TransRecord getRecord(int position) {
            // The cast holds because records only ever receives TransRecord arrays from
            // handleResponse.
            return (TransRecord) records.get(position);
        }

        @Override public Object getItem(int position) {
            return getRecord(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each recycled row is inflated once, and its child views are cached in a ViewHolder
            // stored as the view's tag, so rebinding skips the findViewById lookups.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(ResUtils.layout(mAct, "wallet_personal_trans_item"), null);
                holder.icon = (NetImageView) convertView.findViewById(ResUtils.id(mAct, "bd_wallet_sp_icon"));
                holder.goodsName = (TextView) convertView.findViewById(ResUtils.id(mAct, "bd_wallet_goods_name"));
                holder.transTime = (TextView) convertView.findViewById(ResUtils.id(mAct,
                        "bd_wallet_trans_time"));
                holder.amount = (TextView) convertView.findViewById(ResUtils.id(mAct,
                        "bd_wallet_trans_amount"));
                holder.status = (TextView) convertView.findViewById(ResUtils.id(mAct,
                        "bd_wallet_trans_status"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final TransRecord record = getRecord(position);
            // The amount text comes from the "bd_wallet_yuan" format string filled with
            // goods_amount.
            holder.amount.setText(String.format(ResUtils.getString(mAct, "bd_wallet_yuan"),
                    record.goods_amount));
            int status_color = ResUtils.getColor(mAct, "bd_wallet_text_gray");
            // Rows with state 1 or 9 are colored blue; every other state stays gray.
            if(record.state == 1 || record.state == 9) {
                status_color = ResUtils.getColor(mAct, "wallet_base_text_blue");
            }
            // The icon URL is set again on every bind because a recycled view may still show the
            // previous row's image.
            holder.icon.setImageUrl(record.sp_url);
            holder.icon.setVisibility(View.VISIBLE);
            holder.status.setTextColor(status_color);
            holder.status.setText(record.state_name);
            holder.transTime.setText(record.mCreateTime);
            holder.goodsName.setText(record.goods_name);
            return convertView;
        }
    }

    /**
     * Child views of one row, filled on inflation and reused while the row view is recycled.
     */
    private class ViewHolder {
        private NetImageView icon;
        private TextView goodsName;
        private TextView transTime;
        private TextView amount;
        private TextView status;
    }

    @Override
    public void onClick(View v) {
        // Closing the banner clears the session flag, so it stays hidden on later view creation
        // until onCreate sets the flag again.
        if (v == bannerCloseButton){
            SessionManager.setTopBannerShown(mAct,false);
            bannerLayout.setVisibility(View.GONE);
        }
    }
}
