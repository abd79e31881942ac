/*
 * Part of the stand-in server (not the real service): the pay paths.
 */
package stubs.server;

/** Answers of the pay area. */
final class PayPaths {
    private PayPaths() {
    }

    static void register(final WalletServer s) {
    }
}
