/*
 * Part of the stand-in server (not the real service): the scancode paths.
 */
package stubs.server;

/** Answers of the scancode area. */
final class ScanCodePaths {
    private ScanCodePaths() {
    }

    static void register(final WalletServer s) {
    }
}
