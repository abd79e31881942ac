/*
 * Part of the stand-in server (not the real service): the stat paths.
 */
package stubs.server;

/** Answers of the stat area. */
final class StatPaths {
    private StatPaths() {
    }

    static void register(final WalletServer s) {
    }
}
