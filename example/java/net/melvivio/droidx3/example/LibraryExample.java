/*
 * Drives DroidXLibraryManager end to end on Robolectric's main thread. The listener prints every
 * callback and counts the three that end a step. awaitAnswers blocks between steps by running the
 * main looper until that count rises. run builds the service itself and registers its binder, so
 * the manager's binding reaches it. It then waits in turn for init, the custom scan result and the
 * rooting result, and finally stops the service.
 */
package net.melvivio.droidx3.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;
import net.melvivio.droidx3.manager.DroidXCallbackListenerV2;
import net.melvivio.droidx3.manager.library.DroidXLibraryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app under Robolectric: starts the library, scans the folder named by the system
 * property "folder", runs the rooting check and prints each callback in order.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * A running total: 1 after callbackInit, 2 after callbackMalwareResult, 3 after
     * callbackRoot(int). The boolean callbackRoot is never counted.
     */
    private final AtomicInteger answered = new AtomicInteger();

    private final DroidXCallbackListenerV2 listener = new DroidXCallbackListenerV2() {
        private void print(String call) { System.out.println("callback " + call); }
        public void callbackInit(int mode) { print("callbackInit(" + mode + ")"); answered.incrementAndGet(); }
        public void callbackUpdate(int mode) { print("callbackUpdate(" + mode + ")"); }
        public void callbackRoot(boolean result) { print("callbackRoot(" + result + ")"); }
        public void callbackRoot(int result) { print("callbackRoot(" + result + ")"); answered.incrementAndGet(); }
        public void callbackMalware(int count) { print("callbackMalware(" + count + ")"); }
        public void callbackDetailMalware(int count) { print("callbackDetailMalware(" + count + ")"); }
        public void callbackRealTimeMalware(int count) { print("callbackRealTimeMalware(" + count + ")"); }
        public void callbackMalwareResult(int type, int total, Map detail) {
            print("callbackMalwareResult(" + type + ", " + total + ", " + detail.keySet() + ")");
            answered.incrementAndGet();
        }
        public void updateProgress(int count, String detail) { print("updateProgress(" + count + ", " + detail + ")"); }
        public void measureUpdateEngine(String detail) { print("measureUpdateEngine(" + detail + ")"); }
        public void callbackEngineVersion(String[] engines, String[] versions) { print("callbackEngineVersion(" + Arrays.toString(versions) + ")"); }
        public void callbackNotificationPermissoinStatus(int value) { print("callbackNotificationPermissoinStatus(" + value + ")"); }
    };

    /**
     * Returns once answered reaches count. There is no timeout, so a callback that never comes
     * keeps the test waiting.
     */
    private void awaitAnswers(int count) throws InterruptedException {
        while (answered.get() < count) {
            // Runs the tasks queued on the main looper. Under Robolectric they run only when the
            // test thread idles the looper, so without this the posted callbacks would never
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DroidXLibraryManager manager = DroidXLibraryManager.getInstance(app);
        manager.setDXCallbackListener(listener);
        manager.setNotificationUse(true, "scanning");
        manager.setDefaultRemoveDialogMode(false);

        // Android's part: the service is created with its start intent, and its binder is what binding returns.
        Intent intent = new Intent(app, DroidXLibraryService.class);
        // Runs create and then startCommand with flags 0 and start id 1, so the service goes
        // through its started lifecycle before anything binds to it.
        DroidXLibraryService service = Robolectric.buildService(DroidXLibraryService.class, intent).create().startCommand(0, 1).get();
        // After this, bindService for this component name connects to the binder of the service
        // built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DroidXLibraryService.class), service.onBind(intent));
        System.out.println("startService " + manager.startService());
        // Waits for callbackInit before querying the versions.
        awaitAnswers(1);
        System.out.println("getDroidXVersion " + manager.getDroidXVersion());
        System.out.println("getDroidXPatternVersion " + manager.getDroidXPatternVersion());

        // The folder comes from the system property, set with -Dfolder; when the property is
        // unset, null is passed on.
        manager.runSDCardCustomScan(System.getProperty("folder"));
        // The count is cumulative, so 2 here means the scan's callbackMalwareResult has arrived.
        awaitAnswers(2);
        manager.runRootingCheck();
        awaitAnswers(3);
        manager.stopService();
    }
}
