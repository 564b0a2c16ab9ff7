// Stand-in (not WeChat's code): the WeChat account signed in on this phone, shared by the WeChat SDK
// stand-in, which hands out its sign-in codes, and StubServer's WeChat OAuth, which exchanges them.
// A code is "appId.user.nonce.signature", signed with HMAC-SHA256.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class WeChatAccount {
    private static final String USER = UUID.randomUUID().toString().replace("-", "");
    private static final byte[] KEY = "wechat stand-in auth codes".getBytes(StandardCharsets.UTF_8);

    public static String authCode(String appId) {
        String body = appId + "." + USER + "." + UUID.randomUUID().toString().replace("-", "");
        return body + "." + sign(body);
    }

    /** The user that a code was issued to for appId, or null for a code that was not issued here. */
    public static String userOf(String code, String appId) {
        int cut = code == null ? -1 : code.lastIndexOf('.');
        if (cut < 0) {
            return null;
        }
        String body = code.substring(0, cut);
        String[] parts = body.split("\\.");
        boolean signed = MessageDigest.isEqual(sign(body).getBytes(StandardCharsets.UTF_8),
                code.substring(cut + 1).getBytes(StandardCharsets.UTF_8));
        return signed && parts.length == 3 && parts[0].equals(appId) ? parts[1] : null;
    }

    private static String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
