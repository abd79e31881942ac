/*
 * Part of the stand-in server (not the real service): the home paths.
 */
package stubs.server;

/** Answers of the home area. */
final class HomePaths {
    private HomePaths() {
    }

    static void register(final WalletServer s) {
    }
}
