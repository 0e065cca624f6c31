/*
 * Wraps the BEngineJNI natives as a ScanEngine and reports every outcome through the bound
 * controller. Scans and pattern updates run on a worker thread, while the rooting check and
 * single-item lookups run on the caller's thread. Native text answers are split into lines and
 * fields, and each nonzero code becomes a ScanResult. bindListener must come first, because the
 * package lookups and scanAll go through the bound service. stop interrupts the worker: the loops
 * check the flag between items, and finish then drops the results.
 */
package net.melvivio.droidx3.engine.bengine;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import net.melvivio.droidx3.engine.EngineConfig;
import net.melvivio.droidx3.engine.EngineControl;
import net.melvivio.droidx3.engine.ScanEngine;
import net.melvivio.droidx3.engine.ScanResult;
import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;

/**
 * Droid X3 Scan Engine over the natives of BEngineJNI.
 * A native answer is one line per item, its fields split by '|': "code|name" for one file or
 * package, "code|name|path" for each file of a folder, "name|path" for each rooting trace.
 */
public class BEngine implements ScanEngine {

    private DroidXLibraryService service = null;
    private EngineControl controller = null;
    /**
     * Holds only the last started task. Starting another replaces this reference, so stop
     * interrupts just the newest one.
     */
    private Thread worker = null;

    @Override
    public void bindListener(DroidXLibraryService service, DroidXLibraryService.ScanController controller) {
        this.service = service;
        this.controller = controller;
    }

    @Override
    public void setListener(DroidXLibraryService.ScanController controller) {
        this.controller = controller;
    }

    /**
     * Return the pattern version
     */
    public String getPatternVersion() {
        return BEngineJNI.GetVersion(0);
    }

    /**
     * Pattern update, reported through measureUpdateEngine (time taken, status) and
     * onUpdateFinished (status).
     */
    public void updateEngine() {
        start(new Runnable() {
            public void run() {
                long begin = SystemClock.elapsedRealtime();
                // The answer must be a decimal number, surrounding whitespace allowed. The same
                // status feeds both reports, and the time taken is in milliseconds of
                // elapsedRealtime.
                int status = Integer.parseInt(BEngineJNI.UpdateEngine(null, controller.getVersion(), "", 0, 0).trim());
                controller.measureUpdateEngine((int) (SystemClock.elapsedRealtime() - begin), status);
                controller.onUpdateFinished(status);
            }
        });
    }

    /**
     * Rooting check, reported through onRootingChecked.
     */
    public void checkRooting() {
        ArrayList<EngineConfig> traces = new ArrayList<EngineConfig>();
        // Runs on the caller's thread. In each trace the name becomes the title and the pattern
        // version, and the path becomes the version.
        for (String[] trace : lines(BEngineJNI.RootingCheck(0))) {
            EngineConfig config = new EngineConfig();
            config.setTitle(trace[0]);
            config.setPatternVersion(trace[0]);
            config.setVersion(trace[1]);
            traces.add(config);
        }
        controller.onRootingChecked(traces);
    }

    /**
     * Scan the installed applications
     */
    public void scanAll() {
        // The application list is read on the caller's thread before the worker starts, so the
        // worker only scans.
        final List<ApplicationInfo> apps = service.getPackageManager().getInstalledApplications(0);
        start(new Runnable() {
            public void run() {
                ArrayList<ScanResult> found = new ArrayList<ScanResult>();
                // Stops early once the worker is interrupted.
                for (int i = 0; i < apps.size() && !Thread.currentThread().isInterrupted(); i++) {
                    ApplicationInfo app = apps.get(i);
                    ScanResult result = scanApp(app);
                    if (result != null) {
                        found.add(result);
                    }
                    // Reports progress for every app, clean ones included, counting from 1. With
                    // 40 apps, the third reports (3, 40, its package name).
                    controller.notifyProgress(i + 1, apps.size(), app.packageName);
                }
                finish(found);
            }
        });
    }

    /**
     * Scan the files of the external storage
     */
    public void scanStorage() {
        scanDirectory(Environment.getExternalStorageDirectory().getPath());
    }

