package com.baidu.wallet.api;

/**
 * A login listener that also opens the host's own QR scanner and feedback pages for the wallet
 * home page.
 */
public interface IWalletHomeListener extends IWalletListener {
    void handleWalletRequestForParseO2OBarcode();

    void handleWalletRequestForFeedBack();
}
