/*
 * Runs each scan job end to end: a test builds a LibraryHost, starts the service, triggers a scan
 * through the manager or a system broadcast, and waits for the recorded callback. With
 * remove-dialog mode on, each find makes the service start a dialog activity; the test builds that
 * activity from the started intent and clicks a button, and the count callback follows. setUp
 * seeds a folder with a malware file, a PUA file in a subfolder and a clean file, so folder scans
 * report a total of 3. Tests that hold the gate keep one scan running while further requests
 * arrive.
 */
package net.melvivio.droidx3;

import static net.melvivio.droidx3.LibraryHost.MALWARE;
import static net.melvivio.droidx3.LibraryHost.PUA;
import static net.melvivio.droidx3.LibraryHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import net.melvivio.droidx3.view.DialogRemoveFile;
import net.melvivio.droidx3.view.DialogUnInstall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LibraryHost host;
    private File folder;

    @Before
    public void setUp() throws Exception {
        host = new LibraryHost();
        folder = temp.newFolder("scan");
        write(new File(folder, "bad.bin"), MALWARE);
        write(new File(folder, "sub/unwanted.bin"), PUA);
        write(new File(folder, "clean.txt"), "nothing");
    }

    /**
     * Makes the package manager list an app whose sourceDir is a file holding the given text, so a
     * scan of that app reads the signature from it.
     */
    private void install(String packageName, String text) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = write(temp.newFile(packageName + ".apk"), text).getPath();
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    /** Waits for the service to open the dialog: the engine reports from its own thread. */
    private Intent nextActivity(Class<? extends Activity> type) throws InterruptedException {
        Intent intent = null;
        // Polls up to 500 times, skipping the sleep on the first round, because the service starts
        // the dialog from the engine thread's report.
        for (int i = 0; i < 500 && intent == null; i++) {
            idle();
            intent = shadowOf(host.app).getNextStartedActivity();
            Thread.sleep(i == 0 ? 0 : 10);
        }
        // The intent must be for the expected dialog class; the test then builds that activity
        // from it to show the dialog.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling after the click runs the work the button posts to the main looper.
        idle();
    }

    @Test
    public void installedAppScanOpensUninstallDialogThenCounts() throws Exception {
        install("com.example.bad", MALWARE);
        host.start().manager.runMalwareScan();
        Robolectric.buildActivity(DialogUnInstall.class, nextActivity(DialogUnInstall.class)).setup();
        // Answering No keeps the app, so the awaited count is still 1.
        click(DialogInterface.BUTTON_NEGATIVE);
        host.await("callbackMalware(1)");
    }

    @Test
    public void installedAppScanReportsResultMapWithoutDialogMode() throws Exception {
        install("com.example.bad", MALWARE);
        host.manager.setDefaultRemoveDialogMode(false);
        host.start().manager.runMalwareScan();
        // The total is the number of installed apps the package manager reports, so it follows
        // whatever Robolectric lists besides com.example.bad; the map holds the one find.
        host.await("callbackMalwareResult(1, " + host.app.getPackageManager().getInstalledApplications(0).size() + ", 1)");
    }

    @Test
    public void storageScanOffersEachFileAndDeletesOnYes() throws Exception {
        // The storage scan covers external storage, so the file goes into its Download folder
        // rather than the temporary folder.
        File bad = write(new File(Environment.getExternalStorageDirectory(), "Download/bad.apk"), MALWARE);
        host.start().manager.runSDCardScan();
        Robolectric.buildActivity(DialogRemoveFile.class, nextActivity(DialogRemoveFile.class)).setup();
        click(DialogInterface.BUTTON_POSITIVE);
        // Yes deletes the file at once, and the count that follows is 0.
        assertFalse(bad.exists());
        host.await("callbackMalware(0)");
    }

    @Test
    public void customFolderScanKeepsPuaFindsOnlyWithPuaSearch() throws Exception {
        host.manager.setDefaultRemoveDialogMode(false);
        host.start().manager.runSDCardCustomScan(folder.getPath());
        // Total 3 counts every file; with PUA search off only bad.bin is a find.
        host.await("callbackMalwareResult(1, 3, 1)");
        host.calls.clear();
        host.manager.setPUASearch(true);
        host.manager.runSDCardCustomScan(folder.getPath());
        // The same folder with PUA search on finds sub/unwanted.bin as well, giving 2 finds.
        host.await("callbackMalwareResult(1, 3, 2)");
    }

    @Test
    public void customScanReportsOnlyItsOwnFinds() throws Exception {
        host.manager.setDefaultRemoveDialogMode(false);
        host.start().manager.runSDCardCustomScan(folder.getPath());
        host.await("callbackMalwareResult(1, 3, 1)");
        host.manager.runSDCardCustomScan(new File(folder, "clean.txt").getPath());
        // A scan of the one clean file reports total 1 and no finds, so the first scan's find is
        // not carried into this result.
        host.await("callbackMalwareResult(1, 1, 0)");
    }

    @Test
    public void customFileScanIsAnsweredAtOnce() throws Exception {
        host.start().manager.runSDCardCustomScan(new File(folder, "clean.txt").getPath());
        // A single-file scan needs no polling loop: one idle is enough for callbackMalware(0) to
        // be recorded.
        idle();
        assertTrue(host.calls.contains("callbackMalware(0)"));
        host.manager.runSDCardCustomScan(new File(folder, "bad.bin").getPath());
        idle();
        Robolectric.buildActivity(DialogRemoveFile.class, nextActivity(DialogRemoveFile.class)).setup();
        click(DialogInterface.BUTTON_NEGATIVE);
        host.await("callbackMalware(1)");
    }

    @Test
    public void installTimeScanChecksTheAddedPackage() throws Exception {
        host.start();
        // The package is installed before the broadcast so the package manager can return it when
        // the added-package intent is handled.
        install("com.example.bad", MALWARE);
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad")));
        idle();
        Robolectric.buildActivity(DialogUnInstall.class, nextActivity(DialogUnInstall.class)).setup();
        click(DialogInterface.BUTTON_NEGATIVE);
        host.await("callbackRealTimeMalware(1)");
    }

    @Test
    public void installScansQueuedBehindAScanRunOneAfterAnother() throws Exception {
        host.start();
        // A latch of 1 parks the folder scan at its first progress report, keeping it busy while
        // the two installs arrive.
        host.gate = new CountDownLatch(1);
        host.manager.runSDCardCustomScan(folder.getPath());
        idle();
        install("com.example.good", "nothing");
        install("com.example.bad", MALWARE);
        // Both added-package requests come in while the folder scan runs; the test expects them
        // handled after it, com.example.good first.
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.good")));
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad")));
        idle();
        // Releasing the gate lets the folder scan finish; with PUA search off it finds bad.bin,
        // and Yes deletes it.
        host.gate.countDown();
        Robolectric.buildActivity(DialogRemoveFile.class, nextActivity(DialogRemoveFile.class)).setup();
        click(DialogInterface.BUTTON_POSITIVE);
        host.await("callbackMalware(0)");
        // The clean app's report starts the scan queued behind it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        host.await("callbackRealTimeMalware(0)");
        // The second queued scan, for com.example.bad, then opens the uninstall dialog; No keeps
        // the app, so the count is 1.
        Robolectric.buildActivity(DialogUnInstall.class, nextActivity(DialogUnInstall.class)).setup();
        click(DialogInterface.BUTTON_NEGATIVE);
        host.await("callbackRealTimeMalware(1)");
    }

    @Test
    public void mountScanChecksTheMountedFolder() throws Exception {
        host.manager.setDefaultRemoveDialogMode(false);
        host.start();
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder)));
        // The mounted path is the seeded folder, so the mount scan reports total 3 and one find,
        // just as a custom scan of it does.
        host.await("callbackMalwareResult(1, 3, 1)");
    }

    @Test
    public void rootingCheckReportsNoRootHere() throws Exception {
        host.start().manager.runRootingCheck();
        host.await("callbackRoot(0)");
        // Both callbackRoot overloads are called: the int form with 0 and the boolean form with
        // false.
        assertTrue(host.calls.contains("callbackRoot(false)"));
    }

    @Test
    public void mountRequestWhileScanRunsIsQueuedOtherRequestsDropped() throws Exception {
        host.start();
        // Holding the gate keeps the folder scan busy, so both the app scan request and the mount
        // broadcast arrive mid-scan.
        host.gate = new CountDownLatch(1);
        host.manager.runSDCardCustomScan(folder.getPath());
        idle();
        host.manager.runMalwareScan();
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder)));
        idle();
        host.gate.countDown();
        Robolectric.buildActivity(DialogRemoveFile.class, nextActivity(DialogRemoveFile.class)).setup();
        // No keeps bad.bin on disk, so the queued mount scan of the same folder later finds it
        // again.
        click(DialogInterface.BUTTON_NEGATIVE);
        host.await("callbackMalware(1)");
        // The report arms the follow-up, which starts the queued mount scan; the app scan was dropped.
        host.calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // The mount scan's find opens a second remove dialog, and its count comes through
        // callbackRealTimeMalware rather than callbackMalware.
        Robolectric.buildActivity(DialogRemoveFile.class, nextActivity(DialogRemoveFile.class)).setup();
        click(DialogInterface.BUTTON_NEGATIVE);
        host.await("callbackRealTimeMalware(1)");
        // No further dialog is started after the mount scan's.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // An app scan would find nothing installed here and report callbackMalware(0) with no
        // dialog, so this assertion is what would catch it if it had run.
        assertFalse(host.calls.contains("callbackMalware(0)"));
    }
}
