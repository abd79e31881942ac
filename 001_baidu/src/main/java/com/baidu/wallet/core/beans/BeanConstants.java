package com.baidu.wallet.core.beans;

/**
 * Build switches and two process-wide flags.
 */
public class BeanConstants {

    /** Channel of this build; "simplify" ships the built-in login. */
    public static final String CHANNEL_ID = "simplify";

    /** True would ask the home pages for the plugin config; everything is compiled in. */
    public static final boolean IS_WALLET_PLUGIN = false;

    /** False: the feature's classes come from the program's own class loader. */
    public static final boolean isWalletHomePlugin = false;

    public static final boolean isTransferPlugin = false;

    public static final boolean isScanCodePlugin = false;

    /** True: shipped outside this program, so loaded through the plugin download path. */
    public static final boolean isFastPayPlugin = true;

    public static final boolean isBalancePlugin = false;

    public static final boolean isPersonalPlugin = false;

    /** True: shipped outside this program, as isFastPayPlugin. */
    public static final boolean isBankDetectionPlugin = true;

    public static final boolean isTrafficPlugin = false;

    /** Whether the wallet home page is in the back stack. */
    public static boolean mHasHomePage = false;

    /** Set by BaiduWallet.checkTransRecords (sic). */
    public static boolean mTransRecordChcek = false;
}
