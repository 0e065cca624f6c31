/*
 * Wraps a bound remote AIDL service in a process-wide singleton. startService binds to it;
 * onServiceConnected registers the callback stub, sends actions 0 and 16 with the configured
 * options, and sets currentAction to 32. Each run/get method then sends one numeric action through
 * executeAction and stores in currentAction the action whose reply it expects. Replies arrive on
 * the callback stub, which passes a result to the registered listener only when the flag fits
 * currentAction. If unsupported is set at construction, nothing is bound: the same public calls
 * post delayed messages to a main-looper Handler, which hands the listener fixed default results.
 */
package net.melvivio.droidx3.manager.apk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.HashMap;
import java.util.Map;

import net.melvivio.d3o.policy.ConnectionHolder;
import net.melvivio.d3o.policy.Policy;
import net.melvivio.d3o.policy.StringTable;
import net.melvivio.droidx3.aidl.DroidXActionInfoV2;
import net.melvivio.droidx3.aidl.IDroidX3RemoteCallbackV2;
import net.melvivio.droidx3.aidl.IDroidX3RemoteV2;
import net.melvivio.droidx3.manager.DroidXCallbackListenerV2;

public class DroidXApkManager {
    private static final String label = ConnectionHolder.decode("");
    /**
     * Simple class name, put into log messages to mark their source.
     */
    private static final String tag = DroidXApkManager.class.getSimpleName();
    /**
     * The singleton holds only the application context that getInstance(Context) passes in, never
     * an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static DroidXApkManager instance;
    //정보
    private final Context context;
    /**
     * Host app package, sent as the first argument of every executeAction call.
     */
    private final String packageName;
    private final String defaultPackage;
    /**
     * Package of the bound component when standaloneMode is on; it is the host app's own package.
     */
    private final String componentPackage;
    /**
     * True once the service has connected, or at once in unsupported mode; startService returns
     * early while it is set, and chkProc reports it.
     */
    private boolean serviceRunning;
    /**
     * Holds the result of the last bindService call, so startService can unbind before binding
     * again.
     */
    private boolean serviceBound;
    private boolean notificationUse;
    private boolean logView;
    private boolean introView;
    /**
     * Passed to the service only inside onServiceConnected; its unit is whatever the service
     * applies.
     */
    private int updateMaxTime;
    /**
     * When true, malware replies go to callbackMalware or callbackRealTimeMalware; when false,
     * they go to callbackMalwareResult with a result map.
     */
    private boolean defaultRemoveDialogMode;
    /**
     * Chooses the component package to bind, leaves the manager version out of scan requests, and
     * lets map-based malware results through whatever currentAction is.
     */
    private boolean standaloneMode;

    //Action Flag
    private int currentAction;

    //Detail Scan Type
    public static final int DX_DETAIL_SCAN_NONE = 1;

    //Result Callback Listener
    private DroidXCallbackListenerV2 callbackListener;
    //Module interface
    private IDroidX3RemoteV2 remoteService;

    /**
     * Sent in each action info, and also the lowest service versionCode that getInstalled accepts.
     */
    private static final int MANAGER_VERSION = 1618;
    /**
     * Worked out once in the constructor; every public call that checks it switches to the Handler
     * path.
     */
    private final boolean unsupported;

    //인스턴스 가져오기

    public static DroidXApkManager getInstance() {
        // Returns null until getInstance(Context) has been called with a non-null context.
        return instance;
    }

    public static DroidXApkManager getInstance(Context context) {
        // Lazy creation: the first non-null context wins, later contexts are ignored, and a null
        // context with no instance yet returns null.
        if (DroidXApkManager.instance == null &&
                context != null) {
            // The application context keeps the static instance from holding on to a short-lived
            // Activity.
            DroidXApkManager.instance = new DroidXApkManager(context.getApplicationContext());
        }
        return DroidXApkManager.instance;
    }

