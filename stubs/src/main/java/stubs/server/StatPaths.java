/*
 * Part of the stand-in server (not the real service): the stat paths.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Answers of the stat area: the statistics upload (/mobile_stat, payload = Base64 of the JSON,
 * sign = md5(payload + salt)) and the A/B test (/mobile_abtest).
 */
final class StatPaths {
    /** The salt AdUtil appends to the payload before hashing. */
    static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

    private StatPaths() {
    }

    static void register(final WalletServer s) {
        // A missing or wrong sign, or a payload that is not Base64, answers HTTP 400: the client
        // then keeps its buffers. A good upload is kept and answered with the envelope.
        s.on("/mobile_stat", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                String payload = r.param("payload");
                String sign = r.param("sign");
                if (payload == null || sign == null || !sign.equalsIgnoreCase(md5(payload + SIGN_SALT))) {
                    return new WalletServer.Raw(400, "text/plain", "bad sign".getBytes(StandardCharsets.UTF_8));
                }
                String json;
                try {
                    json = new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return new WalletServer.Raw(400, "text/plain", "bad payload".getBytes(StandardCharsets.UTF_8));
                }
                synchronized (s.wallet) {
                    s.wallet.statUploads.add(json);
                }
                return WalletServer.map("received", 1);
            }
        });

        s.on("/mobile_abtest", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                synchronized (s.wallet) {
                    return WalletServer.map("exp_no", s.wallet.abExpNo, "auto_fill_phone", s.wallet.abAutoFillPhone);
                }
            }
        });
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