    public void scanDirectory(final String path) {
        start(new Runnable() {
            public void run() {
                // Set before the count and the scan, because neither native call takes a path.
                BEngineJNI.SetFolderList(path);
                // The progress total comes from this count rather than from the number of lines
                // the scan returns.
                int total = Integer.parseInt(BEngineJNI.CountObjects(0).trim());
                List<String[]> files = lines(BEngineJNI.ScanObjectsThread(0, 0));
                ArrayList<ScanResult> found = new ArrayList<ScanResult>();
                for (int i = 0; i < files.size() && !Thread.currentThread().isInterrupted(); i++) {
                    String[] file = files.get(i);
                    // Rebuilds "code|name" so that result parses it like a single answer. For the
                    // line "3|Foo|/x/a.apk" this gives code 3, description "Foo" and target path
                    // "/x/a.apk".
                    ScanResult result = result(file[0] + '|' + file[1], ScanResult.TYPE_FILE, null, file[2]);
                    if (result != null) {
                        found.add(result);
                    }
                    controller.notifyProgress(i + 1, total, file[2]);
                }
                finish(found);
            }
        });
    }

    @Override
    public ScanResult getPackageResult(String apkPath) {
        // Runs synchronously and leaves the package name null, since only a file is scanned.
        return result(BEngineJNI.PackageBuild(0, apkPath), ScanResult.TYPE_FILE, null, apkPath);
    }

    @Override
    public ScanResult getScanResult(String packageName) {
        try {
            // An unknown package gives null, the same as a clean one.
            return scanApp(service.getPackageManager().getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void stop() {
        if (worker != null) {
            worker.interrupt();
        }
    }

    @Override
    public boolean isPackageInstalled(String packageName) {
        try {
            service.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isRunning() {
        return status(0);
    }

    @Override
    public boolean isUpdating() {
        return status(1);
    }

    @Override
    public boolean isRooted() {
        return status(2);
    }

    @Override
    public boolean isEnabled() {
        return status(3);
    }

    @Override
    public boolean isConnected() {
        return status(4);
    }

    @Override
    public String getEngineName() {
        return BEngine.class.getSimpleName();
    }

    private boolean status(int mode) {
        // Only an answer of "1", after trimming, counts as true. Modes 0 to 4 back the five
        // is-checks above.
        return "1".equals(BEngineJNI.GetEngineStatus(mode).trim());
    }

    private ScanResult scanApp(ApplicationInfo app) {
        // An app with no source directory gives null, the same as a clean one.
        if (app.sourceDir == null) {
            return null;
        }
        return result(BEngineJNI.ScanPackage(app.sourceDir, 0), ScanResult.TYPE_APP, app.packageName, app.sourceDir);
    }

    // A clean answer (code 0) gives no result.
    private static ScanResult result(String answer, int type, String packageName, String path) {
        // The limit -1 keeps trailing empty fields, so "5|" splits into "5" and "". A first field
        // that is not a number throws NumberFormatException.
        String[] fields = answer.trim().split("\\|", -1);
        int code = Integer.parseInt(fields[0]);
        if (code == ScanResult.RESULT_CODE_SAFE) {
            return null;
        }
        ScanResult result = new ScanResult();
        result.setResultCode(code);
        // An answer with no '|', such as "7", gives code 7 with an empty description.
        result.setDescription(fields.length > 1 ? fields[1] : "");
        result.setType(type);
        result.setPackageName(packageName);
        result.setTargetPath(path);
        return result;
    }

    private static List<String[]> lines(String answer) {
        List<String[]> lines = new ArrayList<String[]>();
        // Empty lines, such as one left by a trailing newline, are dropped. An empty answer
        // therefore gives an empty list.
        for (String line : answer.split("\n")) {
            if (line.length() > 0) {
                lines.add(line.split("\\|", -1));
            }
        }
        return lines;
    }

    private void finish(ArrayList<ScanResult> found) {
        // A stopped scan delivers nothing through addResults, not even the results found before
        // the stop.
        if (!Thread.currentThread().isInterrupted()) {
            controller.addResults(found);
        }
    }

    private void start(Runnable task) {
        // Each call starts a new thread without waiting for the previous one.
        worker = new Thread(task);
        worker.start();
    }
}
