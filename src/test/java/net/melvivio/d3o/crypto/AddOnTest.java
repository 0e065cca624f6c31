/*
 * Exercises the add-on through ReflectiveInvoker, which calls a named JNI method and routes its
 * value to a named callback method. It also covers decodeResponse on zero input, the ZeroPadding
 * round trip, and StringDecoder reversing AES encryption done here with the same cipher settings.
 */
package net.melvivio.d3o.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.melvivio.droidx3.addon.DroidXAddOnJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddOnTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callback values arrive in call order, so index 0 holds LoadLibrary's code and index 1
     * RunOnConnecting's text.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final ResultCallback callback = new ResultCallback() {
        public void onCode(int code) { results.add(code); }
        public void onText(String value) { results.add(value); }
    };

    @Test
    public void loadLibraryFailsItsSignatureCheckAndConnectingGivesNoPackage() {
        Invoker invoker = new ReflectiveInvoker(callback);
        String addOn = DroidXAddOnJNI.class.getName();
        assertTrue(invoker.invoke(context, addOn, "LoadLibrary", "onCode"));
        assertTrue(invoker.invoke(context, addOn, "RunOnConnecting", "onText"));
        assertEquals(-1, results.get(0));
        assertEquals("", results.get(1));
    }

    @Test
    public void invokeWithoutCallbackOrWithUnknownMethodFails() {
        // invoke returns false for a null callback and for a method name the class lacks.
        assertEquals(false, new ReflectiveInvoker(null).invoke(context, DroidXAddOnJNI.class.getName(), "LoadLibrary", "onCode"));
        assertEquals(false, new ReflectiveInvoker(callback).invoke(context, DroidXAddOnJNI.class.getName(), "Missing", "onCode"));
    }

    @Test
    public void decodeResponseGivesNullWithTheEmptyKey() {
        // The input is the Base64 text of 32 zero bytes.
        assertNull(DroidXAddOnJNI.decodeResponse(Base64.encodeToString(new byte[32], Base64.DEFAULT), context));
    }

    @Test
    public void zeroPaddingPadsToTheBlockAndUnpadsBack() {
        ZeroPadding padding = new ZeroPadding();
        byte[] input = "0123456789".getBytes();
        byte[] padded = padding.pad(input, 16);
        assertEquals(16, padded.length);
        // Ten bytes padded to 16 leave six pad bytes, the last one holding their count, 6.
        assertEquals(6, padded[15]);
        assertArrayEquals(input, padding.unpad(padded, 16));
        // A full last block comes back whole too
        byte[] whole = "0123456789abcd\0\1".getBytes();
        // Its trailing \0\1 could pass for padding, so a 16-byte input gains a whole extra block,
        // 16 to 32, and unpad still returns it intact.
        assertEquals(32, padding.pad(whole, 16).length);
        assertArrayEquals(whole, padding.unpad(padding.pad(whole, 16), 16));
    }

    @Test
    public void decryptReversesTheProtocolsEncryption() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The 12-byte text is padded to one 16-byte block and encrypted the way the protocol does,
        // and decrypt must give it back.
        byte[] data = cipher.doFinal(new ZeroPadding().pad("package list".getBytes("UTF-8"), 16));
        assertEquals("package list", new StringDecoder().decrypt(data, key, "UTF-8"));
    }
}