    private DroidXApkManager(Context context) {
        defaultPackage = ConnectionHolder.decode("");
        serviceRunning = false;
        serviceBound = false;
        notificationUse = false;
        logView = false;
        introView = true;

        updateMaxTime = 5000;
        defaultRemoveDialogMode = true;
        standaloneMode = false;

        currentAction = 0;

        callbackListener = null;
        remoteService = null;

        // context must be assigned before isUnsupportedDevice runs, because that method builds a
        // ConnectionHolder from it.
        this.context = context;
        packageName = context.getPackageName();
        componentPackage = context.getPackageName();
        unsupported = isUnsupportedDevice();
    }

    //Callback 리스너

    private final IDroidX3RemoteCallbackV2.Stub callback = new IDroidX3RemoteCallbackV2.Stub() {
        public final int defaultMode = 1;
        public final int protocolVersion = 2;

        // Routes integer results by flag, and delivers each one only when currentAction shows the
        // matching request is pending.
        @Override
        public void callbackAction(int flag, int value) {
            if (callbackListener == null) {
                return;
            }
            switch (flag) {
                case 32:
                    // currentAction becomes 32 only in onServiceConnected, so callbackInit fires
                    // only after the connect sequence.
                    if (32 == currentAction) {
                        callbackListener.callbackInit(value);
                    }
                    break;
                case 33:
                    if (33 == currentAction) {
                        callbackListener.callbackUpdate(value);
                    }
                    break;
                case 40:
                    // runRootingCheck sets 40 and runRootingScan sets 42; both are answered on
                    // flag 40.
                    if (40 == currentAction || 42 == currentAction) {
                        callbackListener.callbackRoot(value);
                    }
                    break;
                case 35:
                    if (35 == currentAction) {
                        // In non-dialog mode nothing happens here, because the result arrives
                        // through callbackActionMap. Resetting to 0 makes a repeated flag 35 get
                        // ignored.
                        if (defaultRemoveDialogMode) {
                            callbackListener.callbackMalware(value);
                            currentAction = 0;
                        }
                    }
                    break;
                case 37:
                // Flags 37 and 39 are handled the same way and do not depend on any run method
                // having set a matching action.
                case 39:
                    if (0 <= currentAction &&
                            defaultRemoveDialogMode) {
                        callbackListener.callbackRealTimeMalware(value);
                        currentAction = 0;
                    }
                    break;
                case 43:
                    // Of the values this class assigns to currentAction, only 43 passes this test.
                    if (43 <= currentAction) {
                        callbackListener.callbackNotificationPermissoinStatus(value);
                    }
                    break;

            }
            return;
        }

        // Map-based counterpart of callbackAction; it reports malware results with a map when
        // dialog mode is off. Result kind 1 is for scan flags and kind 2 for flags 37 and 39.
        @Override
        public void callbackActionMap(int flag, int value, Map resultMap) throws RemoteException {
            if (callbackListener == null) {
                return;
            }
            switch (flag) {
                case 35:
                case 36:
                    // && binds tighter than ||, so standaloneMode alone lets the result through.
                    // Example: standaloneMode true and currentAction 0 still calls
                    // callbackMalwareResult(1, ...).
                    if (35 == currentAction && !defaultRemoveDialogMode
                            || standaloneMode) {
                        callbackListener.callbackMalwareResult(1, value, resultMap);
                        currentAction = 0;
                    }
                    break;
                case 37:
                case 39:
                    if (0 <= currentAction &&
                            !defaultRemoveDialogMode) {
                        callbackListener.callbackMalwareResult(2, value, resultMap);
                        currentAction = 0;
                    }
                    break;
            }


            return;
        }

        @Override
        public void callbackActionStr(int flag, String value) throws RemoteException {
            if (callbackListener == null) {
                return;
            }
            switch (flag) {
                case 38:
                    if (35 ==
                            currentAction) {
                        //value 파싱: [0] 진행률, [2] 경로
                        String[] subStr = value.split(ConnectionHolder.decode(""));
                        // With fewer than three fields, only a percentage of exactly 100 is passed
                        // on, with an empty path; other short payloads are dropped. A non-numeric
                        // field 0 makes parseInt throw.
                        if (subStr.length < 3) {
                            int perc = Integer.parseInt(subStr[0]);
                            if (perc == 100) {
                                callbackListener.updateProgress(perc, "");
                            }
                            break;
                        }
                        String progressStr = subStr[0];
                        int progress = Integer.parseInt(progressStr);
                        String path = subStr[2];
                        callbackListener.updateProgress(progress, path);
                    }
                    break;
                case 40:
                    // String flag 40 is read only while an update (33) is pending; the integer
                    // flag 40 on callbackAction is a separate root result.
                    if (33 ==
                            currentAction) {
                        callbackListener.measureUpdateEngine(value);
                    }
                    break;
                // Not checked against currentAction, because getEngineVersion never sets it.
                case 41:
                    //엔진별 이름과 버전으로 나눈다
                    String[] subVersion = value.split(ConnectionHolder.decode(""));
                    // If splitting gives no entries, the listener gets one placeholder name and
                    // one placeholder version.
                    if (subVersion.length == 0) {
                        callbackListener.callbackEngineVersion(new String[]{ConnectionHolder.decode("")}, new String[]{ConnectionHolder.decode("")});
                        break;
                    }

                    String[] engineName = new String[subVersion.length];
                    String[] engineVersion = new String[subVersion.length];
                    int i = 0;
                    while (i < subVersion.length) {
                        // Each entry is split again into a name and a version; an entry without a
                        // second part throws ArrayIndexOutOfBoundsException.
                        String[] subSubVersion = subVersion[i].split(ConnectionHolder.decode(""));
                        engineName[i] = subSubVersion[0];
                        engineVersion[i] = subSubVersion[1];
                        i++;
                    }
                    callbackListener.callbackEngineVersion(engineName, engineVersion);
                    break;
            }
            return;
        }

        @Override
        public String getPackageName() {
            // Gives the remote side the host app's package name.
            return context.getPackageName();
        }
    };

