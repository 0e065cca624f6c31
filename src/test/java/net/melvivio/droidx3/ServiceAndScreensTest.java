/*
 * Checks what the service does besides scanning: the receivers it registers on start, the intro
 * toast, its ongoing notification and the repeating alarm that checks whether the service still
 * runs, the stop paths, the log switch, the process check, the info screen opened from the
 * notification, the uninstall and stop dialogs, and the boot receiver. Options are set on the
 * manager before start(), and results are read from Robolectric's shadows of the notification,
 * alarm, activity and package managers.
 */
package net.melvivio.droidx3;

import static net.melvivio.droidx3.LibraryHost.MALWARE;
import static net.melvivio.droidx3.LibraryHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;
import net.melvivio.droidx3.receiver.PackageInstallReceiver;
import net.melvivio.droidx3.receiver.SDCardMountedReceiver;
import net.melvivio.droidx3.standalone.activity.ActivityDummy;
import net.melvivio.droidx3.view.ActivityNotificationServiceInfo;
import net.melvivio.droidx3.view.DialogNotificationServiceStop;
import net.melvivio.droidx3.view.DialogUnInstall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LibraryHost host;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        host = new LibraryHost();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes ActivityManager list exactly one running service, the library service in the given
     * process. chkProc() and the watchdog alarm both read this list, and the tests show that only
     * the app's own process name counts.
     */
    private void runningService(String process) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(host.app, DroidXLibraryService.class);
        info.process = process;
        ActivityManager manager = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(info));
    }

    @Test
    public void startRegistersTheReceiversAndShowsTheIntro() {
        // With the intro on, start() shows exactly one toast.
        host.manager.setIntroView(true);
        host.start();
        List<Class<?>> receivers = new ArrayList<Class<?>>();
        // Receivers the service registers at runtime show up in the shadow application's list,
        // whatever their filters.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            receivers.add(receiver.getClass());
        }
        assertTrue(receivers.contains(PackageInstallReceiver.class));
        assertTrue(receivers.contains(SDCardMountedReceiver.class));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void notificationWatchdogCancelsWhenTheHostIsGone() {
        host.manager.setNotificationUse(true, "scanning");
        host.start();
        // The notification is posted under this id; the same id is checked after each cancel
        // below.
        Notification notification = shadowOf(notifications).getNotification(-60876);
        assertNotEquals(0, notification.icon);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The watchdog repeats every 10000 ms; rather than advancing the clock, the test fires the
        // alarm's saved intent by hand.
        assertEquals(10000L, alarm.getIntervalMs());
        Intent check = shadowOf(alarm.operation).getSavedIntent();

        runningService(host.app.getPackageName());
        host.app.sendBroadcast(check);
        idle();
        // While the library service is listed under the app's own process, the check leaves the
        // notification in place.
        assertNotNull(shadowOf(notifications).getNotification(-60876));

        runningService("other.process");
        host.app.sendBroadcast(check);
        idle();
        // Listed under another process, the service counts as gone: the notification is cancelled
        // and the alarm removed.
        assertNull(shadowOf(notifications).getNotification(-60876));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void stopServiceCancelsTheNotificationAndStopsTheService() {
        // This is the three-argument form of setNotificationUse; the other tests use the
        // two-argument one.
        host.manager.setNotificationUse(true, "title", "scanning");
        host.start();
        // stopService() returns true and removes both the notification and the watchdog alarm
        // besides stopping the service.
        assertTrue(host.manager.stopService());
        assertNull(shadowOf(notifications).getNotification(-60876));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(DroidXLibraryService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void logViewTurnsTheLibraryLogOn() {
        host.start();
        // With log view off, nothing logged so far mentions the service class.
        assertFalse(serviceLogged());
        host.manager.setLogView(true);
        // The switch takes effect for the next request without a restart: the rooting check after
        // it logs.
        host.manager.runRootingCheck();
        idle();
        assertTrue(serviceLogged());
    }

    private static boolean serviceLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A log line counts when its message contains the service's simple class name.
            if (item.msg.contains(DroidXLibraryService.class.getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chkProcFindsTheRunningService() {
        // With no listed service chkProc() is false; it turns true once runningService() lists one
        // under the app's process.
        assertFalse(host.manager.chkProc());
        runningService(host.app.getPackageName());
        assertTrue(host.manager.chkProc());
    }

    @Test
    public void infoScreenShowsTheVersionsAndStopsTheServiceInWebMode() {
        host.manager.setNotificationUse(true, "scanning");
        host.start();
        assertFalse(host.manager.getDroidXVersion().isEmpty());
        // The pattern version must equal this exact string; the info screen's version text below
        // is expected to end with it.
        assertEquals("0.0.1-stub", host.manager.getDroidXPatternVersion());
        // The notification's content intent opens the info screen; its saved intent is reused to
        // build that activity twice.
        Intent open = shadowOf(shadowOf(notifications).getNotification(-60876).contentIntent).getSavedIntent();

        // The layout root holds an image, the version text and the stop button in that order, read
        // here by position.
        ViewGroup screen = screen(open);
        assertNotNull(((ImageView) screen.getChildAt(0)).getDrawable());
        assertTrue(((TextView) screen.getChildAt(1)).getText().toString().endsWith("0.0.1-stub"));
        // The stop button is hidden while web mode is off.
        assertEquals(View.GONE, screen.getChildAt(2).getVisibility());

        host.manager.setWebMode(true);
        // A fresh screen is built after turning web mode on, and there the button shows; clicking
        // it stops the service.
        Button stop = (Button) screen(open).getChildAt(2);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }

    private static ViewGroup screen(Intent open) {
        ActivityNotificationServiceInfo activity = Robolectric.buildActivity(ActivityNotificationServiceInfo.class, open).setup().get();
        // android.R.id.content holds the layout given to setContentView as its first child.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void uninstallDialogOpensTheSystemScreenAndCountsWhatIsLeft() throws Exception {
        host.start();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.bad";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = write(temp.newFile("bad.apk"), MALWARE).getPath();
        // A non-localized label gives the app a name without a string resource.
        info.applicationInfo.nonLocalizedLabel = new SpannedString("Bad app");
        shadowOf(host.app.getPackageManager()).installPackage(info);
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad")));
        idle();
        DialogUnInstall dialog = Robolectric.buildActivity(DialogUnInstall.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Yes starts the system uninstall screen for a result, with the package URI as its data.
        Intent uninstall = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("package:com.example.bad"), uninstall.getData());
        // The package is deleted before the result arrives, so nothing is left to count when the
        // dialog gets result code 0 and finishes.
        shadowOf(host.app.getPackageManager()).deletePackage("com.example.bad");
        shadowOf(dialog).receiveResult(uninstall, 0, null);
        idle();
        assertTrue(dialog.isFinishing());
        host.await("callbackRealTimeMalware(0)");
    }

    @Test
    public void stopDialogStopsTheServiceOnYes() {
        host.start();
        // The stop dialog needs no intent; it shows its alert as soon as it is set up.
        DialogNotificationServiceStop dialog = Robolectric.buildActivity(DialogNotificationServiceStop.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isFinishing());
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void bootOpensTheDummyActivity() {
        // No start() here: the boot broadcast alone starts ActivityDummy.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(ActivityDummy.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }
}
