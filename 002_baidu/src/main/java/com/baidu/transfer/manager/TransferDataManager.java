package com.baidu.transfer.manager;

import com.baidu.transfer.datamodel.TransferBankCardConfigResponse;

/**
 * In-memory hand-over between the bank card transfer form, the bank picker and the bank card
 * config answer.
 */
public final class TransferDataManager {
    private static TransferDataManager sInstance;

    private TransferBankCardConfigResponse mBankCardConfig;
    private boolean mBankSelected;
    private String mSelectedBankName;
    private String mSelectedBankCode;

    private TransferDataManager() {
    }

    public static synchronized TransferDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new TransferDataManager();
        }
        return sInstance;
    }

    public TransferBankCardConfigResponse getBankCardConfig() {
        return mBankCardConfig;
    }

    public void setBankCardConfig(TransferBankCardConfigResponse config) {
        mBankCardConfig = config;
    }

    /** Records the bank picked in the bank picker; read once by the form. */
    public void setSelectedBank(String name, String code) {
        mSelectedBankName = name;
        mSelectedBankCode = code;
        mBankSelected = true;
    }

    public boolean isBankSelected() {
        return mBankSelected;
    }

    public void clearBankSelected() {
        mBankSelected = false;
    }

    public String getSelectedBankName() {
        return mSelectedBankName;
    }

    public String getSelectedBankCode() {
        return mSelectedBankCode;
    }
}
