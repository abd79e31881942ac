/*
 * Part of the stand-in server (not the real service): the plugin paths.
 */
package stubs.server;

/** Answers of the plugin area. */
final class PluginPaths {
    private PluginPaths() {
    }

    static void register(final WalletServer s) {
    }
}