    //서비스와 접속-연결 관련(bind-unbind)

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.w(StringTable.decode(""),
                    ConnectionHolder.decode("") + tag +
                            StringTable.decode(""));
            // Set before the remote calls; the catch block clears it again if any of them fails.
            serviceRunning = true;

            try {
                remoteService = IDroidX3RemoteV2.Stub.asInterface(service);
                // The callback is registered before any action is sent, so the reply to
                // initialisation cannot arrive unheard.
                remoteService.registerCallback(callback);
                DroidXActionInfoV2 actionInfo = new DroidXActionInfoV2();
                actionInfo.setNotification(notificationUse);
                actionInfo.setPUASearch(false);
                actionInfo.setLogView(logView);
                actionInfo.setIntroView(introView);
                actionInfo.setUpdateMaxTime(updateMaxTime);
                actionInfo.setDetailScanType(DX_DETAIL_SCAN_NONE);
                actionInfo.setbDefaultRemoveDialogMode(defaultRemoveDialogMode);
                actionInfo.setStandaloneMode(standaloneMode);
                actionInfo.setManagerVersion(MANAGER_VERSION);
                // Action 0 carries the full configuration and action 16 follows it; setting 32
                // afterwards lets the init reply through.
                remoteService.executeAction(packageName, 0, actionInfo);
                remoteService.executeAction(packageName, 16, actionInfo);
                currentAction = 32;
                Log.d(ConnectionHolder.decode(""),
                        StringTable.decode("") + tag +
                                ConnectionHolder.decode("") + serviceRunning);
            } catch (Exception e) {
                Log.e(StringTable.decode(""),
                        ConnectionHolder.decode("") + tag +
                                StringTable.decode("") + e.getMessage());
                // Dropping the interface makes every later run method log and return, until a new
                // connection arrives.
                remoteService = null;
                serviceRunning = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(ConnectionHolder.decode(""),
                    StringTable.decode("") + tag +
                            ConnectionHolder.decode("") + name);
            // All connection state is cleared, and currentAction 0 blocks replies that must match
            // a specific action.
            remoteService = null;
            serviceRunning = false;
            serviceBound = false;
            currentAction = 0;
        }

        // No handling here; state changes only through onServiceDisconnected or stopService.
        @Override
        public void onBindingDied(ComponentName name) {
        }

