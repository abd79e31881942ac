/*
 * Part of the stand-in server (not the real service): the core paths.
 */
package stubs.server;

/** Answers of the core area. */
final class CorePaths {
    private CorePaths() {
    }

    static void register(final WalletServer s) {
    }
}
