/*
 * Part of the stand-in server (not the real service): every area's paths, registered at start.
 */
package stubs.server;

/** Registers the paths of every area of the stand-in server. */
final class Paths {
    private Paths() {
    }

    static void registerAll(WalletServer s) {
        LoginPaths.register(s);
        PluginPaths.register(s);
        PayPaths.register(s);
        HomePaths.register(s);
        BalancePaths.register(s);
        PersonalPaths.register(s);
        ScanCodePaths.register(s);
        TransferPaths.register(s);
        TrafficPaths.register(s);
        NfcPaths.register(s);
        StatPaths.register(s);
    }
}
