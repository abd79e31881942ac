package com.baidu.wallet.core.plugins.pluginproxy;

/**
 * The second proxy activity, declared in the manifest with the hosted component's own theme. It
 * is chosen by "key_activity_theme" 1 (screens started without animation).
 */
public class WalletProxyActivity2 extends BaseWalletProxyActivity {
}
