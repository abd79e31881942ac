/*
 * Part of the stand-in server (not the real service): the traffic paths.
 */
package stubs.server;

/** Answers of the traffic area. */
final class TrafficPaths {
    private TrafficPaths() {
    }

    static void register(final WalletServer s) {
    }
}
