/*
 * Keeps a short list of recent records in shared preferences as one comma-joined string, newest
 * first. The first 13 characters of a record act as its key. saveRecord prepends a record and
 * drops older entries with the same key, getHistory splits the string back into a list, and
 * clearHistory empties it.
 */
package com.baidu.traffic.history;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.wallet.core.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class TrafficHistory {

    public static void saveRecord(final Context context, final String record) {
        // Records shorter than 13 characters are ignored, because the key needs 13 characters.
        if (TextUtils.isEmpty(record) || record.length() < 13) {
            return;
        }

        final String history = (String) SharedPreferencesUtils.getParam(context, "com.baidu.wallet.preferences_name", "traffic_history", "");
        if (TextUtils.isEmpty(history)) {
            SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name", "traffic_history", record);
        } else {
            final StringBuilder builder = new StringBuilder();
            builder.append(record);

            final String[] records = history.split(",");
            final int count = records.length;
            // with more than four stored entries the last one is dropped, unless another entry was already skipped
            int dropLast;
            if(count > 4){
                dropLast = 1;
            }else{
                dropLast = 0;
            }

            // Stored entries that share the new key, or are shorter than 13 characters, are
            // skipped. For example, stored A,B,C,D,E with five distinct keys and a new F give
            // F,A,B,C,D. If F shares C's key, the result is F,A,B,D,E. A list kept by this method
            // therefore never holds more than five entries.
            for (int i = 0; i < count; i++) {
                if (records[i] != null && records[i].length() >= 13 && !(record.substring(0, 13)).equals(records[i].substring(0, 13))) {
                    if (i < count - 1 || i == count - 1 && dropLast == 0) {
                        builder.append(",");
                        builder.append(records[i]);
                    }
                } else {
                    dropLast = 0;
                }
            }

            SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name", "traffic_history", builder.toString());
        }
    }

    /**
     * Returns null rather than an empty list when nothing is stored, which includes the state
     * after clearHistory.
     */
    public static ArrayList getHistory(final Context context) {
        final String history = (String) SharedPreferencesUtils.getParam(context, "com.baidu.wallet.preferences_name", "traffic_history", "");
        if (!TextUtils.isEmpty(history)) {
            final String[] records = history.split(",");
            if (records != null) {
                return new ArrayList(Arrays.asList(records));
            }
        }

        return null;
    }

    public static void clearHistory(final Context context) {
        SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name", "traffic_history", "");
    }
}
