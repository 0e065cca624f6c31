/*
 * Controls the scan service from the app side. A lazily created singleton keeps a static context,
 * starts and binds DroidXLibraryService, and, once bound, hands the service the callback listener
 * and an initial command Bundle. With notifications enabled, startService also posts an ongoing
 * notification and arms a repeating alarm to ParentCheckReceiver, and stopService removes both.
 * The run methods send the service a Bundle with an integer command code under one encoded key,
 * while most setters just pass settings on to ScanState. Call setNotificationUse and
 * setDXCallbackListener before startService, because both are read only while starting or on
 * connection.
 */
package net.melvivio.droidx3.manager.library;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.List;

import net.melvivio.droidx3.common.DXLog;
import net.melvivio.droidx3.common.ScanState;
import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;
import net.melvivio.droidx3.manager.DroidXCallbackListenerV2;
import net.melvivio.droidx3.receiver.ParentCheckReceiver;
import net.melvivio.droidx3.view.ActivityNotificationServiceInfo;

/**
 * The bridge service and applications.
 * Script allows you to control the engines and services.
 *
 */
public class DroidXLibraryManager {
    private static final String  TAG         = DroidXLibraryManager.class.getSimpleName();
    /**
     * Compared in chkProc against the class name of each running service.
     */
    private static final String  SERVICE_NAME = DroidXLibraryService.class.getName();

    /**
     * Static and set only when the singleton is first built, so a context passed to any later
     * getInstance(Context) call is ignored.
     */
    private        static Context   appContext = null;
    private static DroidXLibraryManager instance = null;

    /**
     * Filled by onServiceConnected, or lazily from DroidXLibraryService.getInstance() in the run
     * methods. While it stays null, commands are dropped without any error.
     */
    private DroidXLibraryService service = null;
    private DroidXCallbackListenerV2 callbackListener = null;

    /**
     * Holds bindService's result and tells stopService whether to unbind. It is cleared only when
     * unbinding succeeds.
     */
    private boolean bound = false;                  // Service 동작 여부
    /**
     * Checked in both startService and stopService, so the notification and alarm are removed only
     * if this is still true when stopService runs.
     */
    private boolean notificationEnabled = false;    // Notification 사용 여부

    /**
     * An empty or blank title or text means startService falls back to its built-in decoded
     * default.
     */
    private String notificationTitle = "";          // Notification 타이틀
    private String notificationText = "";           // Notification 내용

    // Encoded string table read by decodeString
    private static final short[] STRING_TABLE = {107, 56, 23, 57, 2054, 2103, 2106, 2105, 2155, 2057, 2156, 2049, 2082, 2087,
            2096, 2113, 2106, 2098, 2143, 2126, 1400, -1312, 12544, -19296, 19296, -4368, 2324, 12460, -19212, 16588,
            3335, 6177, 2072, -17686, 2056, 2094, 2109, 2108, 2168, 2022, 2099, 2095, 2184, 2017, 2099, 2119, 2083,
            2098, 2184, 2017, 2114, 2087, 2096, 2113, 2106, 2098, 2143, 2126, 2099, 2095, 2111, 2103, 2097, 2106, 2102,
            2081, 2111, 2094, 2101, 2063, 2095, 2099, 2119, 2087, 2111, 2098, 2169, 2054, 2061, 2109, 2100, 2086, 2117,
            2078, 2122, 2099, 2090, 2107, 2054, 2103, 2106, 2105, 2155, 2057, 2156, 2081, 2105, 2098, 2116, 2067, 2055,
            2094, 2111, 2087, 2113, 2091, 2097, 2102, 2080, 2125, 2098, 2098, 2083, 2111, 2094, 2101, 2118, 2103, 2103,
            2090, 2106, 2088, 2101, 2086, 2103, 2106, 2105, 2080, 2169, 2032, 2118, 2103, 2098, 2083, 2111, 2087, 2113,
            2089, 2095, 2089, 2111, 2083, 2105, 2080, 2125, 2085, 2099, 2095, 2111, 2103, 2097, 2106, 2102, 2081, 2111,
            2094, 2101, 2115, 2083, 2115, 2083, 2113, 2091, 2094, 2121, 2085, 2113, 2088, 2108, 2080, 2125, 2085, 2099,
            2095, 2111, 2103, 2097, 2106, 2102, 2081, 2111, 2094, 2101, 2115, 2090, 2106, 2088, 2101, 2081, 2105, 2098,
            2102, 2089, 2125, 2080, 2125, 2093, 2097, 2097, 2107, 2106, 2083, 2115, 2081, 2112};
    /**
     * Seed for the notification-service lookups: stringKey - 5 gives step 136, and 136 | 0xc452
     * gives 50394 as decodeString's base.
     */
    private static int stringKey = 141;

