/*
 * Gathers device facts for requests and plugin queries: a permission check, a user-agent token, a
 * device id, the connection kind, the Wi-Fi MAC, memory sizes, the primary CPU ABI and a picked
 * contact's name and numbers. Each method reads system services or content providers directly and
 * keeps no state. The exception is getCUID, which writes a random seed to the preferences file
 * when the platform gives no ANDROID_ID. Most failures yield null, "none" or 0.
 */
package com.baidu.wallet.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Device facts: permissions, user agent, device id, network kind, memory, CPU and contacts.
 */
public class PhoneUtils {

    private static final String TAG = "PhoneUtils";
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Holds the fallback seed under "wallet_cuid_seed"; renaming the file or the key gives devices
     * without ANDROID_ID a new id.
     */
    private static final String PREFS = "com.baidu.wallet.preferences_name";

    /** The CPU facts the plugin query sends. */
    public static class CPUInfo {
        private final String cpuPath;

        CPUInfo(String cpuPath) {
            this.cpuPath = cpuPath;
        }

        /** The primary ABI, e.g. "arm64-v8a". */
        public String getCpuPath() {
            return cpuPath;
        }
    }

    /** True when the permission is granted; logs when it is missing. */
    public static boolean checkPermission(Context context, String permission) {
        // Also passes when, during an IPC call, the calling process rather than this app holds the
        // permission.
        boolean granted = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            LogUtil.d(TAG, "permission missing: " + permission);
        }
        return granted;
    }

    /** One token naming the wallet SDK, its version, the Android release and the model. */
    public static String getUA(Context context) {
        // Spaces in the model are replaced so the value stays one token; release "10" and model
        // "Pixel 4" give "BaiduWallet-1.0.0-Android-10-Pixel_4".
        return "BaiduWallet-" + SDK_VERSION + "-Android-" + Build.VERSION.RELEASE
                + "-" + String.valueOf(Build.MODEL).replace(' ', '_');
    }

    /** A stable device id: the MD5 of ANDROID_ID, or a stored random id. */
    public static String getCUID(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // no id
        }
        // An empty or unreadable ANDROID_ID falls back to a random UUID that is saved once, so the
        // id stays the same across launches until the app data is cleared.
        if (TextUtils.isEmpty(androidId)) {
            androidId = (String) SharedPreferencesUtils.getParam(context, PREFS, "wallet_cuid_seed", "");
            if (TextUtils.isEmpty(androidId)) {
                androidId = UUID.randomUUID().toString();
                SharedPreferencesUtils.setParam(context, PREFS, "wallet_cuid_seed", androidId);
            }
        }
        // Only the hash is returned, never the raw ANDROID_ID or seed, and the same input always
        // gives the same id.
        return Md5Utils.toMD5(androidId).toUpperCase();
    }

    /** "wifi", "mobile" or "none". */
    public static String getLinkedWay(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /** The Wi-Fi MAC address, null when unknown. */
    public static String getWifiMacAddress(Context context) {
        // Any exception from the Wi-Fi service turns into null.
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** Available memory in bytes. */
    public static long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /** Total memory in bytes; 0 before API 16, whose MemoryInfo has no total. */
    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem exists only from API 16, so older devices report 0, which is not a real size.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mi.totalMem : 0;
    }

    /** The CPU facts of this device. */
    public static CPUInfo getSystemCPUInfo() {
        String[] abis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Build.SUPPORTED_ABIS : null;
        // From API 21, SUPPORTED_ABIS lists ABIs in order of preference and its first entry is
        // used; older releases, or an empty list, fall back to CPU_ABI.
        return new CPUInfo(abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI);
    }

    /**
     * The picked contact: entry 0 is its display name, then its phone numbers; null when
     * unreadable.
     */
    public static ArrayList<String> getPhoneContacts(Uri contactUri, Context ctx) {
        if (contactUri == null) {
            return null;
        }
        Cursor cursor = null;
        Cursor phones = null;
        try {
            cursor = ctx.getContentResolver().query(contactUri, null, null, null, null);
            // An empty cursor, such as one for a deleted contact, gives null just as an unreadable
            // one does.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ArrayList<String> result = new ArrayList<String>();
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            // Entry 0 is kept even without a name column, so callers can rely on the name slot
            // coming before the numbers.
            result.add(nameIndex < 0 ? "" : String.valueOf(cursor.getString(nameIndex)));
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Numbers live in a separate table keyed by the contact's _ID; a contact with no
            // numbers yields a one-entry list.
            phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
            while (phones != null && phones.moveToNext()) {
                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (!TextUtils.isEmpty(number)) {
                    result.add(number);
                }
            }
            return result;
        } catch (Exception e) {
            LogUtil.d(TAG, "getPhoneContacts: " + e);
            return null;
        } finally {
            // Both cursors are closed here on every path, including the early null return.
            if (cursor != null) {
                cursor.close();
            }
            if (phones != null) {
                phones.close();
            }
        }
    }
}
