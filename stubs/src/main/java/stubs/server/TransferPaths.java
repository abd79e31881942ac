/*
 * Part of the stand-in server (not the real service): the transfer paths.
 */
package stubs.server;

/** Answers of the transfer area. */
final class TransferPaths {
    private TransferPaths() {
    }

    static void register(final WalletServer s) {
    }
}
