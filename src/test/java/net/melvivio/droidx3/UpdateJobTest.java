/*
 * Exercises the update job without real network access. setUp points every JVM proxy at a port on
 * the local machine where nothing listens, and tearDown puts the old proxy settings back because
 * system properties outlive a test. Tests take the active network away or leave it, start the
 * service, request an update and wait for the callbackUpdate code; one holds the gate to check the
 * time limit, and the last checks decryption and padding removal on their own.
 */
package net.melvivio.droidx3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.melvivio.droidx3.common.UpdateChecker;
import net.melvivio.droidx3.padding.CipherHelper;
import net.melvivio.droidx3.padding.PaddingStripper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * Ordered host, port, host, port, so in setUp even indexes get the address and odd ones the
     * port.
     */
    private static final String[] PROXIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "socksProxyHost", "socksProxyPort"};
    private final String[] saved = new String[PROXIES.length];
    private LibraryHost host;

    @Before
    public void setUp() throws Exception {
        host = new LibraryHost();
        // Every connection goes to a closed port on this machine: nothing leaves it.
        int closed;
        // Port 0 lets the system choose a free port; closing the socket at once leaves nothing
        // listening there, so connections to it should be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        for (int i = 0; i < PROXIES.length; i++) {
            saved[i] = System.getProperty(PROXIES[i]);
            System.setProperty(PROXIES[i], i % 2 == 0 ? "127.0.0.1" : String.valueOf(closed));
        }
    }

    @After
    public void tearDown() {
        for (int i = 0; i < PROXIES.length; i++) {
            // A property that was unset before is cleared, since System.setProperty does not
            // accept a null value.
            if (saved[i] == null) {
                System.clearProperty(PROXIES[i]);
            } else {
                System.setProperty(PROXIES[i], saved[i]);
            }
        }
    }

    private void takeNetworkAway() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the update job reports callbackUpdate(1), as the first two
        // tests expect.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void updateWithoutNetworkReportsNoConnection() {
        takeNetworkAway();
        host.start().manager.runUpdate();
        host.await("callbackUpdate(1)");
        assertTrue(host.calls.contains("measureUpdateEngine"));
    }

    @Test
    public void eachUpdateReportsItsOwnError() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        takeNetworkAway();
        host.start().manager.runUpdate();
        host.await("callbackUpdate(1)");
        shadowOf(manager).setActiveNetworkInfo(network);
        host.manager.runUpdate();
        // With the network back, the connection to the closed proxy fails, and the second update
        // reports its own code, 5, not the first one's 1.
        host.await("callbackUpdate(5)");
    }

    @Test
    public void updateForWebReportsTheConnectionErrorForTheGivenPackage() throws Exception {
        host.start().manager.runUpdateForWeb("com.example.web");
        host.await("callbackUpdate(5)");
        Field url = UpdateChecker.class.getDeclaredField("configUrl");
        url.setAccessible(true);
        // The config URL, kept in a static field of UpdateChecker, contains the given package
        // name.
        assertTrue(((String) url.get(null)).contains("com.example.web"));
    }

    @Test
    public void updateTimeLimitReportsWhileTheEngineUpdateIsPending() throws Exception {
        takeNetworkAway();
        host.manager.setUpdateMaxTime(1000);
        host.start();
        host.gate = new CountDownLatch(1);
        host.manager.runUpdate();
        // The engine thread is now parked in measureUpdateEngine by the held gate.
        host.await("measureUpdateEngine");
        // Advancing the main looper's clock by the 1000 ms limit makes the time limit report
        // callbackUpdate(1) while the engine is still parked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[measureUpdateEngine, callbackUpdate(1)]", host.calls.toString());
        host.gate.countDown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // After the engine is released and given 200 ms, no second report follows the time-limit
        // one.
        assertEquals("[measureUpdateEngine, callbackUpdate(1)]", host.calls.toString());
    }

    @Test
    public void cipherHelperDecryptsAndStripsThePadding() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        // 9 characters, 6 zero bytes and a final byte of 7 make one 16-byte AES block, whose last
        // 7 bytes the helper is expected to strip.
        byte[] plain = "<config/>\0\0\0\0\0\0\7".getBytes("UTF-8");
        // ECB without padding encrypts the prepared blocks as they are, so the test controls every
        // byte the helper sees after decryption.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertEquals("<config/>", new String(new CipherHelper().decrypt(cipher.doFinal(plain), key), "UTF-8"));
        // 17 characters, 14 zero bytes and a final 15 make two blocks, 32 bytes; stripping 15
        // bytes leaves the 17 characters.
        byte[] fifteen = "<config></config>\0\0\0\0\0\0\0\0\0\0\0\0\0\0\17".getBytes("UTF-8");
        assertEquals("<config></config>", new String(new CipherHelper().decrypt(cipher.doFinal(fifteen), key), "UTF-8"));
        byte[] whole = "0123456789abcdef".getBytes();
        // For this 16-byte input stripPadding returns the very same array, not a copy.
        assertSame(whole, new PaddingStripper().stripPadding(whole));
    }
}
