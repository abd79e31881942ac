/*
 * Keeps one process-wide instance that reads the phone's contact numbers when first needed, keeps
 * those that pass the mobile check in formatted form, and caches the list until reset. Each load
 * method runs its look-up on a new thread, then posts the result to the main thread. There the
 * result goes to whichever listener is set at that moment, so a listener removed in between gets
 * nothing. getPayphoneInfo does the same look-up synchronously on the caller's thread, and may
 * query the contacts provider there if nothing is cached yet.
 */
package com.baidu.wallet.core.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's mobile contacts once (on a worker thread) and answers look-ups on them.
 * The listener is called on the main thread.
 */
public class PhoneContactsMananger {

    private static final String TAG = "PhoneContactsMananger";
    /**
     * Created lazily under the class lock; the instance keeps the context from the first
     * getInstance call.
     */
    private static PhoneContactsMananger instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LoadAddressInfoListener listener;
    private ArrayList<ContractInfo> contacts;

    /** Told of the results of the look-ups. */
    public interface LoadAddressInfoListener {
        void onLoadFastPayPhoneInfo(String mobile, ContractInfo contract);

        void onFixPhoneList(String mobile, List<ContractInfo> fixList);

        void onLoadContractsComplited(ArrayList<ContractInfo> contracts);
    }

    private PhoneContactsMananger(Context context) {
        // The application context is preferred, so the singleton does not keep an activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PhoneContactsMananger getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneContactsMananger(context);
        }
        return instance;
    }

    public void setLoadAddressInfoListener(LoadAddressInfoListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    /** Forgets the loaded contacts. */
    public synchronized void reset() {
        // The next look-up queries the provider again; a list object already obtained is not
        // changed.
        contacts = null;
    }

    /** Loads all mobile contacts → onLoadContractsComplited. */
    public void loadPhoneContacts() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The listener receives a copy, so changing it leaves the cache untouched.
                final ArrayList<ContractInfo> all = new ArrayList<ContractInfo>(contacts());
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadContractsComplited(all);
                        }
                    }
                });
            }
        });
    }

    /** Contacts whose number differs from mobile in exactly maxDiff digits → onFixPhoneList. */
    public void loadFixPhoneList(final String mobile, final int maxDiff) {
        // Both numbers are compared in formatted form, character by character, and only when their
        // lengths are equal. Example: "138 0013 8000" against "138 0013 8001" differ only at index
        // 12, so diff is 1, and with maxDiff 1 the suggestion carries errordigit 12. For any other
        // diff the index is -1, and maxDiff 0 yields exact matches.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<ContractInfo> fixList = new ArrayList<ContractInfo>();
                String target = StringUtils.formatPhoneNumber(mobile);
                for (ContractInfo contract : contacts()) {
                    String number = contract.getMobile();
                    // A null formatted target skips every contact, so the listener gets an empty
                    // list.
                    if (target == null || number.length() != target.length()) {
                        continue;
                    }
                    int diff = 0;
                    int index = -1;
                    for (int i = 0; i < number.length(); i++) {
                        if (number.charAt(i) != target.charAt(i)) {
                            diff++;
                            index = i;
                        }
                    }
                    if (diff == maxDiff) {
                        fixList.add(new ContractInfo(number, contract.getName(), diff == 1 ? index : -1));
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFixPhoneList(mobile, fixList);
                        }
                    }
                });
            }
        });
    }

    /** The contact of that number (or null) → onLoadFastPayPhoneInfo. */
    public void loadPayphoneInfo(final String mobile) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final ContractInfo contract = find(mobile);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadFastPayPhoneInfo(mobile, contract);
                        }
                    }
                });
            }
        });
    }

    /** The contact name of that number, or null. */
    public String getPayphoneInfo(String mobile) {
        ContractInfo contract = find(mobile);
        return contract == null ? null : contract.getName();
    }

    /**
     * Scans linearly for the first contact whose number equals the formatted input. Input that
     * formats to null or empty returns null without querying the provider.
     */
    private ContractInfo find(String mobile) {
        String target = StringUtils.formatPhoneNumber(mobile);
        if (TextUtils.isEmpty(target)) {
            return null;
        }
        for (ContractInfo contract : contacts()) {
            if (target.equals(contract.getMobile())) {
                return contract;
            }
        }
        return null;
    }

    /**
     * Holds the instance lock while querying, so concurrent first calls query only once and later
     * calls wait for the ready list. Numbers go through StringUtils.trimAll, lose their dashes and
     * a leading "+86", and are then checked and stored formatted. Any exception is logged, and
     * whatever was collected up to that point, possibly nothing, stays cached until reset.
     */
    private synchronized List<ContractInfo> contacts() {
        if (contacts == null) {
            contacts = new ArrayList<ContractInfo>();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    // String.valueOf turns a null number into the text "null", so a missing number
                    // does not throw a NullPointerException here.
                    String number = StringUtils.trimAll(String.valueOf(cursor.getString(1))).replace("-", "");
                    if (number.startsWith("+86")) {
                        number = number.substring(3);
                    }
                    if (StringUtils.isPhoneNumber(number)) {
                        contacts.add(new ContractInfo(StringUtils.formatPhoneNumber(number), cursor.getString(0)));
                    }
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "contacts: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return contacts;
    }

    private void runInBackground(Runnable task) {
        // Every request starts its own thread; they are serialized only by the lock in contacts().
        new Thread(task, TAG).start();
    }

    private void post(Runnable task) {
        mainHandler.post(task);
    }
}
