/*
 * Checks the policy side: the licence check's result code, DroidXApkManager failing while it is
 * built, the Pkcs7Padding round trips, and StringTable reversing AES encryption done with the same
 * settings.
 */
package net.melvivio.d3o.policy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.melvivio.droidx3.manager.apk.DroidXApkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void licenceCheckFindsNoLicenceAddress() {
        PolicyChecker checker = new PolicyChecker(context);
        checker.initialize();
        // checkLicense returns true here, while the result code it leaves behind is 2.
        assertTrue(checker.checkLicense());
        assertEquals(2, PolicyChecker.getResultCodeOf(checker));
    }

    // The client checks the policy while it is built, and the network check asks for a hidden service name.
    @Test(expected = NullPointerException.class)
    public void clientInstanceStopsAtTheNetworkCheck() {
        DroidXApkManager.getInstance(context);
    }

    @Test
    public void pkcs7PaddingPadsToTheBlockAndUnpadsBack() {
        Pkcs7Padding padding = new Pkcs7Padding();
        byte[] input = "0123456789".getBytes();
        byte[] padded = padding.pad(input, 16);
        assertEquals(16, padded.length);
        // PKCS#7 fills the last six bytes with the value 6. Only the last byte is checked.
        assertEquals(6, padded[15]);
        assertArrayEquals(input, padding.unpad(padded, 16));
        // A full last block and a 15-byte padding come back whole too
        byte[] whole = "0123456789abcd\0\1".getBytes();
        // A full 16-byte input gains a block of sixteen bytes of 16, making 32.
        assertEquals(32, padding.pad(whole, 16).length);
        assertArrayEquals(whole, padding.unpad(padding.pad(whole, 16), 16));
        byte[] seventeen = "0123456789abcdefg".getBytes();
        // 17 bytes need two blocks, so 15 pad bytes of 15 bring the length to 32.
        assertArrayEquals(seventeen, padding.unpad(padding.pad(seventeen, 16), 16));
    }

    @Test
    public void decryptReversesTheProtocolsEncryption() throws Exception {
        byte[] key = "fedcba9876543210".getBytes();
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The 9-byte text takes 7 pad bytes to fill one block before encryption.
        byte[] data = cipher.doFinal(new Pkcs7Padding().pad("<policy/>".getBytes("UTF-8"), 16));
        assertEquals("<policy/>", new StringTable().decrypt(data, key, "UTF-8"));
    }
}
