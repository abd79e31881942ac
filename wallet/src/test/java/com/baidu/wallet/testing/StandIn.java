package com.baidu.wallet.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import stubs.server.WalletServer;

/**
 * Test rule: starts the stand-in server on a free port, points every DebugConfig host at it
 * (system property wallet.host) and stops it after the test.
 * <pre>
 * &#64;Rule public StandIn standIn = new StandIn();
 * ... standIn.server.on("/path", handler); ... StandIn.idleUntil(() -&gt; done, 5000);
 * </pre>
 */
public class StandIn extends ExternalResource {

    /** The running stand-in server (null outside a test). */
    public WalletServer server;

    @Override
    protected void before() throws Throwable {
        server = WalletServer.start(0);
        System.setProperty("wallet.host", server.url());
    }

    @Override
    protected void after() {
        System.clearProperty("wallet.host");
        server.stop();
        server = null;
    }

    /** Base URL of the server, e.g. http://127.0.0.1:PORT. */
    public String url() {
        return server.url();
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(e);
                }
            }
        }
    }
}
