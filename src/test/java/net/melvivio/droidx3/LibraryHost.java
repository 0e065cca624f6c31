/*
 * Acts as the host app for the tests: it resets the manager singleton, sets baseline options,
 * registers itself as the callback listener and records every callback as a string such as
 * callbackMalware(1). start() wires Robolectric's service so the manager's bind reaches the real
 * binder, then waits for the first init report. await() polls for a recorded string while running
 * the main looper, since the engine reports from its own thread. Progress and update-time
 * callbacks block on gate, which tests hold to keep a job running while they queue more requests.
 */
package net.melvivio.droidx3;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;
import net.melvivio.droidx3.manager.DroidXCallbackListenerV2;
import net.melvivio.droidx3.manager.library.DroidXLibraryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host app: the manager with a listener that records each callback, and Android's part
 * of starting and binding the library service.
 */
public class LibraryHost implements DroidXCallbackListenerV2 {
    /**
     * Tests write these into files and installed APKs with write(): MALWARE is expected to be
     * found by every scan, PUA only when PUA search is on.
     */
    public static final String MALWARE = "BENGINE-TEST-MALWARE-SIGNATURE";
    public static final String PUA = "BENGINE-TEST-PUA-SIGNATURE";

    /**
     * Synchronized because the engine thread adds while the test thread calls contains() and
     * toString(). Entries are matched as exact strings, so the formats built in the callbacks
     * below must stay in step with the tests.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the detail map of the latest callbackMalwareResult; volatile so the test thread sees a
     * write made on another thread.
     */
    public volatile Map lastResult = null;
    /** Progress and update-time reports wait on it: a test that holds it keeps the engine working. */
    public CountDownLatch gate = new CountDownLatch(0);
    public final Application app = RuntimeEnvironment.getApplication();
    public final DroidXLibraryManager manager;
    public ServiceController<DroidXLibraryService> service;

    public LibraryHost() throws Exception {
        // The manager and its first context are kept in statics: each test starts from a new one.
        Field instance = DroidXLibraryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The listener is set before any start so the init report is recorded; the options below
        // are a baseline that tests change one at a time before start().
        manager = DroidXLibraryManager.getInstance(app);
        manager.setDXCallbackListener(this);
        manager.setPUASearch(false);
        manager.setDefaultRemoveDialogMode(true);
        manager.setWebMode(false);
        manager.setIntroView(false);
        manager.setUpdateMaxTime(5000);
        manager.setLogView(false);
    }

    /** Creates the service with its start intent as Android does, then starts and binds it through the manager. */
    public LibraryHost start() {
        Intent intent = new Intent(app, DroidXLibraryService.class);
        // startCommand(0, 1) passes no flags and start id 1, as the system would for a first
        // start.
        service = Robolectric.buildService(DroidXLibraryService.class, intent).create().startCommand(0, 1);
        // Registering the service's own binder makes the bind inside startService() connect to it;
        // this has to happen before startService() is called.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DroidXLibraryService.class), service.get().onBind(intent));
        assertTrue(manager.startService());
        await("callbackInit(0)");
        // Clearing drops the init report, so each test sees only the calls its own actions cause.
        calls.clear();
        return this;
    }

    /** Runs the main looper until the callback is recorded, while the engine works off the main thread. */
    public void await(String call) {
        // At most 500 rounds of idle plus a 10 ms sleep, about 5 seconds of wall time, before the
        // test fails and lists the calls seen so far.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (calls.contains(call)) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no " + call + " in " + calls);
    }

    /** Writes a file of the given text, such as one of the stand-in engine's test signatures. */
    public static File write(File file, String text) throws IOException {
        // mkdirs creates folders such as sub/ for nested paths; the path must have a parent, since
        // getParentFile() would otherwise be null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The text is surrounded by other bytes, so a scan must find the signature inside the
            // file rather than match the whole content; getBytes() uses the default charset.
            out.write(("data " + text + " data").getBytes());
        }
        return file;
    }

    /**
     * Each callback appends its name and arguments in the form await() matches, for example
     * callbackInit(0).
     */
    public void callbackInit(int mode) { calls.add("callbackInit(" + mode + ")"); }
    public void callbackUpdate(int mode) { calls.add("callbackUpdate(" + mode + ")"); }
    public void callbackRoot(boolean result) { calls.add("callbackRoot(" + result + ")"); }
    public void callbackRoot(int result) { calls.add("callbackRoot(" + result + ")"); }
    public void callbackMalware(int count) { calls.add("callbackMalware(" + count + ")"); }
    public void callbackDetailMalware(int count) { calls.add("callbackDetailMalware(" + count + ")"); }
    public void callbackRealTimeMalware(int count) { calls.add("callbackRealTimeMalware(" + count + ")"); }
    public void callbackMalwareResult(int type, int total, Map detail) {
        lastResult = detail;
        // Only the size of the detail map goes into the string, so tests match on type, total and
        // number of finds.
        calls.add("callbackMalwareResult(" + type + ", " + total + ", " + detail.size() + ")");
    }
    public void updateProgress(int count, String detail) {
        calls.add("updateProgress(" + count + ")");
        // Records first and blocks after, so a test waiting for this string sees it while the
        // engine thread stays parked.
        pass();
    }

    private void pass() {
        try {
            // Returns at once while gate is the default zero-count latch; a test that swaps in a
            // latch of 1 parks the caller until countDown().
            gate.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so the engine thread goes on with
            // its job.
            Thread.currentThread().interrupt();
        }
    }
    public void measureUpdateEngine(String detail) {
        calls.add("measureUpdateEngine");
        pass();
    }
    public void callbackEngineVersion(String[] engines, String[] versions) { calls.add("callbackEngineVersion"); }
    public void callbackNotificationPermissoinStatus(int value) { calls.add("callbackNotificationPermissoinStatus(" + value + ")"); }
}