        @Override
        public void onNullBinding(ComponentName name) {
        }
    };

    public boolean startService() {
        if (serviceRunning) {
            return true;
        }
        if (unsupported) {
            // Acts as if connected and, after 500 ms, posts message 32 so the listener gets
            // callbackInit(0) from the Handler.
            serviceRunning = true;
            handler.sendEmptyMessageDelayed(32, 500);
            return true;
        }
        //중복 bind막기 위한 unbind
        if (serviceBound) {
            // Releases an earlier binding so the same ServiceConnection is not bound twice.
            stopService();
        }

        Intent intent = new Intent(IDroidX3RemoteV2.class.getName());

        // In standalone mode the host app's own package is bound, otherwise a fixed package; the
        // class name is fixed in both cases.
        intent.setComponent(new ComponentName(standaloneMode ? componentPackage : ConnectionHolder.decode(""), ConnectionHolder.decode("")));

        boolean result = false;
        try {
            // A SecurityException is swallowed, so result stays false.
            result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
        } finally {
            serviceBound = result;
        }
        if (!result) {
            // Releases the connection even though binding failed.
            context.unbindService(serviceConnection);
        }


        Log.d(ConnectionHolder.decode(""),
                ConnectionHolder.decode("") + tag +
                        ConnectionHolder.decode("") + result);

        // True means only that binding was requested. remoteService is set later in
        // onServiceConnected, so run methods called before that just log and return.
        return result;

    }

    public boolean stopService() {
        Log.d(ConnectionHolder.decode(""),
                ConnectionHolder.decode("") + tag +
                        ConnectionHolder.decode("") + remoteService +
                        ConnectionHolder.decode("") + serviceRunning);

        // Nothing was bound in unsupported mode, so only the running flag is cleared.
        if (unsupported) {
            serviceRunning = false;
            return true;
        }

        try {
            if (remoteService != null) {
                try {
                    remoteService.unregisterCallback(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (context != null) {
                // Any exception from unregistering or unbinding is swallowed; the finally block
                // resets all three fields in every case and the method returns true.
                context.unbindService(serviceConnection);
            }
        } catch (Exception e) {
        } finally {
            serviceBound = false;
            serviceRunning = false;
            remoteService = null;
        }

        return true;
    }

    //서비스 없이 기본 결과를 전달하는 핸들러

    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        int what = msg.what;
        if (callbackListener == null) {
            // With no listener, messages are dropped.
            return false;
        }
        switch (what) {
            case 32:
                callbackListener.callbackInit(0);
                break;
            case 35:
                if (defaultRemoveDialogMode) {
                    callbackListener.callbackMalware(0);
                } else {
                    callbackListener.callbackMalwareResult(0, 0, new HashMap<>());
                }
            case 38:
                callbackListener.updateProgress(100, "");
                break;
            case 33:
                // Fixed default results: init 0, update 4, root 0, notification status 0, malware
                // 0 with an empty map.
                callbackListener.callbackUpdate(4);
                break;
            case 21:
                // Code 21 is the engine-version request code, answered with one placeholder
                // name/version pair.
                callbackListener.callbackEngineVersion(new String[]{StringTable.decode("")}, new String[]{ConnectionHolder.decode("")});
                break;
            case 40:
                callbackListener.callbackRoot(0);
                break;
            case 37:
                if (defaultRemoveDialogMode) {
                    callbackListener.callbackRealTimeMalware(0);
                } else {
                    callbackListener.callbackMalwareResult(0, 0, new HashMap<>());
                }
                break;
            case 43:
                callbackListener.callbackNotificationPermissoinStatus(0);
                break;

        }
        return false;
    });

    //Register Callback

    public void setDXCallbackListener(DroidXCallbackListenerV2 callbackListener) {
        // Passing null turns off all delivery, because every callback path and the Handler check
        // for a listener first.
        this.callbackListener = callbackListener;
    }

    //Notification 설정

    public void setNotificationUse(boolean notificationUse) {
        // Read only when the service connects, so it must be set before startService to have any
        // effect.
        this.notificationUse = notificationUse;
    }

    /**
     * 로그 출력 표시 설정
     **/

    public void setLogView(boolean logView) {
        // Read only when the service connects, so it must be set before startService.
        this.logView = logView;
    }

    //Intro 이미지 표시 여부 설정

    public void setIntroView(boolean introView) {
        // Read only when the service connects, so it must be set before startService.
        this.introView = introView;
    }

    /**
     * Method : uptateMaxTime 설정
     *
     * @param updateMaxTime
     */
    public void setUpdateMaxTime(int updateMaxTime) {
        // Read only when the service connects, so it must be set before startService.
        this.updateMaxTime = updateMaxTime;
    }

    /**
     * Method : 현재 진행중인 프로세스 여부 반환
     *
     * @return boolean 진행 여부 반환
     */
    public boolean chkProc() {
        // Shows connection state (or the simulated state in unsupported mode), not whether an
        // action is pending.
        return serviceRunning;
    }

    /**
     * Method : 서비스 설치 Activity를 실행한다.
     *
     * @param act 설치 화면을 띄울 Activity
     */

    public void setInstall(@NonNull Activity act) {

        Log.d(ConnectionHolder.decode(""),
                ConnectionHolder.decode("") + tag + ConnectionHolder.decode(""));

        Intent goMarket = new Intent(ConnectionHolder.decode(""));
        goMarket.setData(Uri.parse(ConnectionHolder.decode("")));

        try {
            // Request code 0; any result comes back to the caller's onActivityResult.
            act.startActivityForResult(goMarket, 0);
        } catch (ActivityNotFoundException e) {

            // If no Activity handles the first intent, a second one is started from the
            // application context; that needs FLAG_ACTIVITY_NEW_TASK because the context is not an
            // Activity.
            act.getApplicationContext().startActivity(new Intent(ConnectionHolder.decode(""), Uri.parse(ConnectionHolder.decode("")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        }
    }

    /**
     * Method : 버전설치 여부를 확인한다.
     *
     * @return boolean 설치 여부 반환
     */

    public boolean getInstalled() {
        if (unsupported) {
            // Unsupported devices always report the service as installed.
            return true;
        }
        boolean installed = false;
        try {
            PackageManager pm;
            PackageInfo pi;
            pm = context.getPackageManager();
            pi = pm.getPackageInfo(ConnectionHolder.decode(""), 0);

            if (pi != null) {
                int versionCode = pi.versionCode;
                Log.d(ConnectionHolder.decode(""),
                        ConnectionHolder.decode("") + tag +
                                ConnectionHolder.decode("") + getManagerVersion() +
                                ConnectionHolder.decode("") + versionCode +
                                ConnectionHolder.decode("") + MANAGER_VERSION);

                // versionCode must reach both limits. Example: with Policy.managerVersion 1650,
                // code 1700 passes, while 1640 fails the first test even though it exceeds 1618.
                if (versionCode >= getManagerVersion() &&
                        versionCode >= MANAGER_VERSION) {
                    installed = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package counts as not installed.
            installed = false;
            Log.d(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
        }
        return installed;
    }

    /* D3O interface */

    /**
     * Method : 더 이상 사용하지 않으며 항상 예외를 던진다.
     *
     * @throws Exception 항상
     */

    @Deprecated
    public void setInstall() throws Exception {
        // Kept only for old callers; it always throws.
        throw new Exception(ConnectionHolder.decode(""));
    }

    /**
     * Same pattern as the other run methods. When unsupported, the Handler answers after 500 ms;
     * with no connection, it logs and returns; otherwise it sends action 18 and expects flag 40.
     */
    public void runRootingCheck() {
        if (unsupported) {
            handler.sendEmptyMessageDelayed(40, 500);
            return;
        }

        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            DroidXActionInfoV2 actionInfo = new DroidXActionInfoV2();
            actionInfo.setManagerVersion(MANAGER_VERSION);
            remoteService.executeAction(packageName, 18, actionInfo);
            // Set only after executeAction succeeds, so a failed send leaves the previous pending
            // action in place.
            currentAction = 40;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action 19; replies come as flag 35 (callbackAction or callbackActionMap) and as
     * progress strings on flag 38.
     */
    public void runMalwareScan() {
        if (unsupported) {
            handler.sendEmptyMessageDelayed(35, 500);
            return;
        }

        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            DroidXActionInfoV2 actionInfo = new DroidXActionInfoV2();
            if (!standaloneMode) {
                actionInfo.setManagerVersion(MANAGER_VERSION);
            }
            remoteService.executeAction(packageName, 19, actionInfo);
            currentAction = 35;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action 20, uses the same reply path and pending value 35 as runMalwareScan, and leaves
     * out the manager version in standalone mode.
     */
    public void runSDCardScan() {
        if (unsupported) {
            handler.sendEmptyMessageDelayed(35, 500);
            return;
        }

        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            DroidXActionInfoV2 actionInfo = new DroidXActionInfoV2();
            if (!standaloneMode) {
                actionInfo.setManagerVersion(MANAGER_VERSION);
            }

            remoteService.executeAction(packageName, 20, actionInfo);
            currentAction = 35;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void getGrantNotificationPermission() {
        if (unsupported) {
            handler.sendEmptyMessageDelayed(43, 500);
            return;
        }

        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            DroidXActionInfoV2 actionInfo = new DroidXActionInfoV2();
            actionInfo.setManagerVersion(MANAGER_VERSION);
            remoteService.executeAction(packageName, 43, actionInfo);
            currentAction = 43;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action 17; replies come on integer flag 33 through callbackUpdate and on string flag
     * 40 through measureUpdateEngine.
     */
    public void runUpdate() {
        if (unsupported) {
            handler.sendEmptyMessageDelayed(33, 500);
            return;
        }

        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            DroidXActionInfoV2 actionInfo = new DroidXActionInfoV2();
            actionInfo.setManagerVersion(MANAGER_VERSION);
            remoteService.executeAction(packageName, 17, actionInfo);
            currentAction = 33;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action 21 and leaves currentAction unchanged; the answer comes on string flag 41.
     */
    public void getEngineVersion() {
        if (unsupported) {
            handler.sendEmptyMessageDelayed(21, 500);
            return;
        }

        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            DroidXActionInfoV2 actionInfo = new DroidXActionInfoV2();
            actionInfo.setManagerVersion(MANAGER_VERSION);
            remoteService.executeAction(packageName, 21, actionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action 26; setting 42 lets root replies on flag 40 through.
     */
    public void runRootingScan() {
        if (unsupported) {
            handler.sendEmptyMessageDelayed(40, 500);
            return;
        }

        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            DroidXActionInfoV2 actionInfo = new DroidXActionInfoV2();
            actionInfo.setManagerVersion(MANAGER_VERSION);
            remoteService.executeAction(packageName, 26, actionInfo);
            currentAction = 42;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action 22 with no action info and does not reset currentAction. There is no
     * unsupported branch, so on those devices remoteService is null and the call only logs.
     */
    public void runScanCancel() {
        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            remoteService.executeAction(packageName, 22, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action 23 with no action info; it needs an established connection.
     */
    public void runRegisterReceiver() {
        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            remoteService.executeAction(packageName, 23, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action 24 with no action info; it needs an established connection.
     */
    public void runUnregisterReceiver() {
        if (remoteService == null) {
            Log.e(ConnectionHolder.decode(""),
                    ConnectionHolder.decode("") + tag +
                            ConnectionHolder.decode(""));
            return;
        }
        try {
            remoteService.executeAction(packageName, 24, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDefaultRemoveDialogMode(boolean defaultRemoveDialogMode) {
        // The callbacks read this when each result arrives, so a change takes effect at once; the
        // service receives it only on the next connection.
        this.defaultRemoveDialogMode = defaultRemoveDialogMode;
    }

    public void setStandaloneMode(boolean standaloneMode) {
        // Takes effect for binding at the next startService; the callbacks and scan requests read
        // it on each use.
        this.standaloneMode = standaloneMode;
    }

    private int getManagerVersion() {
        // Used by getInstalled as a second lower bound on the service versionCode.
        return Policy.managerVersion;
    }

    private boolean isUnsupportedDevice() {
        // The unsupported flag is whatever ConnectionHolder.isUsable returns for this context.
        ConnectionHolder connectionHolder = new ConnectionHolder(context);
        return connectionHolder.isUsable();
    }

}
