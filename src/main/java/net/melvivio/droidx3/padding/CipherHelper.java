/*
 * Decrypts AES data block by block with the caller's key and returns the plain bytes once
 * PaddingStripper has removed the protocol's padding.
 */
package net.melvivio.droidx3.padding;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherHelper
{
	// AES blocks without the cipher's own padding: the protocol's padding is stripped by PaddingStripper.
	public final byte[] decrypt(byte[] data, byte[] key)
	{
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new PaddingStripper().stripPadding(cipher.doFinal(data));
		} catch (GeneralSecurityException e) {
			// A key that is not 16, 24 or 32 bytes, or a partial last block, surfaces here.
			throw new IllegalArgumentException(e);
		}
	}
}
