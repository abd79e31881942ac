/*
 * Persists statistics settings and device header values in one private SharedPreferences file, one
 * key per value. Every setter builds its own editor and commits at once, and every getter reads
 * back with a fixed default: 1 for the send interval, false for the two switches and 0 for the
 * last send time. ABTestUtil stores the experiment number here through setExperimentID.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the statistics settings and the device header fields in SharedPreferences, so they
 * survive restarts. String getters return null when unset.
 */
class BasicStoreTools {

    private static final String PREFS = "wallet_stastics_prefs";
    /**
     * Created eagerly at class load, so getInstance needs no locking and returns the same object
     * on every call.
     */
    private static BasicStoreTools instance = new BasicStoreTools();

    private BasicStoreTools() {
    }

    static BasicStoreTools getInstance() {
        return instance;
    }

    /**
     * Looked up on every call; the Context only serves to reach the named preferences, so any
     * context of the app leads to the same file.
     */
    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void put(Context context, String key, String value) {
        // commit writes synchronously on the calling thread and its success flag is dropped;
        // passing null as the value removes the key, so a later get returns null.
        prefs(context).edit().putString(key, value).commit();
    }

    private String get(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    void setAppUa(Context context, String ua) {
        put(context, "app_ua", ua);
    }

    String getAppUa(Context context) {
        return get(context, "app_ua");
    }

    void setAppDeviceMac(Context context, String mac) {
        put(context, "device_mac", mac);
    }

    String getAppDeviceMac(Context context) {
        return get(context, "device_mac");
    }

    void setCUID(Context context, String cuid) {
        put(context, "cuid", cuid);
    }

    String getCUID(Context context) {
        return get(context, "cuid");
    }

    void setOperator(Context context, String operator) {
        put(context, "operator", operator);
    }

    String getOperator(Context context) {
        return get(context, "operator");
    }

    void setLinkedWay(Context context, String linkedWay) {
        put(context, "linked_way", linkedWay);
    }

    String getLinkedWay(Context context) {
        return get(context, "linked_way");
    }

    /** Send interval in units of 30 s; 1 when unset. */
    void setSendStrategyTime(Context context, int interval) {
        prefs(context).edit().putInt("send_strategy_time", interval).commit();
    }

    int getSendStrategyTime(Context context) {
        // Unset gives 1; a stored 4 means 4 × 30 s = 120 s between sends.
        return prefs(context).getInt("send_strategy_time", 1);
    }

    void setOnlyWifi(Context context, boolean onlyWifi) {
        prefs(context).edit().putBoolean("only_wifi", onlyWifi).commit();
    }

    boolean getOnlyWifi(Context context) {
        return prefs(context).getBoolean("only_wifi", false);
    }

    void setExceptionTurn(Context context, boolean on) {
        prefs(context).edit().putBoolean("exception_turn", on).commit();
    }

    boolean getExceptionTurn(Context context) {
        return prefs(context).getBoolean("exception_turn", false);
    }

    void setLastSendTime(Context context, long time) {
        prefs(context).edit().putLong("last_send_time", time).commit();
    }

    long getLastSendTime(Context context) {
        // 0 when no send time was ever stored.
        return prefs(context).getLong("last_send_time", 0);
    }

    /** The last payload sent; null when none. */
    void setLastData(Context context, String data) {
        // Goes through put, so null here deletes the stored payload instead of saving an empty
        // one.
        put(context, "last_data", data);
    }

    String getLastData(Context context) {
        return get(context, "last_data");
    }

    void setOrderID(Context context, String id) {
        put(context, "order_id", id);
    }

    String getOrderID(Context context) {
        return get(context, "order_id");
    }

    void setInternalID(Context context, String id) {
        put(context, "internal_id", id);
    }

    String getInternalID(Context context) {
        return get(context, "internal_id");
    }

    void setExperimentID(Context context, String id) {
        // ABTestUtil writes it when the A/B answer carries a non-null exp_no, so a failed or
        // partial answer keeps the earlier number.
        put(context, "experiment_id", id);
    }

    String getExperimentID(Context context) {
        return get(context, "experiment_id");
    }
}
