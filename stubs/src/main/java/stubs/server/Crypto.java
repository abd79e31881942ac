/*
 * Part of the stand-in server and the stand-in security library (not the real ones): the one
 * fixed-key cipher with which the SafePay stand-in protects values (encryptProxy) and with which
 * this server reads them back.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES with a fixed local key, Base64 text on the wire. */
public final class Crypto {
    private static final byte[] KEY = "stand-in-key-016".getBytes(StandardCharsets.US_ASCII);

    private Crypto() {
    }

    public static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of an encrypted value; a value that is not ours comes back unchanged. */
    public static String decrypt(String enc) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(enc)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return enc;
        }
    }
}
