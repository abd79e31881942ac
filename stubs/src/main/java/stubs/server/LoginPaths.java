/*
 * Part of the stand-in server (not the real service): the login paths.
 */
package stubs.server;

/** Answers of the login area. */
final class LoginPaths {
    private LoginPaths() {
    }

    static void register(final WalletServer s) {
    }
}
