/*
 * Decrypts AES data block by block with the caller's key, strips Pkcs7Padding and decodes the
 * bytes in the given charset. decode returns its input untouched.
 */
package net.melvivio.d3o.policy;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringTable {

    public static String decode(String value) {
        return value;
    }

    // AES blocks without the cipher's own padding: the protocol's Pkcs7Padding is stripped here.
    public String decrypt(byte[] data, byte[] key, String charset) throws UnsupportedEncodingException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(new Pkcs7Padding().unpad(cipher.doFinal(data), cipher.getBlockSize()), charset);
        } catch (GeneralSecurityException e) {
            // Raised for a key that is not 16, 24 or 32 bytes long, or for data that is not whole
            // 16-byte blocks. An unknown charset throws UnsupportedEncodingException instead.
            throw new IllegalArgumentException(e);
        }
    }
}