    private DroidXLibraryManager(Context context) {
        appContext = context;
    }

    public static DroidXLibraryManager getInstance(Context context) {
        if (instance == null) {
            instance = new DroidXLibraryManager(context);
        }
        return instance;
    }

    /**
     * When no instance or context exists yet, this logs an error but still returns the possibly
     * null instance.
     */
    public static DroidXLibraryManager getInstance() {
        if (instance == null || appContext == null) {
            DXLog.logError(TAG, decodeString(125, 50431, 14));
        }
        return instance;
    }


    /**
     * Start Service and Bind Service
     */
    public boolean startService() {
        boolean result = true;

        // Targets the service class by explicit component inside this app's own package.
        ComponentName serviceComponentName = new ComponentName(appContext.getPackageName(), DroidXLibraryService.class.getName());
        Intent it = new Intent(appContext, DroidXLibraryService.class);
        it.setComponent( serviceComponentName );

        // Context.startService returns null when no matching service is found. In that case the
        // call fails early and binding is never tried.
        if( appContext.startService(it) == null ) {
            result = false;
            DXLog.logError(TAG, decodeString(160, 50437, 2) + serviceComponentName.toString());
        } else {

            Intent intent = new Intent(appContext, DroidXLibraryService.class);
            // BIND_AUTO_CREATE creates the service if needed. The returned service object arrives
            // later, through serviceConnection.onServiceConnected.
            bound = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            if (bound && notificationEnabled) {
                // STRING_TABLE[0] - 1 is 106, which is used as the decode offset.
                String title = decodeString(STRING_TABLE[0] - 1, 50436, 6);
                String text = decodeString(174, 0, 12);


                if(notificationTitle.trim().length() > 0) {
                    title = notificationTitle;
                }

                if(notificationText.trim().length() > 0) {
                    text = notificationText;
                }


                int step = stringKey - 5;
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(decodeString(step, step | 0xc452, 15));
                // Clears any earlier notification with the same id -60876 before posting a new
                // one. stopService cancels that same id.
                notificationManager.cancel(-60876);

                int iconId = 0;
                // Resource name chosen by the intro-view flag. getIdentifier returns 0 when no
                // drawable of that name exists.
                if (ScanState.isIntroView()) {
                    iconId = appContext.getResources().getIdentifier(decodeString(78, 50385, 19), decodeString(113, 50404, 19), appContext.getPackageName());
                } else {
                    iconId = appContext.getResources().getIdentifier(decodeString(25, 50404, 7), decodeString(113, 50404, 19), appContext.getPackageName());
                }

                Notification notification = new Notification(iconId, text, System.currentTimeMillis());

                Intent notificationIntent = new Intent(appContext, ActivityNotificationServiceInfo.class);
                // NEW_TASK is needed because the activity is started from a context that is not an
                // Activity, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
                notificationIntent.setFlags(  Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS   );
                PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);
                notification.setLatestEventInfo(appContext, title, text, contentIntent);

                // Assigning instead of OR-ing leaves FLAG_ONGOING_EVENT as the only flag, so the
                // user cannot swipe the notification away.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notificationManager.notify(-60876, notification);


                // STRING_TABLE[1] - 1 is 55 for the offset and STRING_TABLE[2] - 1 is 22 for the
                // length delta, so the decoded name is 27 - 22 = 5 chars long.
                AlarmManager am = (AlarmManager) appContext.getSystemService(decodeString(STRING_TABLE[1] - 1, 50407, STRING_TABLE[2] - 1));
                Intent alarmIntent = new Intent(appContext, ParentCheckReceiver.class);
                alarmIntent.putExtra(decodeString(51, 50404, 0), appContext.getPackageName());

                // stopService builds an equal intent, without the extra, and the same request code
                // 0. PendingIntent matching ignores extras, so that later cancel finds this alarm.
                PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, alarmIntent, 0);
                // Fires at once and then every 10,000 ms of elapsed realtime. ELAPSED_REALTIME
                // does not wake the device from sleep.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 10000L, pi);
            }

