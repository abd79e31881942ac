package com.baidu.wallet.core.plugins.pluginproxy;

/**
 * The proxy activity that hosts a PluginFakeActivity with the wallet's own theme. All behaviour
 * is inherited; the class exists so the manifest can declare it.
 */
public class WalletProxyActivity extends BaseWalletProxyActivity {
}
