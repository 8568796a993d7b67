/*
 * Decodes a Base64 ciphertext, decrypts it with the given key under the transformation named in
 * LicenseConfig.CIPHER_PARAM_STRING, and reads the plain bytes as UTF-8 text.
 */
package zaldevan.license.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;

import zaldevan.license.LicenseConfig;

/**
 * 라이센스 데이터 복호화.
 */
public class CipherUtils {

    /**
     * Base64로 인코딩된 암호문을 공개키로 복호화하여 UTF-8 문자열로 반환.
     */
    public static String decript(Key key, String data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(LicenseConfig.CIPHER_PARAM_STRING);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The Base64 decoding happens before doFinal because the cipher works on raw bytes. A
        // malformed Base64 string throws IllegalArgumentException, not GeneralSecurityException.
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