            // Once startService has succeeded, the method's result is whether binding worked.
            result = bound;
            DXLog.logDebug(TAG, decodeString(190, 50436, 10) + bound);
        }

        return result;
    }


    /**
     * Stop Service and Unbind Service
     */
    public boolean stopService() {
        boolean result = true;

        // Exceptions from unbindService are only logged, and bound then stays true.
        if(bound) {
            try {
                appContext.unbindService(serviceConnection);
                bound = false;
            } catch (Exception e) {
                DXLog.logError(TAG, e.getMessage());
            }
        }

        if (notificationEnabled) {
            int step = stringKey - 5;
            NotificationManager nm = (NotificationManager) appContext.getSystemService(decodeString(step, step | 0xc452, 15));
            nm.cancel(-60876);

            // Stop Alarm
            AlarmManager am = (AlarmManager) appContext.getSystemService(decodeString(STRING_TABLE[1] - 1, 50407, STRING_TABLE[2] - 1));
            Intent alarmIntent = new Intent(appContext, ParentCheckReceiver.class);

            PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, alarmIntent, 0);
            am.cancel(pi);
        }


        ComponentName serviceComponentName = new ComponentName(appContext.getPackageName(), DroidXLibraryService.class.getName());
        Intent it = new Intent(appContext, DroidXLibraryService.class);
        it.setComponent( serviceComponentName );
        // Context.stopService returns true only if a matching service was running and has now been
        // stopped, and that becomes the method's result.
        result = appContext.stopService(it);

        DXLog.logDebug(TAG, decodeString(190, 50436, 10) + bound);
        return result;
    }

    /**
     * Stays the same object for the singleton's lifetime, so unbindService in stopService gets the
     * very connection that bindService registered.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Encoded string table read by decodeConnectionString
        private final byte[] connectionStringTable = {43, -41, -53, -26, -40, 5, -22, -22, -37, -9, -26, -19, -38, -33, -24, -7,
                -14, -22, 49, -55, -64, -19, -20, -11, -18, -37, 64, -58, -47, -28, -23};
        // 203 & 5 is 1, so onServiceConnected calls decodeConnectionString(1, 1, 0).
        private int connectionKey = 203;

        public void onServiceDisconnected(ComponentName name) {
            // Only logs. The service field keeps its old reference after a disconnect.
            DXLog.logError(TAG, decodeConnectionString(0, 0, 1).intern());
        }

        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast to LocalBinder assumes the service runs in this process and hands out its
            // local binder.
            DroidXLibraryManager.this.service = ((DroidXLibraryService.LocalBinder) service).getService();
            if ( DroidXLibraryManager.this.service  != null ) {
                if (callbackListener != null) {
                    // The listener is passed on only if it was set before the connection came in.
                    DroidXLibraryManager.this.service.setDXCallbackListener(callbackListener);
                }

                Bundle b = new Bundle();
                int step = connectionKey & 5;
                // With step 1 the key decodes to 20 - 11 = 9 chars, starting at table position 4.
                // The service gets the value 1 under that key.
                b.putInt(decodeConnectionString(step, step, step - 1).intern(), 1);
                DroidXLibraryManager.this.service.sendMessage(b);
            }

        }

        /**
         * Decodes a string from connectionStringTable.
         */
        private String decodeConnectionString(int lengthStep, int startStep, int offsetStep) {
            // Each offsetStep moves the read start 8 bytes on, after a fixed skip of 4: offset 0
            // starts at 4, offset 1 at 12.
            int pos = offsetStep << 3;
            pos += 4;
            int index = 0;
            int current = startStep * 17;
            current += 83;
            byte[] table = connectionStringTable;
            // Length is 20 - 11 * lengthStep, so step 0 gives 20 bytes and step 1 gives 9.
            int last = 20 - lengthStep * 11;
            byte[] out = new byte[last];
            last--;
            while (true) {
                out[index] = (byte) current;
                if (index++ == last) {
                    // The deprecated String(byte[], int hibyte) constructor with hibyte 0 turns
                    // each byte into a char from 0 to 255.
                    return new String(out, 0);
                }
                byte b = table[pos];
                pos++;
                // Each next byte is the previous one minus the table entry minus 20, cut down to 8
                // bits when stored.
                current = current - b - 20;
            }
        }
    };


    /**
     * Return Engine common version
     * @return String : Setting scan engine version
     */
    public String getDroidXVersion(){
        // Returns a fixed string decoded from the table, 27 - 20 = 7 chars long, not a value asked
        // of the engine.
        return decodeString(6, 50472, 20);
    }

    /**
     * Return pattern version
     * @return String : pattern version
     */
    public String getDroidXPatternVersion(){
        return ScanState.getPatternVersion();
    }

    /**
     * Object generation for the process.
     * @param listener DroidXCallbackListenerV2 : Callback listener Object
     */
    public void setDXCallbackListener(DroidXCallbackListenerV2 listener) {
        // Reaches the service only inside onServiceConnected, so setting it after the service has
        // connected has no effect here.
        this.callbackListener = listener;
    }


    /**
     * Show activation of notifications.
     * @param notificationUse boolean
     *   true : standby
     *   false : Standby release
     * @param text String : notification text
     */
    public void setNotificationUse(boolean notificationUse, String text) {
        // This overload keeps any title set earlier.
        this.notificationEnabled = notificationUse;
        this.notificationText = text;
    }
    public void setNotificationUse(boolean notificationUse, String title, String text) {
        this.notificationEnabled = notificationUse;
        this.notificationTitle = title;
        this.notificationText = text;
    }

    /**
     * PUA search setting.
     * @param puaMode boolean
     */
    public void setPUASearch(boolean puaMode){
        ScanState.setPUASearch(puaMode);
    }

    /**
     * Setting the log option.
     * @param logEnabled boolean
     */
    public void setLogView(boolean logEnabled){
        ScanState.setLoggingEnabled(logEnabled);
    }

    /**
     * Selects the notification icon.
     * @param identify boolean
     */
    public void setIntroView(boolean identify){
        ScanState.setIntroView(identify);
    }

    /**
     * Change the maximum time setting for updating.
     * @param maxTime int
     */
    public void setUpdateMaxTime(int maxTime){
        // The value is stored as given. Its unit and limits are set by ScanState.
        ScanState.setTimeout(maxTime);
    }


    /**
     * The setting for showing the default removal dialog.
     * @param isRemove  true, false
     */
    public void setDefaultRemoveDialogMode(boolean isRemove){
        ScanState.setDefaultRemoveDialogMode(isRemove);
    }


    /**
     * Web mode setting.
     * @param isWeb  true, false
     */
    public void setWebMode(boolean isWeb){
        ScanState.setWebMode(isWeb);
    }

    /**
     * Run engine update.
     */
    public void runUpdate() {
        // Command code 2 asks for an update. All run methods put their code under the same decoded
        // key: 2 update, 16 rooting check, 17 malware scan, 18 SD-card scan, 19 custom SD-card
        // scan.
        Bundle b = new Bundle();
        b.putInt(decodeString(86, 50404, 18), 2);
        // Falls back to the service's static instance when no connection has delivered one yet,
        // for example when a command is sent right after startService.
        if (service == null) {
            this.service = DroidXLibraryService.getInstance();
        }

        if (service != null) {
            service.sendMessage(b);
        }
    }

    /**
     * Run engine update for web mode.
     * @param version String
     */
    public void runUpdateForWeb(String version) {

        Bundle b = new Bundle();
        b.putInt(decodeString(86, 50404, 18), 2);
        // Passes the version string under a second key next to the command code.
        b.putString(decodeString(71, 50404, 17), version);
        if (service == null) {
            this.service = DroidXLibraryService.getInstance();
        }
        if (service != null) {
            service.sendMessage(b);
        }
    }

    /**
     * Run Root check
     */
    public void runRootingCheck() {
        Bundle b = new Bundle();
        b.putInt(decodeString(86, 50404, 18), 16);
        if (service == null) {
            this.service = DroidXLibraryService.getInstance();
        }
        if (service != null) {
            service.sendMessage(b);
        }
    }

    /**
     * Run Malware Check
     */
    public void runMalwareScan() {
        Bundle b = new Bundle();
        b.putInt(decodeString(86, 50404, 18), 17);
        if (service == null) {
            this.service = DroidXLibraryService.getInstance();
        }
        if (service != null) {
            service.sendMessage(b);
        }
    }

    /**
     * Run Sdcard malware Check
     */
    public void runSDCardScan() {
        Bundle b = new Bundle();
        b.putInt(decodeString(86, 50404, 18), 18);
        if (service == null) {
            this.service = DroidXLibraryService.getInstance();
        }
        if (service != null) {
            service.sendMessage(b);
        }
    }

    /**
     * Run Sdcard custom malware Check
     */
    public void runSDCardCustomScan(String sdPath) {
        Bundle b = new Bundle();
        b.putInt(decodeString(86, 50404, 18), 19);
        // Passes the folder path under its own key alongside command 19.
        b.putString(decodeString(0, 50404, 15), sdPath);
        if (service == null) {
            this.service = DroidXLibraryService.getInstance();
        }
        if (service != null) {
            service.sendMessage(b);
        }
    }

    /**
     * Check if the Service has started.
     * @return boolean
     */
    public boolean chkProc() {
        boolean start = false;
        // Returns false before the context is set, that is, before getInstance(Context) has been
        // called.
        if (appContext == null)
            return false;

        ActivityManager am = (ActivityManager) appContext.getSystemService(decodeString(62, 50407, 19));
        // Looks at up to 1000 running services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(1000);

        Iterator<ActivityManager.RunningServiceInfo> i = services.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningServiceInfo info = i.next();
            String name = info.service.getClassName();
            // Compares the class name only, so a service of that class counts no matter which
            // package it comes from.
            if (SERVICE_NAME.equals(name)) {
                start = true;
                break;
            }
        }

        return start;
    }

    /**
     * Decodes a string from STRING_TABLE.
     */
    private static String decodeString(int offset, int base, int lengthDelta) {
        short[] table = STRING_TABLE;
        // The read position counts back from 194: offset 125 starts at table index 69.
        int pos = 194 - offset;
        int current = 50504 - base;
        int index = 0;
        int last;
        // Output length is 27 - lengthDelta, so delta 14 gives 13 chars and delta 0 gives 27. Only
        // length - 1 table entries are read.
        char[] out = new char[last = 27 - lengthDelta];
        last--;
        while (true) {
            out[index] = (char) current;
            if (index == last) {
                // Interned, so repeated decodes of the same string share one instance.
                return new String(out).intern();
            }
            index++;
            short s = table[pos];
            pos++;
            // Each next char is the previous one minus the table entry plus 2100, held in an int
            // and cut to 16 bits when stored.
            current = current - s + 2100;
        }
    }

}
