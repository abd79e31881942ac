/*
 * Part of the stand-in server (not the real service): the balance paths.
 */
package stubs.server;

/** Answers of the balance area. */
final class BalancePaths {
    private BalancePaths() {
    }

    static void register(final WalletServer s) {
    }
}
