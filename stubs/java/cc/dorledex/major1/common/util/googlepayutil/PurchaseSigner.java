// Stand-in for Google Play billing: how the stand-in store signs a purchase, and how the server
// replacement checks it.
package cc.dorledex.major1.common.util.googlepayutil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The signature of a purchase is the Base64 HMAC-SHA256 of its original JSON under the stand-in
 * store's secret. Only GooglePayHelper signs (for a purchase a test has allowed); anyone may
 * verify. Plain Java, so the server replacement can use it outside Android too.
 */
public final class PurchaseSigner {

    private static final String ALGORITHM = "HmacSHA256";
    private static final byte[] STORE_SECRET =
            "stand-in play store purchase signing".getBytes(StandardCharsets.UTF_8);

    static String sign(String originalJson) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(STORE_SECRET, ALGORITHM));
            return Base64.getEncoder().encodeToString(
                    mac.doFinal(originalJson.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verify(String originalJson, String signature) {
        if (originalJson == null || signature == null) {
            return false;
        }
        return MessageDigest.isEqual(sign(originalJson).getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8));
    }
}
