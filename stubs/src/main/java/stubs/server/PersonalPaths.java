/*
 * Part of the stand-in server (not the real service): the personal paths.
 */
package stubs.server;

/** Answers of the personal area. */
final class PersonalPaths {
    private PersonalPaths() {
    }

    static void register(final WalletServer s) {
    }
}
