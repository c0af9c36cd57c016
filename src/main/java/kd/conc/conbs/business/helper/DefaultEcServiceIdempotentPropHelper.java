/*
 * Builds an idempotency key from the class name, a colon and the SHA-256 digest of
 * String.valueOf(param) as 64 lowercase hex digits, so equal request text always gives an equal
 * key.
 */
package kd.conc.conbs.business.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * EC服务幂等属性：服务类名 + 请求参数内容摘要
 */
public class DefaultEcServiceIdempotentPropHelper {

    public static IdempotentProperties generate(String className, Object param) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(String.valueOf(param).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(className).append(':');
            for (byte b : digest) {
                // %02x keeps the leading zero and prints negative bytes in two's complement, e.g.
                // 0x0a gives "0a" and -1 gives "ff", so each byte adds exactly two characters.
                key.append(String.format("%02x", b));
            }
            return new IdempotentProperties(key.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
